/*
 * Appends the array's string form to the caller's builder, so the caller's builder keeps that
 * text, then logs everything the builder holds at debug level under the given log point.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.Arrays;

public abstract class ArrayLogUtil {

    public static void logArray(Object[] array,
                                StringBuilder stringBuilder,
                                String logPoint) {
        stringBuilder.append(Arrays.toString(array));
        LogService.debug(logPoint, stringBuilder.toString());
    }
}
