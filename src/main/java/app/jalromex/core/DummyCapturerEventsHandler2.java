/*
 * Mirrors the dummy capturer's start and stop into RtcCameraManager.dummyCapturerRunning:
 * onSuccess sets the flag and onFailure clears it, as the onStarted and onStopped log lines show.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

/**
 * Records whether the dummy capturer is running. switchCamera checks screencast, not this
 * flag.
 */
public final class DummyCapturerEventsHandler2 implements Callback {
    public final RtcCameraManager cameraManager;

    public DummyCapturerEventsHandler2(final RtcCameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public final void onSuccess() {
        LogService.debug("DummyCapturerEventsHandlerImpl", "onStarted");
        cameraManager.dummyCapturerRunning = true;
    }

    @Override
    public final void onFailure() {
        LogService.debug("DummyCapturerEventsHandlerImpl", "onStopped");
        cameraManager.dummyCapturerRunning = false;

    }
}
