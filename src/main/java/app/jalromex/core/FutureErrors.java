/*
 * Fails the given future with a plain Exception carrying the message.
 */
package app.jalromex.core;

public abstract class FutureErrors {

    public static void failFuture(String errorMessage, MainThreadSafeFuture<?> future) {
        future.completeExceptionally(new Exception(errorMessage));
    }
}
