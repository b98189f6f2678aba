/*
 * Handles the gateway's JSON reply to a plugin attach. A success reply goes to handlePluginAttach
 * with the stored event handler. Any other reply, or a JSONException while reading it, is passed
 * as an error reason to the gateway's callbacks.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public final class JanusAttachCallback implements JsonCallback {
    public final JanusGateway gateway;
    public final CallEventHandler callbacks;

    public JanusAttachCallback(JanusGateway gateway, JanusPlugin plugin, CallEventHandler callbacks) {
        this.gateway = gateway;
        this.callbacks = callbacks;
    }

    @Override
    public void onJson(JSONObject json) {
        try {
            // The 'janus' value is lowercased before lookup, so 'SUCCESS' and 'success' both
            // select the success constant.
            JanusResponseType responseType = Enum.valueOf(JanusResponseType.class, json.getString("janus").toLowerCase());
            if (responseType != JanusResponseType.success) {
                JSONObject err = json.getJSONObject("error");
                String reason = err.getString("reason");
                LogService.debug("JanusGateway", "onAttachPluginError");
                gateway.callbacks.onCallbackError(reason);
            } else {
                gateway.handlePluginAttach(json, callbacks);
            }
        }
        catch (JSONException e) {
            String message = e.getMessage();
            LogService.debug("JanusGateway", "onAttachPluginError");
            gateway.callbacks.onCallbackError(message);
        }
    }
}
