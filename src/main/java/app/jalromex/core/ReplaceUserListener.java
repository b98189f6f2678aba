/*
 * Answers a dialog about replacing an existing user session during a video call. Confirming asks
 * the socket messenger to replace the given signalling user, stamped with the session manager's
 * current date, then brings the view model online. Declining shows the closure for
 * CANCEL_SOCKET_REPLACEMENT.
 */
package app.jalromex.core;

import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.util.log.LogService;

public final class ReplaceUserListener implements ActivityCallback {
    public final VideoCallActivity activity;
    public final SignallingUser user;

    public ReplaceUserListener(
        VideoCallActivity activity,
        SignallingUser user
    ) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onPositiveClick() {
        CallViewModel viewModel = activity.viewModel;
        LogService.debug("VideoCallViewModel", "replaceExistingUser");
        SessionManager sessionManager = SessionManager.getInstance();
        LogService.debug("SignallingManager", "replaceExistingUser");
        SocketMessenger.getInstance().replaceExistingUser(user, sessionManager.getCurrentDate());
        viewModel.goOnline();
    }

    @Override
    public void onNegativeClick() {
        ActivityNavigator.showClosure(activity, CallEvent.CANCEL_SOCKET_REPLACEMENT, null);
    }
}
