/*
 * When told the socket is being replaced, disconnects the shared session and then posts true to
 * the reception model's replaceSocketEvent for its observers.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

/**
 * Callback to use when socket replacement was called.
 */
public final class ReplaceSocketListener implements CallStateListener {

    public final ReceptionViewModel viewModel;

    public ReplaceSocketListener(ReceptionViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onReplaceSocket() {
        LogService.debug("ReceptionViewModel", "onReplaceSocket");
        SessionManager.getInstance().disconnect();
        viewModel.replaceSocketEvent.postValue(Boolean.TRUE);
    }
}
