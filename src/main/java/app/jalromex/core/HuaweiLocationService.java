/*
 * Asks the Huawei fused location provider for one high-accuracy fix on behalf of a
 * LocationCallback. A timeout timer is started through LocationHelper before the request is made.
 * The fix reaches the caller through a HuaweiLocationCallback wrapper. Both ways the request can
 * fail, a thrown exception or the task's failure listener, cancel that timer and report error code
 * 0 with the exception message.
 */
package app.jalromex.core;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationServices;

import io.jalromex.util.log.LogService;

public final class HuaweiLocationService
{
  public static HuaweiLocationService instance;

  public FusedLocationProviderClient locationClient;
  public LocationRequest locationRequest;

  public final void getCurrentLocation(AppCompatActivity activity, LocationCallback callback)
  {
    LogService.debug("ASTHuaweiLocationService", "getCurrentLocation fired!");

    this.locationRequest = new LocationRequest();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setNumUpdates(1);
    LocationHelper.startLocationTimer(callback);
    locationClient = LocationServices.getFusedLocationProviderClient((Context) activity);
    HuaweiLocationCallback locationCallback = new HuaweiLocationCallback(callback);

    try
    {
      // Updates are delivered on the main looper, so the wrapped callback runs on the UI thread.
      locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        .addOnSuccessListener(unused -> LogService.debug("ASTHuaweiLocationService", "requestLocationUpdatesWithCallback onSuccess"))
        .addOnFailureListener(error -> onRequestFailure(callback, error));
    }
    catch (Exception e)
    {
      LogService.error("ASTHuaweiLocationService", "requestLocationUpdatesWithCallback exception:" + e.getMessage());
      LocationHelper.cancelLocationTimer();
      callback.onLocationError(0, e.getMessage());
    }
  }

  /**
   * Used by the failure listener; it mirrors the catch block so that both failure paths behave the
   * same way.
   */
  public static void onRequestFailure(LocationCallback callback, Exception e)
  {
    LogService.error("ASTHuaweiLocationService", "requestLocationUpdatesWithCallback onFailure:" + e.getMessage());
    LocationHelper.cancelLocationTimer();
    callback.onLocationError(0, e.getMessage());
  }
}
