/*
 * Handles the two choices of a permission prompt on the video call screen for one permission. The
 * positive choice sends the user to this app's system settings page, and the negative choice ends
 * the call only for the microphone permission.
 */
package app.jalromex.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.jalromex.presentation.view.activity.VideoCallActivity;

public final class PermissionCallbacks implements ActivityCallback {
    public final VideoCallActivity activity;
    public final String permission;


    public PermissionCallbacks(VideoCallActivity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }
    @Override
    public final void onPositiveClick() {
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.parse("package:" + this.activity.getPackageName()));
        this.activity.settingsLauncher.launch(appSettingsIntent);
    }

    @Override
    public final void onNegativeClick() {
        // Only the first entry of the microphone permission list is compared; denying any other
        // permission leaves the call screen as it is.
        if (PermissionType.MICROPHONE.permissions[0].equals(this.permission)) {
            ActivityNavigator.showClosure((Activity) this.activity, CallEvent.PERMISSION_DENIED, (Integer)null);
        }
    }
}
