/*
 * Reacts to the two buttons of an end-call confirmation. The positive button logs and stops the
 * meeting on the held VideoCallActivity, and the negative button only logs.
 */
package app.jalromex.core;

import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.util.log.LogService;

/**
 * Callback handler for when the user confirms or cancels ending the call.
 */
public final class EndCallConfirmListener implements ActivityCallback {

    public final VideoCallActivity activity;

    public EndCallConfirmListener(final VideoCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositiveClick() {
        // Both log lines use the activity's class name as their tag, not this listener's.
        LogService.debug(
                VideoCallActivity.class.getSimpleName(),
                "confirmed end call");

        activity.stopMeeting();
    }

    @Override
    public void onNegativeClick() {
        LogService.debug(
                VideoCallActivity.class.getSimpleName(),
                "cancelled end call");
    }
}
