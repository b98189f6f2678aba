// Stand-in for com.huawei.hms.location.FusedLocationProviderClient (Huawei Mobile Services): answers a
// location request from Android's own LocationManager (GPS for high accuracy when it is on, else the network
// provider, else any enabled provider), and stops after the number of fixes the request asks for.
package com.huawei.hms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

import java.util.Collections;
import java.util.List;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (request == null || callback == null) {
            return Task.failed(new IllegalArgumentException("request and callback must not be null"));
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return Task.failed(new IllegalStateException("No location service"));
        }
        String provider = chooseProvider(manager, request.priority);
        if (provider == null) {
            return Task.failed(new IllegalStateException("No location provider is enabled"));
        }
        LocationListener listener = new LocationListener() {
            private int received;

            @Override
            public void onLocationChanged(Location location) {
                received++;
                if (received >= request.numUpdates) {
                    manager.removeUpdates(this);
                }
                if (received <= request.numUpdates) {
                    callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            manager.requestLocationUpdates(provider, 0L, 0f, listener, looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            return Task.failed(e);
        }
        return Task.succeeded(null);
    }

    private static String chooseProvider(LocationManager manager, int priority) {
        List<String> enabled = manager.getProviders(true);
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && enabled.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (enabled.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (enabled.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        for (String provider : enabled) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                return provider;
            }
        }
        return null;
    }
}
