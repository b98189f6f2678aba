/*
 * Drives the still-capture state machine kept in the activity's captureState field, advancing it
 * from capture results delivered by the camera session. Both partial and final results go through
 * handleCaptureResult, which reads the autofocus and auto-exposure states and either asks the
 * activity to run a precapture sequence or to take the picture. States 1 to 3 are the waiting
 * steps and 4 marks the picture as taken. The activity owns the state; this callback only reads it
 * and moves it forward.
 */
package app.jalromex.core;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import io.jalromex.presentation.view.activity.CameraActivity;

public final class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {
   public final CameraActivity activity;

   public CameraCaptureCallback(CameraActivity activity) {this.activity = activity;}

   @Override
   public void onCaptureProgressed(
           CameraCaptureSession session,
           CaptureRequest request,
           CaptureResult partialResult
   ) {
      // Partial results are handled like complete ones, so a lock or exposure change can advance
      // the state before the full result arrives.
      handleCaptureResult(partialResult);
   }

   @Override
   public void onCaptureCompleted(
           CameraCaptureSession session,
           CaptureRequest request,
           TotalCaptureResult result
   ) {
      handleCaptureResult(result);
   }

   /**
    * Any captureState other than 1, 2 or 3 (for example 4 after the shot) falls through the switch
    * and the result is ignored.
    */
   public void handleCaptureResult(CaptureResult result) {
      switch (activity.captureState) {
      case 1: { // waiting for the focus lock
         Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
         // A device that reports no autofocus state goes straight to the still capture;
         // captureState is not changed on this path.
         if (afState == null) {
            activity.captureStillPicture();
         } else if (
                 CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                         CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
         ) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            // Exposure is treated as ready when the device reports no AE state or a converged one;
            // any other AE state first triggers the precapture metering sequence.
            if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
               activity.runPrecaptureSequence();
            } else {
               activity.captureState = 4; // picture taken
               activity.captureStillPicture();
            }
         } else if (CaptureResult.CONTROL_AF_STATE_INACTIVE == afState) {
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
               activity.runPrecaptureSequence();
            } else {
               activity.captureState = 4; // picture taken
               activity.captureStillPicture();
            }
         }
         break;
      }
      case 2: { // waiting for the precapture sequence to start
         Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
         // A missing AE state, or a state showing precapture running or flash required, counts as
         // the sequence having started.
         if (aeState == null ||
                 aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                 aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
            activity.captureState = 3;
         break;
      }
      case 3: { // waiting for the precapture sequence to finish
         Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
         // The shot is taken as soon as the AE state leaves PRECAPTURE or is missing, so a device
         // with no AE reporting never stalls here.
         if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
            activity.captureState = 4; // picture taken
            activity.captureStillPicture();
         }
         break;
      }
      }
   }
}
