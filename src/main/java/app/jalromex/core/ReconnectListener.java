package app.jalromex.core;

import android.app.Activity;

import io.jalromex.presentation.view.activity.ReceptionActivity;
import io.jalromex.util.log.LogService;

/**
 * Actions for the reception screen's connection-lost dialog, the twin of ReconnectCallbacks.
 */
public final class ReconnectListener implements ActivityCallback {
    public final ReceptionActivity activity;

    public ReconnectListener(ReceptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick() {
        LogService.debug("ReceptionViewModel", "reconnect");
        // The old session is dropped before connecting so two connections never overlap.
        SessionManager.getInstance().disconnect();
        activity.viewModel.connectToSignalServerAsync();
    }

    @Override
    public final void onNegativeClick() {
        // Declining to reconnect closes the screen as a connection error.
        ActivityNavigator.showClosure((Activity) activity, CallEvent.CONNECTION_ERROR, (Integer) null);
    }
}
