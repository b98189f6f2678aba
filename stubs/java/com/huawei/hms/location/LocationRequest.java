// Stand-in for com.huawei.hms.location.LocationRequest (Huawei Mobile Services): the accuracy and number of
// fixes that FusedLocationProviderClient.requestLocationUpdates asks Android's LocationManager for.
package com.huawei.hms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    int numUpdates = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }
}
