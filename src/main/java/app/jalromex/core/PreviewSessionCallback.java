/*
 * Camera2 session callback for CameraActivity. On success it stores the session, marks the camera
 * as opened and starts a repeating preview built from the activity's request builder, using the
 * activity's capture callback and background handler. If configuration fails or a
 * CameraAccessException is thrown, it logs the error and ends the activity through
 * finishWithError.
 */
package app.jalromex.core;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import io.jalromex.presentation.view.activity.CameraActivity;
import io.jalromex.util.log.LogService;

// Starts the repeating preview request once the capture session is configured.
public final class PreviewSessionCallback extends CameraCaptureSession.StateCallback {
  
  public final CameraActivity activity;
  
  public PreviewSessionCallback(CameraActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public final void onConfigured(CameraCaptureSession session) {
    // If the activity no longer holds a camera device, the session is ignored and cameraOpened is
    // left as it was.
    if (activity.cameraDevice == null) {
      return;
    }
    activity.cameraOpened = true;
    activity.captureSession = session;
    try {
      // The request is built once and kept on the activity, so later edits to requestBuilder take
      // effect only once it is rebuilt.
      activity.previewRequest = activity.requestBuilder.build();
      activity.captureSession.setRepeatingRequest(
        activity.previewRequest, activity.captureCallback, activity.backgroundHandler
      );
    } catch (CameraAccessException e) {
      LogService.error("CameraActivity", "Failed to set up config to capture Camera", e);
      activity.finishWithError("Failed to set up config to capture Camera");
    }
  }
  
  @Override
  public final void onConfigureFailed(CameraCaptureSession session) {
    LogService.error("CameraActivity", "Failed to configure camera capture session");
    activity.finishWithError("Failed to configure camera capture session");
  }

}
