/*
 * Builds and shows an action sheet dialog from the settings captured at construction. The rows are
 * the JSON options, with an optional extra item placed before or after them. A pick from the list
 * goes to PluginDialogListener, which receives this task. Dismissal goes to
 * ActionSheetCancelListener together with the final label array. The created dialog is stored on
 * the sheet before it is shown.
 */
package app.jalromex.core;

import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ast.nl.xservices.plugins.plugins.actionsheet.ActionSheet;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

import io.jalromex.R;

import java.util.ArrayList;

import org.json.JSONArray;

public final class ActionSheetDialogTask implements Runnable {

    public final ActionSheet sheet;

    public final CordovaInterface cordova;

    public final String title;

    public final boolean cancelable;

    public final String negativeLabel;

    public final JSONArray options;

    public final boolean extraAtEnd;

    public final String extraItem;

    public final CallbackContext callback;

    public ActionSheetDialogTask(ActionSheet sheet,
                          CordovaInterface cordova,
                          String title,
                          boolean cancelable,
                          String negativeLabel,
                          JSONArray options,
                          boolean extraAtEnd,
                          String extraItem,
                          CallbackContext callbackContext) {
        this.sheet = sheet;
        this.cordova = cordova;
        this.title = title;
        this.cancelable = cancelable;
        this.negativeLabel = negativeLabel;
        this.options = options;
        this.extraAtEnd = extraAtEnd;
        this.extraItem = extraItem;
        callback = callbackContext;
    }

    @Override
    public void run() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this.cordova.getActivity(), R.style.customAlertDialogTheme);
        // The dialog is always cancelable. The cancelable field only decides whether a negative
        // button is added.
        dlg.setTitle(this.title)
                .setCancelable(true);

        // The negative button needs both the cancelable flag and a non-empty label.
        if (this.cancelable && !TextUtils.isEmpty(this.negativeLabel)) {
            dlg.setNegativeButton(this.negativeLabel, new CancelClickListener());
        }

        // An empty extra item becomes null here, so the isEmpty checks below leave it out of the
        // list.
        String[] extraItems = new String[]{TextUtils.isEmpty(this.extraItem) ? null : this.extraItem};
        ArrayList<String> items = new ArrayList<>();
        // The extra item goes either before or after the options
        if (!this.extraAtEnd) {
            String extra = extraItems[0];
            if (!TextUtils.isEmpty(extra)) {
                items.add(extra);
            }
        }
        // When options is null, the list holds at most the extra item.
        if (this.options != null) {
            for (int i = 0; i < this.options.length(); i++) {
                items.add(this.options.optString(i));
            }
        }
        if (this.extraAtEnd) {
            String extra = extraItems[0];
            if (!TextUtils.isEmpty(extra)) {
                items.add(extra);
            }
        }
        // The array order fixes the row indices. For example, extraItem "X" with extraAtEnd false
        // and options ["A","B"] gives ["X","A","B"], and a cancel then reports 4.
        String[] finalOptions = items.toArray(new String[items.size()]);
        dlg.setItems(finalOptions, new PluginDialogListener(this));
        dlg.setOnCancelListener(new ActionSheetCancelListener(this, finalOptions));
        // The dialog is kept on the sheet so it stays reachable after run() returns.
        this.sheet.a = dlg.create();
        this.sheet.a.show();
    }
}
