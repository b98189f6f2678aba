/*
 * Handles the two buttons of the recommended-update dialog for an UpdateActivity. Positive opens
 * the activity's storeUrl with an ACTION_VIEW intent and then calls onUpdateRecommended; negative
 * skips the update and launches either the queue screen or the policy information screen, chosen
 * by module 6 in SessionConfig.useModule.
 */
package app.jalromex.core;

import android.content.Intent;
import android.net.Uri;

import io.jalromex.presentation.view.activity.PolicyInfoActivity;
import io.jalromex.presentation.view.activity.QueueActivity;
import io.jalromex.presentation.view.activity.UpdateActivity;
import io.jalromex.util.log.LogService;

public final class UpdateDialogHandler implements ActivityCallback {

    public final UpdateActivity activity;

    public UpdateDialogHandler(UpdateActivity activity) { this.activity = activity; }

    @Override
    public final void onPositiveClick() {
        LogService.debug("UpdateActivity", "User clicked on the update button on the recommended dialog.");
        // If no installed app can handle the URI, startActivity throws ActivityNotFoundException
        // and onUpdateRecommended is not reached.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.storeUrl));
        activity.startActivity(goToMarket);
        activity.onUpdateRecommended();
    }

    @Override
    public final void onNegativeClick() {
        LogService.debug("UpdateActivity", "User clicked on the cancel button on the recommended dialog.");
        // Module 6 in SessionConfig.useModule decides whether cancel leads to the queue or the policy
        // screen.
        if (AudioDeviceMapper.matches(6, SessionConfig.useModule)) {
            ActivityNavigator.launchActivity(activity, QueueActivity.class);
        } else {
            ActivityNavigator.launchActivity(activity, PolicyInfoActivity.class);
        }
    }
}
