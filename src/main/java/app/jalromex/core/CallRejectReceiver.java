/*
 * Handles the broadcast that rejects an incoming call from its notification button: it has the
 * call handler reject the call, then unregisters this receiver.
 */
package app.jalromex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.jalromex.ASTIncomingCallHandler;
import io.jalromex.util.log.LogService;

public final class CallRejectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogService.debug("ASTNotificationManager", "initRejectCallReceiver.onReceive");
        ASTIncomingCallHandler.getInstance().rejectCall("BUTTON_REJECTED");
        try {
            // Rejection comes first, so a failure here is only logged and cannot stop the call
            // being rejected.
            ReceiverUtils.unregisterReceiver(context, this);
        } catch (Exception e) {
            LogService.error("ASTNotificationManager", "showCallFromQueueNotification.rejectCallReceiver.unregisterReceiver error : ", e);
        }
    }

}
