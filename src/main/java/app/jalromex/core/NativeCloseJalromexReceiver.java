package app.jalromex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.util.log.LogService;

/**
 * Handles the CLOSE_JALROMEX broadcast. It flags the redirect to the main application, stops the
 * meeting when the host is a VideoCallActivity, then shows the closure screen with END_MEETING.
 */
public final class NativeCloseJalromexReceiver extends BroadcastReceiver {
    public final BaseActivity baseActivity;

    public NativeCloseJalromexReceiver(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        LogService.info("BaseActivity", "Received CLOSE_JALROMEX broadcast");
        baseActivity.started = true;
        SessionConfig.redirectToMainApplication = true;
        if (baseActivity instanceof VideoCallActivity) {
            ((VideoCallActivity) baseActivity).stopMeeting();
        }
        ActivityNavigator.showClosure(baseActivity, CallEvent.END_MEETING, null);
    }
}
