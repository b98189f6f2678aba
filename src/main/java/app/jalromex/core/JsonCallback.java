package app.jalromex.core;

import org.json.JSONObject;

/**
 * Receives one parsed JSON object per notification.
 */
public interface JsonCallback
{
    /**
     * Called when new JSON has been received
     *
     * @param json the received JSON data
     */
    void onJson(final JSONObject json);
}
