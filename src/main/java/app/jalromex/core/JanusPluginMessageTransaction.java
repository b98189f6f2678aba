/*
 * Handles the JSON reply to a plugin message and reports it through a single string callback. The
 * "janus" field picks the branch: success passes the plugin's data object as text, or null when
 * plugindata is absent; ack passes null. Any other value reports the error's code and reason, or
 * "Unknown error".
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public final class JanusPluginMessageTransaction implements JsonCallback {

    public final StringCallback callback;

    public JanusPluginMessageTransaction(StringCallback callback) {
        // A null callback is replaced by EmptyCallbackListener, so onJson can call it without null
        // checks.
        if (callback == null) {
            this.callback = new EmptyCallbackListener();
        } else {
            this.callback = callback;
        }
    }

    @Override
    public final void onJson(JSONObject json) {
        try {
            // The value is lowercased to match the lowercase constant names. A value with no
            // constant makes valueOf throw IllegalArgumentException, which the JSONException
            // handler below does not catch.
            JanusResponseType responseType = Enum.valueOf(JanusResponseType.class, json.getString("janus").toLowerCase());
            LogService.debug("JanusPluginSendMessageTransaction", "Janus: Message sent! " + json);

            if (responseType == JanusResponseType.success) {
                if (json.has("plugindata")) {
                    JSONObject pluginData = json.getJSONObject("plugindata");
                    JanusPlugin plugin = JanusPlugin.fromName(pluginData.getString("plugin"));
                    JSONObject data = pluginData.getJSONObject("data");
                    LogService.debug("JanusPluginSendMessageTransaction", "Janus: Synchronous transaction successful (" + plugin + ")");
                    LogService.debug("JanusPluginSendMessageTransaction", "Janus: " + data);
                    callback.onResponse(data.toString());
                } else {
                    LogService.warning("JanusPluginSendMessageTransaction", "Request succeeded, but missing plugindata...");
                    callback.onResponse(null);
                }
                
            } else if (responseType == JanusResponseType.ack) {
                callback.onResponse(null);

            } else if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                LogService.error("JanusPluginSendMessageTransaction", "Janus: Oops: " + error);
                // Code and reason are joined by one space; for example code 404 with reason "Not
                // found" gives "404 Not found".
                callback.onError(error.getString("code") + " " + error.getString("reason"));

            } else {
                callback.onError("Unknown error");
            }

        } catch (JSONException ex) {
            // A JSONException is only logged here, so the caller may receive neither onResponse
            // nor onError for this reply.
            LogService.error("JanusPluginSendMessageTransaction", "reportSuccess catch error: ", ex);
        }
    }
}
