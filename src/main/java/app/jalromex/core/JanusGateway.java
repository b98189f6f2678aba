package app.jalromex.core;

import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Janus session: the transport chosen by the server URL (wss: WebSocket, https: REST), the
 * session create, keep-alive or long poll, plugin attach, transactions and the routing of
 * replies and events to the plugin handles.
 */
public final class JanusGateway {
    private static final String TAG = "JanusGateway";
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public final ConnectionOptions options;
    public final JanusCallbacks callbacks;
    public final CallControl transport;
    public final Map<BigInteger, JanusPluginHandle> handles = new ConcurrentHashMap<>();
    public final Map<String, JsonCallback> transactions = new ConcurrentHashMap<>();
    public final SecureRandom random = new SecureRandom();

    public volatile boolean connected = false;
    public volatile boolean closed = false;
    public volatile BigInteger sessionId;
    public Timer keepAliveTimer;
    public Thread longPollThread;

    public JanusGateway(ConnectionOptions options, JanusCallbacks callbacks) {
        LogService.debug(TAG, "constructor server: " + options.server);
        this.options = options;
        this.callbacks = callbacks;
        if (options.server != null && options.server.startsWith("ws")) {
            this.transport = new JanusWebsocketMessenger(options, options.server, this);
        } else {
            this.transport = new JanusRestMessenger(options, options.server, this);
        }
    }

    /**
     * Keeps the callback until a reply with the returned transaction id arrives.
     */
    public String registerTransaction(JsonCallback callback) {
        String transaction;
        do {
            StringBuilder builder = new StringBuilder(12);
            for (int i = 0; i < 12; i++) {
                builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            transaction = builder.toString();
        } while (transactions.containsKey(transaction));
        transactions.put(transaction, callback);
        return transaction;
    }

    private JSONObject newRequest(JanusMessageType type, String transaction) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("janus", type.name());
        request.put("transaction", transaction);
        if (!TextUtils.isEmpty(options.token)) {
            request.put("token", options.token);
        }
        if (!TextUtils.isEmpty(options.apiSecret)) {
            request.put("apisecret", options.apiSecret);
        }
        return request;
    }

    // Transport listener

    /**
     * The transport is up: the session is created.
     */
    public void onConnected() {
        LogService.debug(TAG, "onConnected");
        connected = true;
        try {
            JSONObject request = newRequest(JanusMessageType.create, registerTransaction(new JanusSessionCallback(this)));
            transport.sendMessage(request.toString());
        } catch (JSONException e) {
            callbacks.onCallbackError(e.getMessage());
        }
    }

    public void onError(Exception e) {
        LogService.error(TAG, "onError", e);
        callbacks.onCallbackError(e.getMessage());
    }

    public void onClose() {
        LogService.debug(TAG, "onClose");
        connected = false;
        stopKeepAlive();
        if (!closed) {
            callbacks.onCallbackError("Lost connection to the gateway");
        }
    }

    /**
     * Stores the session id, starts the keep-alive (and for REST the long poll), then tells the
     * callbacks.
     */
    public void onSessionCreated(JSONObject json) {
        try {
            sessionId = new BigInteger(json.getJSONObject("data").get("id").toString());
        } catch (Exception e) {
            callbacks.onCallbackError(e.getMessage());
            return;
        }
        LogService.debug(TAG, "onSessionCreated sessionId: " + sessionId);
        startKeepAlive();
        if (transport instanceof JanusRestMessenger) {
            longPollThread = new Thread(() -> {
                while (connected && !closed && sessionId != null) {
                    transport.longPoll(sessionId);
                }
            }, "JanusLongPoll");
            longPollThread.start();
        }
        callbacks.onSuccess();
    }

