// Stand-in for com.huawei.hms.location.LocationServices (Huawei Mobile Services): hands out the fused
// location client.
package com.huawei.hms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
