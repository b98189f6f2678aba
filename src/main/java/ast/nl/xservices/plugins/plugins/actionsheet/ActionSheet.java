package ast.nl.xservices.plugins.plugins.actionsheet;

import androidx.appcompat.app.AlertDialog;

import app.jalromex.core.ActionSheetDialogTask;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova plugin that shows a list of choices in a dialog. "show" answers with the 1-based index of
 * the chosen item, or one past the last item when the dialog is cancelled; "hide" dismisses it.
 */
public class ActionSheet extends CordovaPlugin {

    /**
     * The dialog on screen, set by ActionSheetDialogTask.
     */
    public AlertDialog a;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("show".equals(action)) {
            JSONObject options = args.optJSONObject(0);
            if (options == null) {
                options = new JSONObject();
            }
            cordova.getActivity().runOnUiThread(new ActionSheetDialogTask(this,
                    cordova,
                    options.optString("title"),
                    options.optBoolean("androidEnableCancelButton", false),
                    options.optString("addCancelButtonWithLabel"),
                    options.optJSONArray("buttonLabels"),
                    options.optBoolean("destructiveButtonLast", false),
                    options.optString("addDestructiveButtonWithLabel"),
                    callbackContext));
            return true;
        }
        if ("hide".equals(action)) {
            cordova.getActivity().runOnUiThread(() -> {
                if (a != null && a.isShowing()) {
                    a.dismiss();
                }
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, -1));
            });
            return true;
        }
        return false;
    }
}
