package app.jalromex.core;

/**
 * Reconnection states of the video call connection.
 */
public enum CallReconnectState {
    /**
     * ATTEMPTING is posted when the connection closes, FAILED when reconnection fails.
     */
    ATTEMPTING,
    FAILED,
    RECONNECTED
}
