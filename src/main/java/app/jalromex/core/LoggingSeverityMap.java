/*
 * Fills a table indexed by Logging.Severity ordinal, in which LS_VERBOSE through LS_NONE get the
 * numbers 1 to 5 in that order.
 */
package app.jalromex.core;

import org.webrtc.Logging;

/**
 * Switch case indices for {@link Logging.Severity}.
 */
public abstract class LoggingSeverityMap {
    /**
     * The array is sized to the number of severity constants, so a constant not set below keeps 0.
     */
    public static final int[] $SwitchMap$org$webrtc$Logging$Severity = new int[Logging.Severity.values().length];

    static {
        // Each entry has its own try block, so a constant missing at run time leaves its slot at 0
        // instead of failing class initialisation.
        try {
            $SwitchMap$org$webrtc$Logging$Severity[Logging.Severity.LS_VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$webrtc$Logging$Severity[Logging.Severity.LS_INFO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$webrtc$Logging$Severity[Logging.Severity.LS_WARNING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$webrtc$Logging$Severity[Logging.Severity.LS_ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$org$webrtc$Logging$Severity[Logging.Severity.LS_NONE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
