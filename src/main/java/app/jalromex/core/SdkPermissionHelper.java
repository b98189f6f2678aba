package app.jalromex.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.jalromex.util.log.LogService;

import java.util.ArrayList;

/**
 * Checks and requests the runtime permissions of the native screens and hands on the results.
 * A denial is reported as an Exception whose message is the denied permission's name, which the
 * screens compare with PermissionType.X.permissions[0]. The system prompt for a permission is
 * shown once per process: once its requested flag is set, a request throws instead, and the
 * screens point the user to the settings page.
 */
public abstract class SdkPermissionHelper {
    public static boolean cameraPermissionRequested = false;
    public static boolean microphonePermissionRequested = false;
    /**
     * The screen and session waiting for the location permission (request code 0); used once.
     */
    public static VideoCallContext pendingCallback;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, PermissionType.CAMERA.permissions[0]);
    }

    public static boolean hasMicrophonePermission(Context context) {
        return hasPermission(context, PermissionType.MICROPHONE.permissions[0]);
    }

    /**
     * Requests the microphone, and the camera when it is enabled, with request code 1. A
     * permission whose prompt was already shown is not asked for again: a missing microphone
     * throws, and a missing camera throws when nothing else is left to ask for.
     */
    public static void requestPermissions(Activity activity, boolean cameraEnabled) throws Exception {
        ArrayList<String> permissions = new ArrayList<>();
        if (!hasMicrophonePermission(activity)) {
            if (microphonePermissionRequested) {
                throw new Exception(PermissionType.MICROPHONE.permissions[0]);
            }
            permissions.add(PermissionType.MICROPHONE.permissions[0]);
        }
        if (cameraEnabled && !hasCameraPermission(activity)) {
            if (!cameraPermissionRequested) {
                permissions.add(PermissionType.CAMERA.permissions[0]);
            } else if (permissions.isEmpty()) {
                throw new Exception(PermissionType.CAMERA.permissions[0]);
            }
        }
        if (permissions.isEmpty()) {
            return;
        }
        LogService.debug("PermissionHelper", "requestPermissions: " + permissions);
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 1);
        microphonePermissionRequested |= permissions.contains(PermissionType.MICROPHONE.permissions[0]);
        cameraPermissionRequested |= permissions.contains(PermissionType.CAMERA.permissions[0]);
    }

    /**
     * Throws for the first denied permission. The location result (request code 0) goes to the
     * pending screen instead: a grant fetches the last location for its session, a denial shows the
     * enable-location dialog and answers the session with error code 1.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) throws Exception {
        String denied = null;
        for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = permissions[i];
                break;
            }
        }
        if (requestCode == 0 && pendingCallback != null) {
            VideoCallContext context = pendingCallback;
            pendingCallback = null;
            LocationBridge callback = new LocationBridge(context.session);
            if (denied == null) {
                LocationHelper.requestLastLocation(context.activity, callback);
            } else {
                LocationHelper.showEnableLocationDialogOnUiThread(context.activity);
                callback.onLocationError(1, "Location permission denied.");
            }
            return;
        }
        if (denied != null) {
            throw new Exception(denied);
        }
    }
}
