/*
 * Handles the CLOSE_JALROMEX broadcast. It marks that the session should return to the main
 * application, tells the JavaScript side to close the meeting, and then hands control back through
 * the plugin it was built with.
 */
package app.jalromex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ast.com.dooble.phonertc.PhoneRTCPlugin;

import io.jalromex.util.log.LogService;

public final class CloseJalromexReceiver extends BroadcastReceiver {
    public final PhoneRTCPlugin plugin;

    public CloseJalromexReceiver(PhoneRTCPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        LogService.info("PhoneRTCPlugin", "Received CLOSE_JALROMEX broadcast");
        // Set first, so it is already true when close_meeting is sent and plugin.goBackToMainApplication() is called.
        SessionConfig.redirectToMainApplication = true;
        LogService.debug("NativeToJSEventUtil", "Sending close meeting event to JS side");
        // The event goes through the static CordovaPluginHolder.plugin, not the plugin passed to
        // the constructor.
        CordovaPluginHolder.plugin.sendEventToJavaScript("close_meeting");
        plugin.goBackToMainApplication();
    }

}
