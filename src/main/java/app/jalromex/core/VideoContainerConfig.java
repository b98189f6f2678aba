/*
 * Reads a nested JSON object into a container size and a camera id. Every other listed key is only
 * read for presence and type, and its value is dropped.
 */
package app.jalromex.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View configuration parsed from JSON.
 */
public final class VideoContainerConfig {
    public ContainerSize containerSize;
    public String cameraId;

    public static VideoContainerConfig fromJson(JSONObject json) throws JSONException {
        final VideoContainerConfig config = new VideoContainerConfig();

        // containerParams
        final JSONObject containerParams = json.getJSONObject("containerParams");
        final ContainerSize containerSize = new ContainerSize();
        final JSONArray position = containerParams.getJSONArray("position");
        // The position values are read and discarded; the reads only make parsing throw
        // JSONException when an entry is missing or not readable as an int.
        position.getInt(0);
        position.getInt(1);
        final JSONArray size = containerParams.getJSONArray("size");
        containerSize.width = size.getInt(0);
        containerSize.height = size.getInt(1);
        config.containerSize = containerSize;

        // devicePixelRatio is handled the same way: it is read only so that a missing or
        // non-numeric value throws.
        json.getDouble("devicePixelRatio");
        config.cameraId = json.getString("camera");

        // Optional local params
        if (json.has("local")) {
            // local is optional, but when present its position and size must each hold two
            // int-readable entries or parsing throws; nothing from it is kept.
            final JSONObject local = json.getJSONObject("local");
            final JSONArray localPosition = local.getJSONArray("position");
            localPosition.getInt(0);
            localPosition.getInt(1);

            final JSONArray localSize = local.getJSONArray("size");
            localSize.getInt(0);
            localSize.getInt(1);
        }

        return config;
    }
}
