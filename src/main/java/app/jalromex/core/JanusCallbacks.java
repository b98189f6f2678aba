package app.jalromex.core;

/**
 * Lifecycle of a JanusGateway session: created, failed, destroyed.
 */
public interface JanusCallbacks {
    void onSuccess();

    void onDestroy();

    void onCallbackError(String error);
}
