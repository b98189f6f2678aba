/*
 * Shows snackbars one after another: when one is dismissed it leaves the shared
 * UiFeedbackManager.activeSnackbars list, and the new head of that list is anchored and shown.
 */
package app.jalromex.core;

import android.app.Activity;
import android.content.res.Configuration;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarDismissCallback extends Snackbar.Callback {
    public final Activity anchorActivity;
    public final int anchorViewId;
    public final int fallbackViewId;

    public SnackbarDismissCallback(Activity anchor, int anchorId, int fallbackId) {
        this.anchorActivity = anchor;
        this.anchorViewId = anchorId;
        this.fallbackViewId = fallbackId;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
        UiFeedbackManager.activeSnackbars.remove(snackbar);
        if (!UiFeedbackManager.activeSnackbars.isEmpty()) {
            Snackbar s = (Snackbar) UiFeedbackManager.activeSnackbars.get(0);

            int currentOrientation = anchorActivity.getResources().getConfiguration().orientation;
            // Outside portrait the fallback view wins when set; otherwise anchorViewId is used,
            // and 0 for both leaves the anchor as it was.
            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT && fallbackViewId != 0) {
                s.setAnchorView(fallbackViewId);
            } else {
                if (anchorViewId != 0) {
                    s.setAnchorView(anchorViewId);
                }
            }

            s.show();
        }
    }
}
