/*
 * Relays OkHttp WebSocket events to a JanusWebsocketMessenger: text and binary frames go to
 * handleMessage as strings, while open, close and failure reach messenger.callbacks.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class JanusWebsocketListener extends WebSocketListener {
    public final JanusWebsocketMessenger messenger;

    public JanusWebsocketListener(JanusWebsocketMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        LogService.debug("JanusWebsocketMessenger", "webSocketListener onOpen: " + response.isSuccessful());
        // Only isSuccessful is read, so the handshake response is closed before onConnected runs.
        response.close();
        messenger.callbacks.onConnected();
    }

    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        EventLogger.log("webSocketListener onMessage text", text, "JanusWebsocketMessenger");
        messenger.handleMessage(text);
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString bytes) {
        LogService.debug("JanusWebsocketMessenger", "webSocketListener onMessage bytes");
        // Binary frames are decoded as UTF-8 and handled like text frames.
        messenger.handleMessage(bytes.utf8());
    }

    @Override
    public final void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the close here; callbacks.onClosed fires from onClosed.
        EventLogger.log("webSocketListener onClosing", reason, "JanusWebsocketMessenger");
        // 1000 is the normal-closure code, sent with no reason.
        webSocket.close(1000, null);
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        EventLogger.log("webSocketListener onClosed", reason, "JanusWebsocketMessenger");
        messenger.callbacks.onClose();
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        LogService.error("JanusWebsocketMessenger", "webSocketListener onFailure : ", t);

        // The body is read only for the log; a read failure is ignored so the response is still
        // closed and onError still fires.
        if (response != null) {
            try {
                LogService.error("JanusWebsocketMessenger", "webSocketListener onFailure response: " + response.body().string(), t);
            } catch (Exception ignore) {
            }
            response.close();
        }
        // The Throwable is wrapped so onError always receives an Exception.
        messenger.callbacks.onError(new Exception(t));
    }
}
