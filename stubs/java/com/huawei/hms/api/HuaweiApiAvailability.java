// Stand-in for com.huawei.hms.api.HuaweiApiAvailability (Huawei Mobile Services): answers from the device, as
// the real check does: SUCCESS when HMS Core (the package com.huawei.hwid) is installed, else SERVICE_MISSING.
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiAvailability {
    private static final String HMS_CORE = "com.huawei.hwid";
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /** ConnectionResult.SUCCESS when HMS Core is installed on the device, else ConnectionResult.SERVICE_MISSING. */
    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
