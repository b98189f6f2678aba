/*
 * Calls the listener's onResponse with the given data on the main thread after delay milliseconds,
 * using a new main-looper Handler.
 */
package app.jalromex.core;

import android.os.Handler;
import android.os.Looper;

import io.jalromex.CallbackListener;

public abstract class CallbackUtils {

    public static void postCallback(CallbackListener callback, long delay, Object... data) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onResponse(data), delay);
    }
}
