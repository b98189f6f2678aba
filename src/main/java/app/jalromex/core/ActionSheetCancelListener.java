/*
 * Answers a dismissed action sheet with an OK result one past the last option: three labels report
 * 4. This keeps cancel apart from any option the user picked.
 */
package app.jalromex.core;

import android.content.DialogInterface;

import org.apache.cordova.PluginResult;

public final class ActionSheetCancelListener implements DialogInterface.OnCancelListener {

    public final ActionSheetDialogTask task;

    public final String[] buttonLabels;

    public ActionSheetCancelListener(ActionSheetDialogTask task, String[] buttonLabels) {
        this.task = task;
        this.buttonLabels = buttonLabels;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, buttonLabels.length + 1));
    }
}
