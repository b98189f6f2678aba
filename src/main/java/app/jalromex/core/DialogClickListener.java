/*
 * Callback for a dialog click, given the dialog and the which value of the clicked button or item.
 */
package app.jalromex.core;

import android.content.DialogInterface;

public interface DialogClickListener {
    void onDialogClick(DialogInterface dialog, int which);
}
