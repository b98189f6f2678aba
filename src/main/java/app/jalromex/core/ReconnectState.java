package app.jalromex.core;

/**
 * Stages of a reconnection: in progress, given up, or restored.
 */
public enum ReconnectState {
    ATTEMPTING,
    FAILED,
    RECONNECTED
}
