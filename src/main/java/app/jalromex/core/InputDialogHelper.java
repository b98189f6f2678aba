/*
 * Shows a text dialog through AlertDialogUtil with the stored title and the given message. It then
 * attaches a new single-line EditText to the builder that AlertDialogUtil exposes as current. On
 * the dialog's click, the dialog is dismissed and the entered text is passed to the listener.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.jalromex.CallbackListener;

/**
 * Helper for alert dialogs requiring user input.
 */
public final class InputDialogHelper {

    public final MessageDraft dialogConfig;
    public EditText editText;

    public InputDialogHelper(String title) {
        this.dialogConfig = new MessageDraft();
        this.dialogConfig.title = title;
        this.dialogConfig.visible = false;
    }

    public final void showInputDialog(AppCompatActivity activity, String message,
                                      CallbackListener listener) {
        dialogConfig.subtitle = message;
        dialogConfig.enabled = false;

        AlertDialogUtil.showTextDialog(dialogConfig, (Context) activity, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            listener.onResponse(editText.getText().toString());
        });

        // The click lambda reads editText when the button is pressed, not when the lambda is
        // created, so it sees the instance made here.
        editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setTextColor(Color.DKGRAY);
        editText.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0, 153, 255)));
        AlertDialog.Builder builder = AlertDialogUtil.currentBuilder;
        // With no current builder, the EditText is not attached to any dialog.
        if (builder != null) {
            builder.setView(editText);
        }
    }
}
