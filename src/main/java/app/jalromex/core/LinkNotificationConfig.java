/*
 * Parses a link-notification settings response into an activation flag and a list of label texts,
 * one per detail configuration.
 */
package app.jalromex.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LinkNotificationConfig {
    public final Boolean activated;
    public final ArrayList details;

    public LinkNotificationConfig(Boolean activated, ArrayList details) {
        this.activated = activated;
        this.details = details;
    }

    /**
     * Throws JSONException when the body is not a JSON object or when a detail entry is not an
     * object. activated defaults to false when the key is missing.
     */
    public static LinkNotificationConfig parse(String responseBody) throws JSONException {
        JSONObject jsonResponse = new JSONObject(responseBody);
        Boolean activated = jsonResponse.optBoolean("activated", false);
        String url = jsonResponse.optString("url");
        ArrayList details = new ArrayList();
        JSONArray linkNotificationDetails = jsonResponse.optJSONArray("linkNotificationDetailConfigurations");
        // A missing array leaves details empty. Each entry adds a TextHolder with its labelText,
        // which is an empty string when the key is absent.
        if (linkNotificationDetails != null) {
            for (int i = 0; i < linkNotificationDetails.length(); i++) {
                String detailConf = linkNotificationDetails.getJSONObject(i).toString();
                JSONObject detailConfObject = new JSONObject(detailConf);
                Long detailConfigId = detailConfObject.optLong("id");
                Long linkConfId = detailConfObject.optLong("linkNotificationConfId");
                String language = detailConfObject.optString("languageValue");
                String language1 = detailConfObject.optString("language");
                String labelText = detailConfObject.optString("labelText");
                details.add(new TextHolder(labelText));
            }
        }
        return new LinkNotificationConfig(activated, details);
    }
}
