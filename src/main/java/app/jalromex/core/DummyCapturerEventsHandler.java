/*
 * Tracks whether the placeholder capturer is running through RTCCameraManager's static flag:
 * success sets it, and failure clears it and calls a waiting switch listener with no arguments.
 */
package app.jalromex.core;

import io.jalromex.CallbackListener;
import io.jalromex.util.log.LogService;

public final class DummyCapturerEventsHandler implements Callback {

    @Override
    public void onSuccess() {
        LogService.debug("RTCCameraManager", "DummyCapturerEventsHandler.onStarted");
        RTCCameraManager.isDummyCapturerRunning = true;
    }

    @Override
    public void onFailure() {
        LogService.debug("RTCCameraManager", "DummyCapturerEventsHandler.onStopped");
        RTCCameraManager.isDummyCapturerRunning = false;
        // Read into a local once, so the null check and the call use the same reference.
        CallbackListener switchListener = RTCCameraManager.switchListener;
        if (switchListener != null) {
            switchListener.onResponse();
        }
    }
}
