package app.jalromex.core;

import android.content.Intent;
import android.net.Uri;

import io.jalromex.presentation.view.activity.LobbyActivity;

/**
 * Actions for the lobby's "microphone access denied" dialog. Settings opens this app's system
 * settings page; cancel leaves the microphone off.
 */
public final class MicrophoneDeniedListener implements ActivityCallback {
    public final LobbyActivity activity;

    public MicrophoneDeniedListener(LobbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick() {
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.activityResultLauncher.launch(appSettingsIntent);
    }
}
