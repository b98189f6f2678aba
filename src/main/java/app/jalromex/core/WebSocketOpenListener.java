package app.jalromex.core;

import java.util.concurrent.CompletableFuture;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Listens to web socket open event.
 */
public final class WebSocketOpenListener extends WebSocketListener
{
    /**
     * Completed with whether the socket could be opened.
     */
    public final CompletableFuture result;

    /**
     * Creates a new instance of listener.
     */
    public WebSocketOpenListener(final CompletableFuture result)
    {
        this.result = result;
    }

    @Override
    public void onFailure(final WebSocket webSocket, final Throwable t, final Response response)
    {
        super.onFailure(webSocket, t, response);
        // The socket serves only as a reachability check, so it is closed in both outcomes.
        webSocket.cancel();
        // complete has effect only once, so if both callbacks fire, the first result stays.
        result.complete(Boolean.FALSE);
    }

    @Override
    public void onOpen(final WebSocket webSocket, final Response response)
    {
        super.onOpen(webSocket, response);
        webSocket.cancel();
        result.complete(Boolean.TRUE);
    }
}
