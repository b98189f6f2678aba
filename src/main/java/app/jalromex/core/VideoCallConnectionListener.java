/*
 * Passes connection lifecycle callbacks on to a CallViewModel. Errors go to localCallStatus,
 * closure and failure post reconnect states to mediaState, and readiness installs the call event
 * listener and then picks the next step from the view model's useModule.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

public final class VideoCallConnectionListener implements CallEventListener {
    public final CallViewModel viewModel;

    public VideoCallConnectionListener(CallViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onEvent(String event) {
        LogHelper.logError("onConnectionError: ", event, "VideoCallViewModel");
        // postValue delivers the update to observers on the main thread even when this callback
        // runs on another thread.
        this.viewModel.localCallStatus.postValue(event);
    }

    @Override
    public final void onClosed() {
        LogService.debug("VideoCallViewModel", "onReconnectionAttempt");
        this.viewModel.mediaState.postValue(CallReconnectState.ATTEMPTING);
    }

    @Override
    public final void onFailed() {
        LogService.debug("VideoCallViewModel", "onReconnectionFailed");
        this.viewModel.mediaState.postValue(CallReconnectState.FAILED);
    }

    @Override
    public final void onReady() {
        LogService.debug("VideoCallViewModel", "onConnectionSuccess");
        // The new event listener is installed before the join or room check below starts.
        SessionManager.getInstance().callEventHandler = new VideoCallEventListener(this.viewModel);

        // Ordinals other than 3 and 4 leave the call connected with no further step taken here.
        switch (AudioDeviceMapper.ordinalOf(this.viewModel.useModule)) {
            case 3: {
                this.viewModel.joinQueueByCode();
                break;
            }
            case 4: {
                // A failed check ends the meeting with ERROR, a non-null result becomes the queue
                // status, and a null result takes the user online.
                SessionManager.getInstance().checkUserInRoom().whenComplete((result, error) -> {
                    if (error != null) {
                        LogService.error("VideoCallViewModel", "checkUserInRoom error: ", error);
                        this.viewModel.onMeetingEnd(MeetingState.ERROR);
                    } else if (result != null) {
                        this.viewModel.queueStatus.postValue(result);
                    } else {
                        this.viewModel.goOnline();
                    }
                });

                break;
            }
        }
    }
}
