/*
 * Handles the gateway's reply to a session creation request. A "janus" value matching
 * JanusResponseType.success passes the whole reply to gateway.onSessionCreated. Any other value,
 * or a missing field raising JSONException, sends a reason to gateway.callbacks.onCallbackError.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Janus session callback
 */
public final class JanusSessionCallback implements JsonCallback {

    public final JanusGateway gateway;

    public JanusSessionCallback(JanusGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void onJson(JSONObject jsonObject) {
        try {
            // Check if creation was successful
            boolean isSuccess = JanusResponseType.valueOf(jsonObject.getString("janus").toLowerCase()) == JanusResponseType.success;
            if (isSuccess) {
                gateway.onSessionCreated(jsonObject);
            } else {
                // Forward failure in session creation
                String reason = jsonObject.getJSONObject("error").getString("reason");
                LogService.debug("JanusGateway", "onSessionCreationError");
                gateway.callbacks.onCallbackError(reason);
            }
        } catch (JSONException e) {
            // Forward failure in session creation
            String message = e.getMessage();
            LogService.debug("JanusGateway", "onSessionCreationError");
            // On a JSONException the exception's message is reported as the reason.
            gateway.callbacks.onCallbackError(message);
        }
    }
}
