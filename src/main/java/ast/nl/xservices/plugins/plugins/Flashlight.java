package ast.nl.xservices.plugins.plugins;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import app.jalromex.core.FlashlightOnTask;
import app.jalromex.core.FlashlightPermissionTask;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;

import org.json.JSONArray;

/**
 * Cordova plugin that switches the back camera's torch on and off through android.hardware.Camera.
 * "switchOn" waits for an earlier release, asks for the camera permission when needed and lights
 * the torch; "switchOff" turns it off and releases the camera on its own thread.
 */
public class Flashlight extends CordovaPlugin {

    /**
     * The camera held open while the torch is on. FlashlightOffTask releases it and sets it to null.
     */
    public static Camera e;

    /**
     * True while FlashlightOffTask is still releasing the camera; FlashlightPermissionTask waits
     * for it to go back to false.
     */
    public volatile boolean a = false;

    /**
     * The permissions the torch needs.
     */
    public final String[] b = {Manifest.permission.CAMERA};

    /**
     * The callback of the latest action; the torch and the permission result answer on it.
     */
    public CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if ("switchOn".equals(action)) {
            cordova.getThreadPool().execute(new FlashlightPermissionTask(this));
            return true;
        }
        if ("switchOff".equals(action)) {
            // Runs here, so the release has started before any later switchOn checks a.
            new FlashlightOnTask(this).run();
            return true;
        }
        return false;
    }

    /**
     * Turns the torch on or off and answers the current callback. Switching on opens the first
     * back-facing camera when none is open; without one the call is refused.
     */
    public void b(boolean switchOn) {
        try {
            if (switchOn) {
                if (e == null) {
                    int cameraId = backCameraId();
                    if (cameraId < 0) {
                        callbackContext.error("No back camera with a flashlight is available");
                        return;
                    }
                    e = Camera.open(cameraId);
                }
                Camera.Parameters parameters = e.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                e.setParameters(parameters);
                // Some devices only light the torch while a preview runs.
                e.setPreviewTexture(new SurfaceTexture(0));
                e.startPreview();
            } else if (e != null) {
                Camera.Parameters parameters = e.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                e.setParameters(parameters);
            }
            callbackContext.success();
        } catch (Exception ex) {
            callbackContext.error("Could not switch the flashlight: " + ex.getMessage());
        }
    }

    public static int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return -1;
    }

    @Override
    public boolean hasPermisssion() {
        for (String permission : b) {
            if (!PermissionHelper.hasPermission(this, permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION));
                return;
            }
        }
        // 33 is the code FlashlightPermissionTask asks with.
        if (requestCode == 33) {
            b(true);
        }
    }
}
