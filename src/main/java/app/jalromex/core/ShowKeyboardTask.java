/*
 * Posts a soft-keyboard request to the main looper and reports success without waiting for it to
 * run. toggleSoftInput flips the keyboard, so a keyboard that is already showing may be hidden
 * instead. No focused view is required, unlike the hide task.
 */
package app.jalromex.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import ast.io.io.ionic.keyboard.IonicKeyboard;
import org.apache.cordova.CallbackContext;

public final class ShowKeyboardTask implements Runnable {

    public final IonicKeyboard keyboard;

    public final CallbackContext callback;

    public ShowKeyboardTask(IonicKeyboard keyboard, CallbackContext callback) {
        this.keyboard = keyboard;
        this.callback = callback;
    }

    @Override
    public void run() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable showActivity = (Runnable) () -> {
            InputMethodManager imm = (InputMethodManager) keyboard.cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
        };
        mainHandler.post(showActivity);

        callback.success();
    }
}
