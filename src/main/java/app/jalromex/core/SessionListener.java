package app.jalromex.core;

/**
 * Receives reconnect and disconnect events for a session.
 */
public interface SessionListener {
    void onReconnected(Long userId);

    void onDisconnected();

    boolean isActive();
}
