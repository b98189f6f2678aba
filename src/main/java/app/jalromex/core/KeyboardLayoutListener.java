/*
 * Watches layout passes of the root view to detect the soft keyboard, and reports height changes
 * to the plugin's kept callback.
 */
package app.jalromex.core;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import org.apache.cordova.PluginResult;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public int lastKeyboardHeight;
    public final float density;
    public final KeyboardPluginRunnable plugin;
    public final View rootView;

    public KeyboardLayoutListener(KeyboardPluginRunnable plugin, View rootView, float density) {
        this.plugin = plugin;
        this.rootView = rootView;
        this.density = density;
        this.lastKeyboardHeight = 0;
    }

    @Override
    public final void onGlobalLayout() {
        Rect windowRect = new Rect();
        this.rootView.getWindowVisibleDisplayFrame(windowRect);
        // Height in dp is the hidden part below the visible frame divided by density: a root of
        // 2400 px, a visible bottom of 1600 px and a density of 2.75 give 800 / 2.75 = 290.
        int keyboardHeight = (int) ((this.rootView.getRootView().getHeight() - windowRect.bottom) / this.density);
        PluginResult pl;
        if (keyboardHeight > 100 && keyboardHeight != this.lastKeyboardHeight) {
            // S carries the change, not the height: going from 0 to 290 sends S290, then going
            // from 290 to 300 sends S10.
            pl = new PluginResult(PluginResult.Status.OK, "S" + (keyboardHeight - this.lastKeyboardHeight));
            pl.setKeepCallback(true);
            this.plugin.callback.sendPluginResult(pl);
        } else if (keyboardHeight != this.lastKeyboardHeight && this.lastKeyboardHeight - keyboardHeight > 100) {
            pl = new PluginResult(PluginResult.Status.OK, "H");
            pl.setKeepCallback(true);
            this.plugin.callback.sendPluginResult(pl);
        }

        this.lastKeyboardHeight = keyboardHeight;
    }
}
