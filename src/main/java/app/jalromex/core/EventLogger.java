package app.jalromex.core;

import io.jalromex.util.log.LogService;

/**
 * The debug counterpart of LogHelper.logError: logs the prefix followed by the value under the
 * given tag.
 */
public abstract class EventLogger {

    public static void log(String prefix, String value, String tag) {
        LogService.debug(tag, prefix + value);
    }
}
