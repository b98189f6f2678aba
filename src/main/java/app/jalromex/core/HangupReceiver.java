/*
 * Handles a hang-up broadcast by ending either the native RTC call or, for non-RTC meetings,
 * sending a close_meeting event to the JavaScript side. It then calls
 * OngoingCallForegroundService.stopRetrying and unregisters itself.
 */
package app.jalromex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.jalromex.content.service.OngoingCallForegroundService;
import io.jalromex.util.log.LogService;

public final class HangupReceiver extends BroadcastReceiver {
	public final boolean rtcCall;
	
	public HangupReceiver(boolean rtcCall) {
		this.rtcCall = rtcCall;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra counts as a hang-up; only an explicit false skips ending the call.
		boolean endMeeting = intent.getBooleanExtra("hangUpButtonClicked", true);
		LogService.debug("ASTNotificationManager", "initHangupReceiver.onReceive");
		if (endMeeting) {
			if (rtcCall) {
				RTCCallManager callManager = RTCCallManager.getInstance();
				CallEndReason reason = CallEndReason.ENDED_NORMALLY;
				LogService.debug("RTCCallManager", "endCall: " + reason);
				// Nothing running yet: release directly, otherwise mark the call as ending and finish it
				if (callManager.sessions.isEmpty() && !callManager.startingCall) {
					callManager.sessionHandler.onDisconnected();
				} else {
					callManager.endRequested = true;
					callManager.endCall(reason);
				}
			} else {
				LogService.debug("NativeToJSEventUtil", "Sending close meeting event to JS side");
				CordovaPluginHolder.plugin.sendEventToJavaScript("close_meeting");
			}
		}
		
		// Runs whether or not the call was ended, so each registration handles a single broadcast.
		try {
			OngoingCallForegroundService.stopRetrying(context);
			ReceiverUtils.unregisterReceiver(context, this);
		} catch (Exception e) {
			LogService.error("ASTNotificationManager", "hangupReceiver.unregisterReceiver error : ", e);
		}
	}
}
