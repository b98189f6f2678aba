/*
 * Gets a one-off location for an activity and reports it through a LocationCallback. If the GPS
 * provider is off, it reports error 2 and shows a localized dialog. Otherwise it tries Google Play
 * services first and Huawei Mobile Services second, each through a lazily created singleton, and
 * reports error 0 if neither is available. A separate timer on the main looper reports error 3
 * after 15 seconds unless cancelLocationTimer removes it first.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

public abstract class LocationHelper {
  public static Handler timeoutHandler;
  public static Runnable timeoutRunnable;

  public static void requestLastLocation(AppCompatActivity context, LocationCallback callback) {
    LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    // Stays false if the location service is missing or the provider check throws, so both cases
    // take the GPS-disabled branch.
    boolean isGpsEnabled = false;
    if (locationManager != null) {
      try {
        isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Exception ex) {
        LogService.error("ASTLocationManager", "Error: " + ex.getMessage(), ex);
      }
    }
    if (isGpsEnabled) {
      // Any status other than SUCCESS, such as a missing or outdated install, counts as
      // unavailable and leads to the Huawei check.
      final boolean isGmsAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
              == ConnectionResult.SUCCESS;
      LogService.info("SupportPlatformsUtil", "isGooglePlayServicesAvailable: " + isGmsAvailable);
      if (isGmsAvailable) {
        if (GoogleLocationService.instance == null) {
          GoogleLocationService.instance = new GoogleLocationService();
        }
        GoogleLocationService.instance.getLocation(context, callback);
      } else {
        boolean isHmsAvailable = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS;
        LogService.info("SupportPlatformsUtil", "isHuaweiMobileServicesAvailable: " + isHmsAvailable);
        if (isHmsAvailable) {
          if (HuaweiLocationService.instance == null) {
            HuaweiLocationService.instance = new HuaweiLocationService();
          }
          HuaweiLocationService.instance.getCurrentLocation(context, callback);
        } else {
          final String errorMsg = "getLastLocation no supported platform";
          LogService.error("ASTLocationManager", errorMsg);
          // Code 0 means neither Google nor Huawei services were usable.
          callback.onLocationError(0, errorMsg);
        }
      }
    } else {
      String errorMsg = "GPS is not enabled";
      LogService.debug("ASTLocationManager", errorMsg);
      // Code 2 is reported before the dialog is shown, so the caller learns of the failure without
      // waiting for the user.
      callback.onLocationError(2, errorMsg);
      // Goes through runOnUiThread so the dialog is built on the main thread whichever thread
      // called this method.
      showActivateGpsDialogOnUiThread(context);
    }
  }

  public static void startLocationTimer(LocationCallback callback) {
    LogService.debug("ASTLocationManager", "setLocationTimer fired!");
    timeoutRunnable = () -> onLocationTimeout(callback);
    timeoutHandler = new Handler(Looper.getMainLooper());
    // Posted to the main looper with a 15000 ms delay; when it runs, the callback gets error 3.
    timeoutHandler.postDelayed(timeoutRunnable, 15000L);
  }

  public static void showActivateGpsDialogOnUiThread(final AppCompatActivity context) {
    context.runOnUiThread(() -> showActivateGpsDialog(context));
  }

  public static void showEnableLocationDialogOnUiThread(final AppCompatActivity context) {
    context.runOnUiThread(() -> showEnableLocationDialog(context));
  }

  public static void showEnableLocationDialog(AppCompatActivity context) {
    MessageDraft messageDraft = new MessageDraft();
    // Each string is fetched through LocaleManager, so the dialog text follows the session
    // language, not the device language.
    messageDraft.title = LocaleManager.getInstance().getLocalizedResources(context).getString(io.jalromex.R.string.jalromex_warning);
    messageDraft.firstName = LocaleManager.getInstance().getLocalizedResources(context).getString(io.jalromex.R.string.jalromex_enable_location);
    messageDraft.visible = false;
    messageDraft.subtitle = LocaleManager.getInstance().getLocalizedResources(context).getString(io.jalromex.R.string.jalromex_settings);
    AlertDialogUtil.showTextDialog(messageDraft, context, (dialog, which) -> {
        // Button 1 opens this app's system details page and button 2 only dismisses; this listener
        // does nothing for any other value.
        if (which == 1) {
          Intent intent = new Intent();
          intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // A "package" scheme URI with this app's name selects the app's own settings page.
          Uri packageUri = Uri.fromParts("package", context.getPackageName(),null);
          intent.setData(packageUri);
          context.startActivity(intent);
          AlertDialogUtil.dismissDialog();
        } else if (which == 2) {
          LogService.debug("ASTLocationManager", "Permission denied alert cancel");
          AlertDialogUtil.dismissDialog();
        }
    });
  }

  public static void showActivateGpsDialog(AppCompatActivity context) {
    MessageDraft messageDraft = new MessageDraft();
    messageDraft.firstName = LocaleManager.getInstance().getLocalizedResources(context).getString(io.jalromex.R.string.jalromex_activate_gps);
    messageDraft.visible = false;
    messageDraft.title = LocaleManager.getInstance().getLocalizedResources(context).getString(io.jalromex.R.string.jalromex_warning);
    messageDraft.subtitle = LocaleManager.getInstance().getLocalizedResources(context).getString(io.jalromex.R.string.jalromex_ok);
    AlertDialogUtil.showTextDialog(messageDraft, context, (dialog, which) -> {
        // This dialog has only the OK action, so only button 1 is handled.
        if (which == 1) {
          AlertDialogUtil.dismissDialog();
        }
    });
  }

  public static void onLocationTimeout(LocationCallback callback) {
    callback.onLocationError(3, "Location update timed out.");
  }

  /**
   * Cancels the timer set for a location request
   */
  public static void cancelLocationTimer() {
    LogService.debug("ASTLocationManager", "resetLocationTimer fired!");
    // Guards against a cancel before any timer was started; removing a runnable that has already
    // run has no effect.
    if (timeoutHandler != null && timeoutRunnable != null) {
      timeoutHandler.removeCallbacks(timeoutRunnable);
    }
  }

}
