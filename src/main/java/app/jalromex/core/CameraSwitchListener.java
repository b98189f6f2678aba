/*
 * Handles the result of a WebRTC camera switch. On success it pauses through the manager's
 * listener, clears dummyCaptureNeedsSwitching and reports the new facing as FRONT or BACK through
 * ASTEventManager's event handler. On error it clears the same flag and passes the error text to
 * the listener.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.webrtc.CameraVideoCapturer;

public final class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {
    public final RtcCameraManager manager;

    public CameraSwitchListener(RtcCameraManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onCameraSwitchDone(boolean b) {
        LogService.debug("RTCCameraManager2", "switchCamera.onCameraSwitchDone");
        manager.listener.onCameraPaused();
        manager.dummyCaptureNeedsSwitching = false;
        ASTEventManager eventManager = ASTEventManager.getInstance();
        // The facing is read from the shared RtcCameraManager instance, not from the manager given
        // to the constructor.
        RtcCameraManager cameraManager = RtcCameraManager.getInstance();
        int cameraType;

        // While screencasting, cameraType counts as 1, so the event reports FRONT.
        if (cameraManager.screencast) {
            cameraType = 1;
        } else {
            cameraType = cameraManager.cameraType;
        }

        String facingMode;

        switch (cameraType) {
            case 1:
                facingMode = "FRONT";
                break;
            case 2:
                facingMode = "BACK";
                break;
            default:
                // Any cameraType other than 1 or 2 ends in a NullPointerException here, so no
                // switch event is sent.
                throw null;
        }

        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_CAMERA_SWITCH event");
            eventManager.eventHandler.onCameraSwitch(facingMode);
        }
    }

    @Override
    public final void onCameraSwitchError(String s) {
        LogHelper.logError("switchCamera.onCameraSwitchError: ", s, "RTCCameraManager2");
        // Clears dummyCaptureNeedsSwitching as the success path does.
        this.manager.dummyCaptureNeedsSwitching = false;
        if (this.manager.listener != null) {
            this.manager.listener.onCameraSwitchError(s);
        }
    }
}
