package app.jalromex.core;

import android.util.Log;

/**
 * A custom thread to run HTTP Requests asynchronously.
 *
 * This http thread is used to run the HttpRequest operation.
 *
 */
public final class RequestThread extends Thread {

    public final HttpRequest requestWrapper;

    /**
     * Constructor
     *
     * @param requestWrapper the HttpRequest wrapper
     */
    public RequestThread(HttpRequest requestWrapper) {
        super();
        this.requestWrapper = requestWrapper;
    }

    @Override
    public final void run() {
        // Exceptions from the request are logged and swallowed, so the thread ends without an
        // uncaught exception.
        try {
            this.requestWrapper.future.run();
        } catch (Exception ex){
            Log.e("RequestWrapper", ex.getMessage(), ex);
        }
    }
}
