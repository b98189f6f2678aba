/*
 * Stands for one plugin handle attached to a Janus gateway session and sends two kinds of request
 * on it: plugin messages and trickle ICE candidates. Both methods first require the gateway to be
 * connected and this handleId to still be in gateway.handles. If either check fails, they report
 * through gateway.callbacks.onCallbackError and send nothing. Both add the gateway's token and
 * apiSecret when these are non-empty, then pass the JSON text to
 * gateway.transport.sendMessageToHandle with the gateway's sessionId and this handleId.
 */
package app.jalromex.core;

import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public final class JanusPluginHandle {
    public final CallEventHandler pluginListener;
    /**
     * This id must still be a key in the gateway's handles map for a send to go ahead.
     */
    public final BigInteger handleId;
    public final JanusGateway gateway;
    public final PluginHandleToken handleToken = new PluginHandleToken();
    public boolean destroyed = false;

    public JanusPluginHandle(
            JanusGateway gateway,
            BigInteger handleId,
            CallEventHandler pluginListener) {
        LogService.debug("JanusPluginHandle", "constructor");
        this.gateway = gateway;
        this.handleId = handleId;
        this.pluginListener = pluginListener;
    }

    /**
     * Sends a message to a plugin.
     *
     * @param body JSON body
     */
    public final void sendMessage(
            JSONObject body,
            JSONObject jsep,
            StringCallback callback) {
        LogService.debug("JanusPluginHandle", "sendMessage");
        LogService.debug("JanusGateway", "sendMessage");
        if (!gateway.connected) {
            LogService.warning("JanusGateway", "sendMessage: Is the server down? (connected=false)");
            gateway.callbacks.onCallbackError("Janus is not connected");
        } else if (gateway.handles.get(handleId) != null) {
            try {
                JSONObject message = new JSONObject();
                message.put("janus", JanusMessageType.message);
                message.put("body", body);
                // Registering the transaction links the gateway's later reply to callback. The
                // failure paths in this method report only through onCallbackError and do not call
                // callback.
                message.put("transaction", gateway.registerTransaction(new JanusPluginMessageTransaction(callback)));
                if (!TextUtils.isEmpty(gateway.options.token)) {
                    message.put("token", gateway.options.token);
                }
                if (!TextUtils.isEmpty(gateway.options.apiSecret)) {
                    message.put("apisecret", gateway.options.apiSecret);
                }
                // jsep is optional. When it is null the key is left out of the message.
                if (jsep != null) {
                    message.put("jsep", jsep);
                }
                // Credentials are left out of the logged copy
                JSONObject loggedMessage = new JSONObject(message.toString());
                loggedMessage.remove("token");
                loggedMessage.remove("apisecret");
                LogService.debug("JanusGateway", "Sending message to plugin (handle=" + handleId + "), message: " + loggedMessage);
                gateway.transport.sendMessageToHandle(message.toString(), gateway.sessionId, handleId);
            } catch (Exception e) {
                LogService.error("JanusGateway", "sendMessage: " + e.getMessage(), e);
                gateway.callbacks.onCallbackError(e.getMessage());
            }
        } else {
            LogService.warning("JanusGateway", "sendMessage: Invalid handle");
            gateway.callbacks.onCallbackError("Invalid handle");
        }
    }

    /**
     * Sends a trickle candidate.
     *
     * @param candidate ICE candidate, or null when candidate gathering is completed
     */
    public final void sendTrickleCandidate(IceCandidate candidate) {
        LogService.debug("JanusGateway", "sendTrickleCandidate");
        if (!gateway.connected) {
            LogService.warning("JanusGateway", "sendTrickleCandidate: Is the server down? (connected=false)");
            gateway.callbacks.onCallbackError("Janus is not connected");
        } else if (gateway.handles.get(handleId) == null) {
            LogService.warning("JanusGateway", "sendTrickleCandidate: Invalid handle");
            gateway.callbacks.onCallbackError("Invalid handle");
        } else {
            try {
                JSONObject message = new JSONObject();
                JSONObject candidateJson = new JSONObject();
                message.put("janus", JanusMessageType.trickle);
                // Random 12-character transaction id
                Random random = new Random();
                StringBuilder transaction = new StringBuilder(12);
                for (int i = 0; i < 12; i++) {
                    // nextInt(62) gives an index from 0 to 61, so every character of the
                    // 62-character alphabet can be picked.
                    transaction.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            .charAt(random.nextInt(62)));
                }
                message.put("transaction", transaction.toString());
                // A null candidate sends {"completed": true}. Otherwise the candidate's SDP line,
                // sdpMid and sdpMLineIndex are sent.
                if (candidate == null) {
                    candidateJson.put("completed", true);
                } else {
                    candidateJson.put("candidate", candidate.sdp);
                    candidateJson.put("sdpMid", candidate.sdpMid);
                    candidateJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
                }
                message.put("candidate", candidateJson);
                if (!TextUtils.isEmpty(gateway.options.token)) {
                    message.put("token", gateway.options.token);
                }
                if (!TextUtils.isEmpty(gateway.options.apiSecret)) {
                    message.put("apisecret", gateway.options.apiSecret);
                }
                // Credentials are left out of the logged copy
                JSONObject loggedMessage = new JSONObject(message.toString());
                loggedMessage.remove("token");
                loggedMessage.remove("apisecret");
                LogService.debug("JanusGateway",
                        "Sending trickle candidate (handle=" + handleId + "), message: " + loggedMessage);
                gateway.transport.sendMessageToHandle(message.toString(), gateway.sessionId, handleId);
            } catch (JSONException e) {
                LogService.error("JanusGateway", "sendTrickleCandidate: " + e.getMessage(), e);
                gateway.callbacks.onCallbackError(e.getMessage());
            }
        }
    }
}
