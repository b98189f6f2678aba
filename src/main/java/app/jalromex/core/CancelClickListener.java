/*
 * Dialog click listener that cancels the dialog it is attached to, whichever button fires.
 */
package app.jalromex.core;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick (final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}
