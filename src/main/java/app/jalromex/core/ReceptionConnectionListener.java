/*
 * Forwards signalling connection events to the reception view model. Errors and reconnection
 * states are posted to its LiveData. When the connection is ready, it installs the model's
 * socket-replace handler on the session and calls checkUserInRoom. A found user is posted; with no
 * user and no error, the model goes online, which in turn joins the room.
 */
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
        LogHelper.logError("onConnectionError: ", event, "ReceptionViewModel");
        // postValue is used because these callbacks may arrive off the main thread.
        viewModel.connectionError.postValue(event);
    }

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
        // Installed before checkUserInRoom is called, so the session already has the model's
        // handler while the check runs.
        SessionManager.getInstance().callEventHandler = viewModel.socketReplaceListener;
        SessionManager.getInstance().checkUserInRoom()
                .whenComplete((result, error) -> {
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
