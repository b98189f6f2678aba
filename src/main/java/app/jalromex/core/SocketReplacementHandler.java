/*
 * Handles the two answers to a socket-replacement prompt shown from ReceptionActivity. Confirming
 * sends a replace request for this user, stamped with the session manager's current date, and then
 * puts the activity's view model online. Declining shows the closure screen with the
 * cancel-replacement event.
 */
package app.jalromex.core;

import io.jalromex.presentation.view.activity.ReceptionActivity;
import io.jalromex.util.log.LogService;

public final class SocketReplacementHandler implements ActivityCallback {
    public final ReceptionActivity activity;
    public final SignallingUser user;

    public SocketReplacementHandler(ReceptionActivity activity, SignallingUser user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public final void onPositiveClick() {
        SessionManager notifier = SessionManager.getInstance();
        LogService.debug("SignallingManager", "replaceExistingUser");
        SocketMessenger.getInstance().replaceExistingUser(user, notifier.getCurrentDate());
        activity.viewModel.goOnline();
    }

    @Override
    public final void onNegativeClick() {
        ActivityNavigator.showClosure(activity, CallEvent.CANCEL_SOCKET_REPLACEMENT, null);
    }
}
