/*
 * Closes the incoming-call screen when a "closeCallScreen" broadcast arrives; any other action is
 * only logged.
 */
package app.jalromex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.jalromex.presentation.view.activity.IncomingCallActivity;
import io.jalromex.util.log.LogService;

import java.util.Objects;

public final class CloseCallScreenReceiver extends BroadcastReceiver {

	public final IncomingCallActivity activity;

	public CloseCallScreenReceiver(IncomingCallActivity activity) {
		this.activity = activity;
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onReceive(Context context, Intent intent) {
		LogService.debug("IncomingCallActivity", "closeScreenReceiver.onReceive action: " + intent.getAction());
		if (Objects.equals(intent.getAction(), "closeCallScreen")) {
			// The flag is cleared before finishAffinity, which finishes this activity and the
			// activities below it that share its task affinity.
			activity.callUnanswered = false;
			activity.finishAffinity();
		}
	}
}
