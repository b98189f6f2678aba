/*
 * Handles the two choices offered for an existing signalling user. Confirming asks SocketMessenger
 * to replace that user, stamped with SessionManager's current date, and then notifies that the
 * agent is online. Declining shows the closure screen with the cancelled-socket-replacement event.
 */
package app.jalromex.core;

import android.app.Activity;

import io.jalromex.presentation.view.activity.QueueActivity;
import io.jalromex.util.log.LogService;

public final class QueueUserCallbacks implements ActivityCallback {


    public final QueueActivity activity;
    public final SignallingUser user;


    public QueueUserCallbacks(QueueActivity queueActivity, SignallingUser signallingUser) {
        activity = queueActivity;
        user = signallingUser;
    }

    @Override
    public void onPositiveClick() {
        LogService.debug("QueueViewModel", "replaceExistingUser");
        SessionManager signallingManager = SessionManager.getInstance();
        LogService.debug("SignallingManager", "replaceExistingUser");
        // The replacement request is sent before the online notification.
        SocketMessenger.getInstance().replaceExistingUser(user, signallingManager.getCurrentDate());
        QueueViewModel.notifyAgentOnline();
    }

    @Override
    public void onNegativeClick() {
        ActivityNavigator.showClosure((Activity) activity, CallEvent.CANCEL_SOCKET_REPLACEMENT, (Integer) null);
    }

}
