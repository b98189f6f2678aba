/*
 * Reacts to the camera device opening, disconnecting or failing by updating the activity. Every
 * path releases the activity's open lock first, so a thread waiting on it is woken whatever the
 * outcome, and then stores the device. Only a successful open builds the preview session; the
 * other two paths end the activity with an error.
 */
package app.jalromex.core;

import android.hardware.camera2.CameraDevice;

import io.jalromex.presentation.view.activity.CameraActivity;
import io.jalromex.util.log.LogService;

public final class CameraStateCallback extends CameraDevice.StateCallback {
   private static final String TAG = "CameraActivity";

   public final CameraActivity activity;

   public CameraStateCallback(CameraActivity activity) {this.activity = activity;}

   @Override
   public void onOpened(CameraDevice camera) {
      LogService.debug(TAG, "CameraDevice opened");
      // The lock is released before anything else, so code waiting for the open to finish is not
      // left blocked even if the following steps throw.
      activity.cameraOpenLock.release();
      activity.cameraDevice = camera;
      activity.createCameraPreviewSession();
   }

   @Override
   public void onDisconnected(CameraDevice camera) {
      LogService.error(TAG, "CameraDevice disconnected");
      activity.cameraOpenLock.release();
      // The device is stored even on failure, which lets the activity's close path still reach it.
      activity.cameraDevice = camera;
      activity.finishWithError("CameraDevice disconnected");
   }

   @Override
   public void onError(CameraDevice camera, int error) {
      LogService.error(TAG, "CameraDevice error. Error code: " + error);
      activity.cameraOpenLock.release();
      activity.cameraDevice = camera;
      activity.finishWithError("CameraDevice error. Error code: " + error);
   }

}
