/*
 * Logs an error under the given tag, with the text formed by appending the second argument
 * directly to the first, with no separator.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

public abstract class LogHelper {

    public static void logError(String message, String unknownErrorMessage, String fragment) {
        StringBuilder errorMessageBuilder = new StringBuilder(message);
        errorMessageBuilder.append(unknownErrorMessage);
        LogService.error(fragment, errorMessageBuilder.toString());
    }
}
