/*
 * Builds a ValueConfiguration from JSON holding a value string and a configuration object parsed
 * by TypedKey.fromJson. It returns null when either key is missing or JSON null, when
 * TypedKey.fromJson returns null, or when anything throws.
 */
package app.jalromex.core;

import org.json.JSONObject;

public final class ValueConfiguration {
    public String value;
    public TypedKey configuration;

    public static ValueConfiguration parse(JSONObject json) {
        try {
            if (json.isNull("value") || json.isNull("configuration")) {
                return null;
            }

            TypedKey type = TypedKey.fromJson(json.optJSONObject("configuration"));
            if (type == null) {
                return null;
            }
            ValueConfiguration config = new ValueConfiguration();
            json.optLong("id");
            config.value = json.optString("value");
            json.optLong("companyId");
            config.configuration = type;
            return config;
        } catch (Exception ignore) {

        }

        return null;
    }
}
