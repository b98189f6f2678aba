package app.jalromex.core;

import io.jalromex.util.log.LogService;

public final class ReceptionConnectionListener implements CallEventListener {
    public final ReceptionViewModel viewModel;

    public ReceptionConnectionListener(ReceptionViewModel viewModel) {
        this.viewModel = viewModel;
    }

    //region CallEventListener
    @Override
    public void onEvent(String event) {
        EventLogger.logEvent("onConnectionError: ", event, "ReceptionViewModel");
        viewModel.connectionError.postValue(event);
    }

    /**
     * A closed connection is reported as a reconnection attempt, not as a failure.
     */
    @Override
    public void onClosed() {
        LogService.debug("ReceptionViewModel", "onReconnectionAttempt");
        viewModel.reconnectionState.postValue(ConnectionState.ATTEMPTING);
    }

    @Override
    public void onFailed() {
        LogService.debug("ReceptionViewModel", "onReconnectionFailed");
        viewModel.reconnectionState.postValue(ConnectionState.FAILED);
    }

    @Override
    public void onReady() {
        LogService.debug("ReceptionViewModel", "onConnectionSuccess");
        CallActionNotifier.getInstance().replaceSocketListener = viewModel.socketReplaceListener;
        // The view model's replace-socket listener is registered before the room check starts.
        CallActionNotifier.getInstance().checkCurrentUserInRoom()
                .whenComplete((result, error) -> {
                    // A non-null result is handed to the UI. A null result with no error means
                    // going online and joining the room.
                    if (error != null) {
                        LogService.error("ReceptionViewModel", "checkUserInRoom error: ", error);
                        viewModel.errorLiveData.postValue(error.getMessage());
                    } else if (result != null) {
                        viewModel.userInRoomResult.postValue(result);
                    } else {
                        viewModel.goOnline();
                    }
                });
    }
    //endregion
}
