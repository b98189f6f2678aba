/*
 * Undoes both lock kinds of PowerLockTask, whichever of them was taken.
 */
package app.jalromex.core;

import android.view.Window;
import android.view.WindowManager;

import ast.org.chromium.chromium.ChromePower;

/**
 * Clears the keep-screen-on flag and releases the system wake lock.
 */
public final class PowerUnlockTask implements Runnable {
    public final ChromePower power;

    public PowerUnlockTask(ChromePower power) {
        this.power = power;
    }

    @Override
    public final void run() {
        Window window = this.power.cordova.getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (this.power.wakeLock == null) {
            return;
        }

        this.power.wakeLock.release();
        // Clearing the field lets a later "system" lock acquire a new wake lock, and a second
        // unlock returns early instead of releasing again.
        this.power.wakeLock = null;
    }
}
