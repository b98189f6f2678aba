package app.jalromex.core;

/**
 * An empty implementation of {@link VideoRoomListener}.
 */
public final class NullSignalListener implements VideoRoomListener {
}
