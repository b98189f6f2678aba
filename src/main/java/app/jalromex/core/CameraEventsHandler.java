package app.jalromex.core;

import io.jalromex.CallbackListener;
import io.jalromex.util.log.LogService;

import org.webrtc.CameraVideoCapturer;

/**
 * Camera events of RTCCameraManager's capturer: the first frame marks capture running and answers
 * captureListener with true; an error restarts capture up to maxRetries times and then answers
 * false; a close marks capture stopped and answers switchListener.
 */
public final class CameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler {
    public int retries = 0;

    @Override
    public void onCameraError(String errorDescription) {
        LogService.info("RTCCameraManager", "CameraEventsHandler.onCameraError errorDescription: " + errorDescription);
        RTCCameraManager.isCameraCapturerRunning = false;
        if (retries < RTCCameraManager.maxRetries) {
            retries++;
            LogService.info("RTCCameraManager", "CameraEventsHandler.onCameraError Trying to start capture...");
            RTCCameraManager.startCapture();
        } else {
            LogHelper.logError("CameraEventsHandler.onCameraError ", errorDescription, "RTCCameraManager");
            retries = 0;
            CallbackListener listener = RTCCameraManager.captureListener;
            if (listener != null) {
                listener.onResponse(Boolean.FALSE);
            }
        }
    }

    @Override
    public void onCameraDisconnected() {
        LogService.info("RTCCameraManager", "CameraEventsHandler.onCameraDisconnected");
        RTCCameraManager.isCameraCapturerRunning = false;
    }

    @Override
    public void onCameraFreezed(String errorDescription) {
        LogService.info("RTCCameraManager", "CameraEventsHandler.onCameraFreezed errorDescription: " + errorDescription);
    }

    @Override
    public void onCameraOpening(String cameraName) {
        LogService.info("RTCCameraManager", "CameraEventsHandler.onCameraOpening cameraName: " + cameraName);
    }

    @Override
    public void onFirstFrameAvailable() {
        LogService.info("RTCCameraManager", "CameraEventsHandler.onFirstFrameAvailable");
        RTCCameraManager.isCameraCapturerRunning = true;
        retries = 0;
        CallbackListener listener = RTCCameraManager.captureListener;
        if (listener != null) {
            listener.onResponse(Boolean.TRUE);
        }
    }

    @Override
    public void onCameraClosed() {
        LogService.info("RTCCameraManager", "CameraEventsHandler.onCameraClosed");
        RTCCameraManager.isCameraCapturerRunning = false;
        CallbackListener listener = RTCCameraManager.switchListener;
        RTCCameraManager.switchListener = null;
        if (listener != null) {
            listener.onResponse();
        }
    }
}
