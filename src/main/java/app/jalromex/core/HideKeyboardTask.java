/*
 * Hides the soft keyboard for the view that currently has focus in the Cordova activity. With no
 * focused view, it reports an error to the callback and stops. Otherwise it posts the hide request
 * to the main looper and reports success at once, before that request has run.
 */
package app.jalromex.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ast.io.io.ionic.keyboard.IonicKeyboard;
import org.apache.cordova.CallbackContext;

public final class HideKeyboardTask implements Runnable {

    public final IonicKeyboard keyboard;

    public final CallbackContext callback;

    public HideKeyboardTask(IonicKeyboard keyboard, CallbackContext callback) {
        this.keyboard = keyboard;
        this.callback = callback;
    }

    @Override
    public void run() {
        InputMethodManager inputMgr = (InputMethodManager) keyboard.cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = keyboard.cordova.getActivity().getCurrentFocus();
        // Hiding needs a window token, and that token comes from the focused view.
        if(currentFocus == null) {
            callback.error("No current focus");
            return;
        }

        final View finalCurrentFocus = currentFocus;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The hide request is posted to the main thread, so run() itself can be called from any
        // thread.
        Runnable hider = (Runnable) () -> inputMgr.hideSoftInputFromWindow(finalCurrentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mainHandler.post(hider);
        callback.success();
    }
}
