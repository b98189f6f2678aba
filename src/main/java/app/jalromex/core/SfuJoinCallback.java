/*
 * Bridges the video-room join reply to a future. A success reply logs the message and completes
 * the future with null. An error logs the text and fails the future with an Exception carrying it.
 */
package app.jalromex.core;

public final class SfuJoinCallback implements StringCallback {

    public final MainThreadSafeFuture<Void> future;

    public SfuJoinCallback(MainThreadSafeFuture<Void> future) {
        this.future = future;
    }

    @Override
    public void onResponse(String message) {
        EventLogger.log("joinVideoRoom success result: ", message, "SfuCaller");
        future.complete(null);
    }

    @Override()
    public void onError(String error) {
        LogHelper.logError("joinVideoRoom error: ", error, "SfuCaller");
        FutureErrors.failFuture(error, future);
    }
}
