/*
 * Takes one kind of lock for a ChromePower instance, chosen by the lockType string. "display" adds
 * FLAG_KEEP_SCREEN_ON to the Cordova activity's window, "system" creates and acquires a partial
 * wake lock kept in power.wakeLock, and any other value does nothing. PowerUnlockTask undoes both
 * through the same fields.
 */
package app.jalromex.core;

import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import ast.org.chromium.chromium.ChromePower;

/**
 * Keeps the screen on or acquires a partial wake lock, depending on the lock type.
 */
public final class PowerLockTask implements Runnable {
    public final ChromePower power;
    public final String lockType;

    public PowerLockTask(ChromePower power, String lockType) {
        this.power = power;
        this.lockType = lockType;
    }

    @Override
    public final void run() {
        if ("display".equals(lockType)) {
            Window window = this.power.cordova.getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if ("system".equals(lockType)) {
            // A lock that is already held is kept, so repeated "system" requests do not acquire a
            // second wake lock.
            if (this.power.wakeLock != null) {
                return;
            }

            PowerManager pm = (PowerManager) this.power.cordova.getActivity().getSystemService(Context.POWER_SERVICE);
            this.power.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Chrome Power System lock");
            this.power.wakeLock.acquire();
        }
    }
}
