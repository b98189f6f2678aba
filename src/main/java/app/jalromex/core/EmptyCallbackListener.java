package app.jalromex.core;

/**
 * {@link StringCallback} whose methods do nothing.
 */
public final class EmptyCallbackListener implements StringCallback {

    /**
     * Both callbacks ignore their argument, so null is accepted.
     */
    @Override
    public final void onResponse(String message) {
    }

    @Override
    public final void onError(String error) {
    }
}
