/*
 * Receives the result of a WebRTC camera switch, records the new facing in RTCCameraManager's
 * static state and reports the outcome to the listener. Both outcomes clear the static switching
 * flag as their last step.
 */
package app.jalromex.core;

import io.jalromex.CallbackListener;
import io.jalromex.util.log.LogService;

import org.webrtc.CameraVideoCapturer;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final CallbackListener listener;

    public CameraSwitchCallback(CallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        LogService.debug("RTCCameraManager", "changeCameraDirection switchCamera.onCameraSwitchDone: " + isFrontCamera);
        String facing = isFrontCamera ? "front" : "back";
        // Stored before the listener is called, so code reacting to the response already reads the
        // new direction.
        RTCCameraManager.cameraDirection = facing;
        listener.onResponse(true, facing);
        // Cleared only after the listener returns, so code run inside the callback still sees
        // switching as true.
        RTCCameraManager.switching = false;
    }

    @Override
    public void onCameraSwitchError(String error) {
        LogHelper.logError("switchCamera.onCameraSwitchError: ", error, "RTCCameraManager");
        RTCCameraManager.onSwitchCameraError(error, CameraErrorCode.UNKNOWN_ERROR, listener);
        RTCCameraManager.switching = false;
    }
}
