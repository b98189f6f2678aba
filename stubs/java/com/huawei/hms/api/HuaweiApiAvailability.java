// Stand-in for com.huawei.hms.api.HuaweiApiAvailability (Huawei Mobile Services): answers as on a device
// without Huawei Mobile Services installed.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always ConnectionResult.SERVICE_MISSING: no HMS Core on this device. */
    public int isHuaweiMobileServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
