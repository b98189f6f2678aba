/*
 * Handles the two buttons of the required-update dialog. The positive button opens the activity's
 * storeUrl with an ACTION_VIEW intent, and both buttons then call onUpdateRequired on the
 * activity.
 */
package app.jalromex.core;

import android.content.Intent;
import android.net.Uri;

import io.jalromex.presentation.view.activity.UpdateActivity;
import io.jalromex.util.log.LogService;

public final class UpdateDialogListener implements ActivityCallback {

    public final UpdateActivity activity;

    public UpdateDialogListener(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositiveClick() {
        LogService.debug("UpdateActivity", "User clicked on the update button on the required dialog.");
        // Uri.parse accepts any string, and startActivity throws ActivityNotFoundException when no
        // app can handle the resulting URI.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.storeUrl));
        activity.startActivity(i);
        activity.onUpdateRequired();
    }

    @Override
    public void onNegativeClick() {
        LogService.debug("UpdateActivity", "User clicked on the cancel button on the required dialog.");
        activity.onUpdateRequired();
    }

}
