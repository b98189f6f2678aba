/*
 * Turns connection events into QueueViewModel state. Error text is logged and posted to
 * companyConfigStatus, closing and failure post ATTEMPTING and FAILED to callStates, and readiness
 * makes the view model's agentConfigObserver SessionManager's call event handler before checking
 * whether an agent is online. postValue lets these callbacks run on any thread, and observers
 * receive the values on the main thread.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

public final class QueueConnectionListener implements CallEventListener {

    public final QueueViewModel viewModel;

    public QueueConnectionListener(QueueViewModel viewModel) { this.viewModel = viewModel; }

    @Override
    public final void onEvent(String message) {
        LogHelper.logError("onConnectionError: ", message, "QueueViewModel");
        viewModel.companyConfigStatus.postValue(message);
    }

    @Override
    public final void onClosed() {
        LogService.debug("QueueViewModel", "onReconnectionAttempt");
        viewModel.callStates.postValue(ReconnectState.ATTEMPTING);
    }

    @Override
    public final void onFailed() {
        LogService.debug("QueueViewModel", "onReconnectionFailed");
        viewModel.callStates.postValue(ReconnectState.FAILED);
    }

    @Override
    public final void onReady() {
        LogService.debug("QueueViewModel", "onConnectionSuccess");
        SessionManager.getInstance().callEventHandler = viewModel.agentConfigObserver;
        viewModel.checkAgentOnline();
    }
}