    public void startKeepAlive() {
        stopKeepAlive();
        keepAliveTimer = new Timer("JanusKeepAlive", true);
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!connected || closed || sessionId == null) {
                    return;
                }
                try {
                    String transaction = registerTransaction(json -> { });
                    transport.sendMessageToSession(newRequest(JanusMessageType.keepalive, transaction).toString(), sessionId);
                } catch (Exception e) {
                    LogService.error(TAG, "keepAlive", e);
                }
            }
        }, options.keepAlivePeriod, options.keepAlivePeriod);
    }

    public void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * Attaches the video room plugin; the new handle reaches callbacks.onEvent.
     */
    public void attachPlugin(CallEventHandler pluginCallbacks) {
        LogService.debug(TAG, "attachPlugin");
        if (!connected || sessionId == null) {
            pluginCallbacks.onMessage("Janus is not connected");
            return;
        }
        try {
            JanusPlugin plugin = JanusPlugin.VIDEO_ROOM;
            JSONObject request = newRequest(JanusMessageType.attach,
                    registerTransaction(new JanusAttachCallback(this, plugin, pluginCallbacks)));
            request.put("plugin", plugin.packageName);
            if (!TextUtils.isEmpty(options.opaqueId)) {
                request.put("opaque_id", options.opaqueId);
            }
            transport.sendMessageToSession(request.toString(), sessionId);
        } catch (JSONException e) {
            pluginCallbacks.onMessage(e.getMessage());
        }
    }

    public void handlePluginAttach(JSONObject json, CallEventHandler pluginCallbacks) {
        try {
            BigInteger handleId = new BigInteger(json.getJSONObject("data").get("id").toString());
            JanusPluginHandle handle = new JanusPluginHandle(this, handleId, pluginCallbacks);
            handles.put(handleId, handle);
            pluginCallbacks.onEvent(handle);
        } catch (JSONException e) {
            pluginCallbacks.onMessage(e.getMessage());
        }
    }

    /**
     * Replies (ack, success, error) go to the callback of their transaction; events go to the
     * handle named by "sender".
     */
    public void onJsonReceived(JSONObject json) {
        if (json == null) {
            return;
        }
        JanusResponseType type;
        try {
            type = JanusResponseType.valueOf(json.optString("janus").toLowerCase());
        } catch (IllegalArgumentException e) {
            LogService.warning(TAG, "Unknown message type: " + json.optString("janus"));
            return;
        }
        String transaction = json.optString("transaction", null);
        JanusPluginHandle handle = null;
        if (json.has("sender")) {
            handle = handles.get(new BigInteger(json.opt("sender").toString()));
        }
        switch (type) {
            case keepalive:
                break;
            case ack:
            case success:
            case error: {
                JsonCallback callback = transaction == null ? null : transactions.remove(transaction);
                if (callback != null) {
                    callback.onJson(json);
                } else if (type == JanusResponseType.error) {
                    JSONObject error = json.optJSONObject("error");
                    callbacks.onCallbackError(error == null ? "Unknown error" : error.optString("reason"));
                }
                break;
            }
            case event: {
                // An asynchronous plugin reply can also carry the transaction of its request.
                if (transaction != null) {
                    transactions.remove(transaction);
                }
                if (handle == null) {
                    LogService.warning(TAG, "Event for an unknown handle: " + json.opt("sender"));
                    break;
                }
                JSONObject pluginData = json.optJSONObject("plugindata");
                JSONObject data = pluginData == null ? new JSONObject() : pluginData.optJSONObject("data");
                handle.pluginListener.onTakeOffHold(data == null ? new JSONObject() : data, json.optJSONObject("jsep"));
                break;
            }
            case webrtcup:
                if (handle != null) {
                    handle.pluginListener.onKick();
                }
                break;
            case media:
                if (handle != null) {
                    handle.pluginListener.onHangUp();
                }
                break;
            case slowlink:
                if (handle != null) {
                    handle.pluginListener.onReconnect();
                }
                break;
            case hangup:
                if (handle != null) {
                    handle.pluginListener.onReplaceSocket();
                }
                break;
            case detached:
                if (handle != null) {
                    handle.destroyed = true;
                    handles.remove(handle.handleId);
                    handle.pluginListener.onStart();
                }
                break;
            case timeout:
                LogService.warning(TAG, "Session timed out: " + sessionId);
                connected = false;
                stopKeepAlive();
                callbacks.onCallbackError("Session timed out");
                break;
            default:
                LogService.warning(TAG, "Unhandled message type: " + type);
        }
    }

    /**
     * Ends the session. A null flag takes its default: notifyDestroyed and
     * destroySessionOnServerSide true, cleanupHandles and unload false.
     */
    public void destroy(Boolean unload, Boolean notifyDestroyed, Boolean destroySessionOnServerSide, Boolean cleanupHandles) {
        LogService.debug(TAG, "destroy unload: " + unload);
        stopKeepAlive();
        boolean wasConnected = connected;
        closed = true;
        if (wasConnected && sessionId != null) {
            try {
                if (Boolean.TRUE.equals(cleanupHandles)) {
                    for (JanusPluginHandle handle : new ArrayList<>(handles.values())) {
                        transport.sendMessageToHandle(newRequest(JanusMessageType.detach, registerTransaction(json -> { })).toString(), sessionId, handle.handleId);
                        handle.destroyed = true;
                        handle.pluginListener.onReplaceSocket();
                    }
                }
                if (!Boolean.FALSE.equals(destroySessionOnServerSide)) {
                    transport.sendMessageToSession(newRequest(JanusMessageType.destroy, registerTransaction(json -> { })).toString(), sessionId);
                }
            } catch (Exception e) {
                LogService.error(TAG, "destroy", e);
            }
        }
        handles.clear();
        transactions.clear();
        connected = false;
        transport.onSessionEnd(sessionId);
        transport.disconnect();
        sessionId = null;
        if (!Boolean.FALSE.equals(notifyDestroyed)) {
            callbacks.onDestroy();
        }
    }
}
