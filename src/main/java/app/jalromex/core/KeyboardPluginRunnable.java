/*
 * Starts keyboard tracking for the IonicKeyboard plugin. It reads the display density, finds the
 * activity's root view, attaches a KeyboardLayoutListener that reports through this runnable's
 * callback, and answers the call at once.
 */
package app.jalromex.core;

import android.util.DisplayMetrics;
import android.view.View;

import ast.io.io.ionic.keyboard.IonicKeyboard;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public final class KeyboardPluginRunnable implements Runnable {
    public final IonicKeyboard keyboard;
    public final CallbackContext callback;

    public KeyboardPluginRunnable(IonicKeyboard keyboard, CallbackContext callback) {
        this.keyboard = keyboard;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DisplayMetrics dm = new DisplayMetrics();
        this.keyboard.cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        View rootView = this.keyboard.cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        KeyboardLayoutListener listener = new KeyboardLayoutListener(this, rootView, density);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        PluginResult pl = new PluginResult(PluginResult.Status.OK);
        // Keeping the callback open lets the listener send later S and H results through the same
        // callback after this first OK.
        pl.setKeepCallback(true);
        this.callback.sendPluginResult(pl);
    }
}
