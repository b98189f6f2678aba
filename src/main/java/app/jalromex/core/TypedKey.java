/*
 * Pairs a configuration type code with a key code. fromJson parses both from their string names.
 * It returns null when either key is missing or JSON null, or when parsing throws.
 */
package app.jalromex.core;

import org.json.JSONObject;

public final class TypedKey {
    public int type;
    public int key;
    public static TypedKey fromJson(JSONObject body) {
        try {
            if (body.isNull("type") || body.isNull("key")) {
                return null;
            }
            TypedKey typedKey = new TypedKey();
            body.optLong("id");
            typedKey.type = ConfigurationTypeParser.parse(body.optString("type"));
            typedKey.key = ConfigurationKey.idOf(body.optString("key"));
            return typedKey;
        } catch (Exception e) {
            return null;
        }
    }

    public TypedKey() {
    }

    public TypedKey(int type, int key) {
        this.type = type;
        this.key = key;
    }
}
