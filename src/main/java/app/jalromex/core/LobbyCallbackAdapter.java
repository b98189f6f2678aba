/*
 * Passes the positive click of a dialog callback to LobbyActivity, which asks for microphone
 * permission.
 */
package app.jalromex.core;

import io.jalromex.presentation.view.activity.LobbyActivity;

/**
 * Callback that forwards its event to LobbyActivity
 */
public final class LobbyCallbackAdapter implements ActivityCallback {

    public final LobbyActivity activity;

    public LobbyCallbackAdapter(LobbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick() {
        activity.requestMicrophonePermission();
    }
    
}
