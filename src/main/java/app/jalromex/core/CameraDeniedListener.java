package app.jalromex.core;

import android.content.Intent;
import android.net.Uri;

import io.jalromex.presentation.view.activity.LobbyActivity;

/**
 * Actions for the lobby's "camera access denied" dialog. Settings opens this app's system
 * settings page; cancel leaves the camera off.
 */
public final class CameraDeniedListener implements ActivityCallback {
    public final LobbyActivity activity;

    public CameraDeniedListener(LobbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick() {
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.activityResultLauncher.launch(appSettingsIntent);
    }
}
