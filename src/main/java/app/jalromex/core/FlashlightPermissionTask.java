/*
 * Waits in 10 ms sleeps until flashlight.a is false, then either asks for the permissions in
 * flashlight.b through Cordova's PermissionHelper with request code 33 or, when permission is
 * already held, calls flashlight.b(true).
 */
package app.jalromex.core;

import ast.nl.xservices.plugins.plugins.Flashlight;
import org.apache.cordova.PermissionHelper;

public final class FlashlightPermissionTask implements Runnable {
    
    public final Flashlight flashlight;
    
    public FlashlightPermissionTask(final Flashlight flashlight) {
        this.flashlight = flashlight;
    }
    
    @Override
    public final void run() {
        // wait while the camera is still being released
        while (true) {
            final Flashlight flashlight = this.flashlight;
            if (!flashlight.a) {
                break;
            }
            try {
                // An interrupt does not end the wait; only the flag turning false exits the loop.
                Thread.sleep(10L);
            } catch (InterruptedException ex) {}
        }
        if (!this.flashlight.hasPermisssion()) {
            PermissionHelper.requestPermissions(this.flashlight, 33, this.flashlight.b);
        } else {
            this.flashlight.b(true);
        }
    }
}
