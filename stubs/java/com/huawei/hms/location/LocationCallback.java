// Stand-in for com.huawei.hms.location.LocationCallback (Huawei Mobile Services): receives the location
// updates that FusedLocationProviderClient.requestLocationUpdates asked for.
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
