/*
 * Handles the reconnect prompt of the video call screen. Accepting drops the current session and
 * starts a new connection through the view model, while declining shows the closure screen with a
 * connection error.
 */
package app.jalromex.core;

import android.app.Activity;

import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.util.log.LogService;

public final class ReconnectCallbacks implements ActivityCallback {
    public final VideoCallActivity activity;

    public ReconnectCallbacks(VideoCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick() {
        CallViewModel viewModel = this.activity.viewModel;
        LogService.debug("VideoCallViewModel", "reconnect");
        SessionManager.getInstance().disconnect();
        viewModel.connectAsync();
    }

    @Override
    public final void onNegativeClick() {
        ActivityNavigator.showClosure((Activity)this.activity, CallEvent.CONNECTION_ERROR, (Integer)null);
    }
}
