package io.jalromex;

/**
 * A callback that receives any number of results; callers read them by position.
 */
public interface CallbackListener {
    void onResponse(Object... args);
}
