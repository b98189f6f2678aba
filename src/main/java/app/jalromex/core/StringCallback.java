/*
 * Callback for a request that yields either a response body string or an error message.
 */
package app.jalromex.core;

public interface StringCallback {
    void onResponse(String responseBody);
    void onError(String errorMessage);
}
