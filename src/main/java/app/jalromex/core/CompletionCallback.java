/*
 * Callback with no arguments, invoked when an operation finishes.
 */
package app.jalromex.core;

public interface CompletionCallback {

    void onComplete();
}
