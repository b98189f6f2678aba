/*
 * Relays WebRTC camera capturer events to the RtcCameraManager it was built with. Each event is
 * logged and, when the manager has a listener, forwarded to it. Most events also update the
 * manager's cameraCapturerRunning flag. On camera errors the manager's facingMode field serves as
 * a countdown that limits how many times startCapture is retried.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.webrtc.CameraVideoCapturer;

public final class CameraEventsListener implements CameraVideoCapturer.CameraEventsHandler {
    public final RtcCameraManager manager;

    public CameraEventsListener(RtcCameraManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onCameraError(String errorDescription) {
        LogService.info("CameraEventsHandlerImpl", "onCameraError errorDescription: " + errorDescription);
        this.manager.cameraCapturerRunning = false;

        // Post-decrement: the old value is tested and then lowered. Starting from 3, errors seen
        // at 3, 2 and 1 each retry startCapture. An error that finds 0 gives up, which leaves the
        // field at -1 until the line below resets it.
        if (this.manager.facingMode-- != 0) {
            LogService.info("CameraEventsHandlerImpl", "CameraEventsHandler.onCameraError Trying to start capture...");
            this.manager.startCapture();
        } else {
            LogHelper.logError("CameraEventsHandler.onCameraError ", errorDescription, "CameraEventsHandlerImpl");
            // Restoring 3 gives a later error a fresh series of three retries, and the listener is
            // told that the camera stopped.
            this.manager.facingMode = 3;

            if (this.manager.listener != null) {
                this.manager.listener.onCameraStopped();
            }
        }
    }

    @Override
    public final void onCameraFreezed(String errorDescription) {
        LogService.info("CameraEventsHandlerImpl", "onCameraFreezed errorDescription: " + errorDescription);

        if (this.manager.listener != null) {
            this.manager.listener.onCameraFroze();
        }
    }

    @Override
    public final void onCameraOpening(String cameraName) {
        LogService.info("CameraEventsHandlerImpl", "onCameraOpening cameraName: " + cameraName);

        if (this.manager.listener != null) {
            this.manager.listener.onCameraStarted();
        }
    }

    @Override
    public final void onFirstFrameAvailable() {
        LogService.info("CameraEventsHandlerImpl", "onFirstFrameAvailable");
        // A capturer counts as running only once it delivers its first frame. Opening the camera
        // alone does not set the flag.
        this.manager.cameraCapturerRunning = true;

        if (this.manager.listener != null) {
            this.manager.listener.onCameraOpened();
        }
    }

    @Override
    public final void onCameraDisconnected() {
        LogService.info("CameraEventsHandlerImpl", "onCameraDisconnected");

        if (this.manager.listener != null) {
            this.manager.listener.onCameraDisconnected();
        }

        // The listener runs before the flag is cleared, so if it reads cameraCapturerRunning it
        // still sees the earlier value.
        this.manager.cameraCapturerRunning = false;
    }

    @Override
    public final void onCameraClosed() {
        LogService.info("CameraEventsHandlerImpl", "onCameraClosed");

        if (this.manager.listener != null) {
            this.manager.listener.onCameraClosed();
        }

        this.manager.cameraCapturerRunning = false;
    }
}
