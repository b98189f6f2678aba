/*
 * Calls flashlight.b(false), sets flashlight.a to true and starts FlashlightOffTask on a new
 * thread, which clears that flag once the camera is released.
 */
package app.jalromex.core;

import ast.nl.xservices.plugins.plugins.Flashlight;

public final class FlashlightOnTask implements Runnable {
    
    public final Flashlight flashlight;
    
    public FlashlightOnTask(final Flashlight flashlight) {
        this.flashlight = flashlight;
    }
    
    @Override
    public final void run() {
        this.flashlight.b(false);
        // marks the camera as being released until FlashlightOffTask finishes
        this.flashlight.a = true;
        // Started only after the flag is set, so the release thread cannot clear it before it is
        // raised.
        new Thread(new FlashlightOffTask(this.flashlight)).start();
    }
}
