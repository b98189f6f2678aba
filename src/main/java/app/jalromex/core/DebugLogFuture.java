/*
 * Logs a debug message and returns a new, uncompleted future for the caller to complete.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

public abstract class DebugLogFuture {

    public static <T> MainThreadSafeFuture<T> logDebug(final String logTag, final String message) {

        LogService.debug(logTag, message);
        return new MainThreadSafeFuture<>();
    }
}
