/*
 * Releases the camera held in the static Flashlight.e: it stops the preview, detaches the preview
 * callback, unlocks and releases the camera and clears the field. It then sets flashlight.a to
 * false, which is the flag FlashlightPermissionTask polls.
 */
package app.jalromex.core;

import android.hardware.Camera;

import ast.nl.xservices.plugins.plugins.Flashlight;

public final class FlashlightOffTask implements Runnable {
    
    public final Flashlight flashlight;
    
    public FlashlightOffTask(final Flashlight flashlight) {
        this.flashlight = flashlight;
    }
    
    @Override
    public final void run() {
        final Camera camera = Flashlight.e;
        if (camera != null) {
            camera.stopPreview();
            Flashlight.e.setPreviewCallback(null);
            Flashlight.e.unlock();
            Flashlight.e.release();
            Flashlight.e = null;
        }
        // Cleared outside the null check, so a poller is released even when no camera was open.
        this.flashlight.a = false;
    }
}
