/*
 * Capture callback for CameraActivity that handles only completed captures, logging the event and
 * calling the activity's unlockFocus. Failed captures and all other events keep the empty defaults
 * of CameraCaptureSession.CaptureCallback, so focus is not unlocked for them here.
 */
package app.jalromex.core;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import io.jalromex.presentation.view.activity.CameraActivity;
import io.jalromex.util.log.LogService;

// Unlocks the camera focus once a capture has completed.
public final class StillCaptureCallback extends CameraCaptureSession.CaptureCallback {
  
  public final CameraActivity activity;
  
  public StillCaptureCallback(CameraActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
    LogService.debug("CameraActivity", "onCaptureCompleted");
    activity.unlockFocus();
  }

}
