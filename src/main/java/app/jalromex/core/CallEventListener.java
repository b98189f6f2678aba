package app.jalromex.core;

/**
 * Listener whose callbacks all default to doing nothing.
 */
public interface CallEventListener {

    /**
     * Implementers override only what they need.
     */
    default void onEvent(String event) {

    }

    default void onReady() {

    }

    default void onClosed() {

    }

    default void onFailed() {

    }
}
