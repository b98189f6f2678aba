package app.jalromex.core;

import android.location.Location;

import com.huawei.hms.location.LocationResult;

import io.jalromex.util.log.LogService;

/**
 * Receives the Huawei fused location fix that HuaweiLocationService asks for and hands it to the
 * project's LocationCallback, cancelling LocationHelper's timeout as GoogleLocationService does.
 */
public final class HuaweiLocationCallback extends com.huawei.hms.location.LocationCallback {
    public final LocationCallback callback;

    public HuaweiLocationCallback(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * A result without a location is reported as an error with code 0, like a null fix on the
     * Google path.
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        Location location = locationResult != null ? locationResult.getLastLocation() : null;
        LocationHelper.cancelLocationTimer();
        if (location == null) {
            LogService.warning("ASTHuaweiLocationService", "getCurrentLocation location is null");
            callback.onLocationError(0, "getCurrentLocation location is null");
        } else {
            callback.onLocation(location.getLatitude(), location.getLongitude());
        }
    }
}
