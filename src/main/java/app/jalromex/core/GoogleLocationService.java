/*
 * Requests one high-accuracy, fine-granularity fix from the fused location provider and reports
 * latitude and longitude to the callback. A LocationHelper timer is started before the request,
 * and both delivery paths cancel it. A null location and a failed task are both reported through
 * onLocationError with code 0.
 */
package app.jalromex.core;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import io.jalromex.util.log.LogService;

/**
 * Gets the current location from the fused location provider.
 */
public final class GoogleLocationService {
    public FusedLocationProviderClient locationClient;
    public static GoogleLocationService instance = null;

    public final void getLocation(@NonNull AppCompatActivity activity, @NonNull LocationCallback callback) {
        LogService.debug("ASTGoogleLocationService", "getLocation fired!");
        // The timer starts before the request is issued; deliverLocation and deliverLocationError
        // each cancel it when a result arrives.
        LocationHelper.startLocationTimer(callback);
        locationClient = LocationServices.getFusedLocationProviderClient((Context) activity);

        CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setGranularity(Granularity.GRANULARITY_FINE)
                .build();

        // A null cancellation token means this request cannot be cancelled from here; Task
        // listeners run on the main thread by default.
        locationClient.getCurrentLocation(request, null)
                .addOnSuccessListener(location -> deliverLocation(callback, location))
                .addOnFailureListener(e -> deliverLocationError(callback, e));
    }

    public static void deliverLocation(@NonNull LocationCallback callback,
                                       @Nullable Location location) {
        // A successful task can still carry a null location when no fix is available, so that case
        // goes to the error callback.
        if (location == null) {
            LogService.warning("ASTGoogleLocationService", "getLocation location is null");
            callback.onLocationError(0, "getLocation location is null");
        } else {
            callback.onLocation(location.getLatitude(), location.getLongitude());
        }

        // Cancelled after the callback here, whereas the error path cancels before calling back.
        LocationHelper.cancelLocationTimer();
    }

    public static void deliverLocationError(@NonNull LocationCallback callback, Exception e) {
        LogService.error("ASTGoogleLocationService", "getLocation error: " + e.getMessage());
        LocationHelper.cancelLocationTimer();
        callback.onLocationError(0, e.getMessage());
    }
}
