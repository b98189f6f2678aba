package app.jalromex.core;

import android.net.Uri;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebSocket transport for Janus. Session and handle ids travel inside each JSON message, and
 * replies and events reach the gateway through handleMessage.
 */
public final class JanusWebsocketMessenger implements CallControl {
    public final ConnectionOptions config;
    public final String url;
    public final JanusGateway callbacks;
    public final OkHttpClient client = new OkHttpClient();
    public WebSocket webSocket;

    public JanusWebsocketMessenger(ConnectionOptions config, String url, JanusGateway callbacks) {
        LogService.debug("JanusWebsocketMessenger", "constructor");
        this.config = config;
        this.url = url;
        this.callbacks = callbacks;
    }

    /**
     * Opens the socket with the janus-protocol subprotocol; the gateway hears of it in
     * onConnected.
     */
    @Override
    public void connect() {
        LogService.debug("JanusWebsocketMessenger", "connect");
        String socketUrl = Uri.parse(url).buildUpon()
                .appendQueryParameter("serverName", config.serverName)
                .build()
                .toString();
        Request.Builder requestBuilder = new Request.Builder()
                .url(socketUrl)
                .addHeader("Sec-WebSocket-Protocol", "janus-protocol")
                .addHeader("appointmentId", String.valueOf(config.appointmentId));
        if (config.authToken != null) {
            requestBuilder.addHeader("Auth", config.authToken);
        }
        webSocket = client.newWebSocket(requestBuilder.build(), new JanusWebsocketListener(this));
    }

    @Override
    public void disconnect() {
        LogService.debug("JanusWebsocketMessenger", "disconnect");
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    @Override
    public void sendMessage(String message) {
        LogService.debug("JanusWebsocketMessenger", "sendMessage(message)");
        if (webSocket == null) {
            callbacks.onError(new Exception("Janus websocket is not open"));
            return;
        }
        webSocket.send(message);
    }

    @Override
    public void sendMessageToSession(String message, BigInteger sessionId) {
        sendMessageToHandle(message, sessionId, null);
    }

    /**
     * Adds session_id and, when given, handle_id to the message before it is sent.
     */
    @Override
    public void sendMessageToHandle(String message, BigInteger sessionId, BigInteger handleId) {
        LogService.debug("JanusWebsocketMessenger", "sendMessage(message, sessionId, handleId)");
        try {
            JSONObject json = new JSONObject(message);
            if (sessionId != null) {
                json.put("session_id", sessionId);
            }
            if (handleId != null) {
                json.put("handle_id", handleId);
            }
            sendMessage(json.toString());
        } catch (Exception e) {
            callbacks.onError(e);
        }
    }

    @Override
    public void onSessionEnd(BigInteger sessionId) {
    }

    /**
     * Events arrive on the socket itself, so there is nothing to poll.
     */
    @Override
    public void longPoll(BigInteger sessionId) {
    }

    @Override
    public int getTransportType() {
        return 1;
    }

    @Override
    public void timeout() {
    }

    /**
     * A text frame holds one JSON object or an array of them.
     */
    public void handleMessage(String message) {
        try {
            Object parsed = message.trim().startsWith("[") ? new JSONArray(message) : new JSONObject(message);
            if (parsed instanceof JSONArray) {
                JSONArray array = (JSONArray) parsed;
                for (int i = 0; i < array.length(); i++) {
                    callbacks.onJsonReceived(array.optJSONObject(i));
                }
            } else {
                callbacks.onJsonReceived((JSONObject) parsed);
            }
        } catch (Exception e) {
            LogService.error("JanusWebsocketMessenger", "handleMessage", e);
            callbacks.onError(e);
        }
    }
}
