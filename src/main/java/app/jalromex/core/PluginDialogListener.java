/*
 * Sends the chosen dialog index to the Cordova callback as an OK result counted from 1, so the
 * first list item (which 0) reports 1.
 */
package app.jalromex.core;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

public final class PluginDialogListener implements DialogInterface.OnClickListener {
    public final ActionSheetDialogTask host;

    public PluginDialogListener(final ActionSheetDialogTask host) {
        this.host = host;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final PluginResult result = new PluginResult(PluginResult.Status.OK, which + 1);

        host.callback.sendPluginResult(result);
    }
}
