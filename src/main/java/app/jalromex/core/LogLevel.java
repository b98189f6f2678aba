/*
 * Severity levels whose numeric codes rise from 1 for CRITICAL to 6 for TRACE, so the most severe
 * level has the lowest code.
 */
package app.jalromex.core;

public enum LogLevel {
    CRITICAL(1),
    ERROR(2),
    WARN(3),
    INFO(4),
    DEBUG(5),
    TRACE(6);

    public final Integer code;
    LogLevel(Integer code) {
        this.code = code;
    }

}
