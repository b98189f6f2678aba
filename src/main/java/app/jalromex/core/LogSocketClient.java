/*
 * Opens an OkHttp WebSocket to the shunt's rest/logSocket endpoint through one lazily created
 * shared instance. Its flags decide whether connect does anything. Socket events go to a
 * LogSocketListener that holds a reference back to this client.
 */
package app.jalromex.core;

import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONException;

public final class LogSocketClient {
    public final OkHttpClient client;
    public WebSocket socket;
    public final LogSocketListener socketListener;
    public String authToken;
    public static LogSocketClient instance;
    public boolean closed;
    public boolean connecting;
    public boolean stopped;

    public LogSocketClient() {
        this.client = new OkHttpClient();
        this.closed = false;
        this.connecting = false;
        this.stopped = false;
        this.socketListener = new LogSocketListener(this);
    }

    /**
     * Creates the shared instance on first use and returns that same one afterwards.
     */
    public static LogSocketClient getInstance() {
        if (instance == null) {
            instance = new LogSocketClient();
        }
        return instance;
    }

    /**
     * Does nothing while connecting, after closing, or with an empty URL or token. An https scheme
     * becomes wss, and otherwise http becomes ws. A slash is added if missing, so a base ending in
     * /api yields /api/rest/logSocket. connecting is set here and not cleared by this method.
     */
    public synchronized void connect(String authToken, String shuntUrl) {
        if (!this.connecting && !this.closed && !TextUtils.isEmpty(shuntUrl) && !TextUtils.isEmpty(authToken)) {
            this.connecting = true;
            this.authToken = authToken;
            Request.Builder requestBuilder = new Request.Builder();
            String childShuntUrl = shuntUrl.startsWith("https:") ? shuntUrl.replace("https:", "wss:") : shuntUrl.replace("http:", "ws:");
            if (!childShuntUrl.endsWith("/")) {
                childShuntUrl = childShuntUrl + "/";
            }
            requestBuilder = requestBuilder.url(childShuntUrl + "rest/logSocket");
            Map<String, String> headers = new HashMap<>();
            if (StringUtils.isNotBlank(this.authToken)) {
                headers.put("Auth-Token", this.authToken);
            }
            headers.put("destination", "/app/createLog");
            Headers.Builder headersBuilder = new Headers.Builder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                headersBuilder.add(header.getKey(), header.getValue());
            }
            Request request = requestBuilder.headers(headersBuilder.build()).build();
            this.socket = client.newWebSocket(request, this.socketListener);
        }
    }

    /**
     * Builds a record and sends it through LogService's REST path rather than the socket; a JSON
     * error is logged, not thrown.
     */
    public static void sendLogRecord(LogSocketClient socketClient, String message, LogLevel logLevel) {
        try {
            LogService.sendLogOverRest(LogService.createLogRecord(message, logLevel));
        } catch (JSONException e) {
            LogService.error("LogSocketClient", "Error while sending log over rest", e);
        }
    }
}
