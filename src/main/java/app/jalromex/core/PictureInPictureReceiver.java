/*
 * Turns a broadcast's action string into a numbered picture-in-picture action and passes it to the
 * listener of the manager given at construction. The five known strings map to codes 1 to 5. A
 * null action throws NullPointerException, and any other string throws IllegalArgumentException.
 */
package app.jalromex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.jalromex.util.log.LogService;

public final class PictureInPictureReceiver extends BroadcastReceiver {

    public final PictureInPictureManager manager;

    public PictureInPictureReceiver(PictureInPictureManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String baseAction = intent.getAction();
        if (baseAction == null) {
            throw new NullPointerException("Name is null");
        }
        final int action;
        switch (baseAction) {
            case "OPEN_MICROPHONE":
                action = 1;
                break;
            case "CLOSE_MICROPHONE":
                action = 2;
                break;
            case "OPEN_CAMERA":
                action = 3;
                break;
            case "CLOSE_CAMERA":
                action = 4;
                break;
            case "SWITCH_CAMERA":
                action = 5;
                break;
            default:
                throw new IllegalArgumentException("No enum constant io.jalromex.manager.pip.PictureInPictureAction." + baseAction);
        }
        LogService.debug("PictureInPictureManager", "onReceive: ".concat(PipActionNames.nameOf(action)));
        // The listener is read on every broadcast, so one set on the manager after this receiver
        // is created is still used. With no listener set, the action is only logged.
        PictureInPictureActionListener listener = manager.listener;
        if (listener == null) {
            return;
        }
        listener.onChanged(action);
    }
}
