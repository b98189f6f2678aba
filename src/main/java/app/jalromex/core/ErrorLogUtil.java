/*
 * Logs a prefixed API response string as an error under a title.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

public abstract class ErrorLogUtil {
    public static void logError(String prefix, ApiResponse response, String title) {
        LogService.error(title, prefix + response);
    }
}
