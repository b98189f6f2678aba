/*
 * Reads configuration values from JSON response bodies and collects the call-related set.
 * getCallRelatedConfigurations walks the fixed type/key list from defaultConfigurations, fetches
 * each type's JSON through CompanyConfigApi, and wraps each present value in a ValueConfiguration.
 * findConfigurationMatch and addIfMatched then pick entries out of such lists by type and key. On
 * a parse failure the single-value getters fall back to null, the given default or FALSE.
 */
package app.jalromex.core;

import android.content.Context;

import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * used to organize all used configurations
 */
public abstract class ConfigurationUtil
{
    /**
     * The entry is added only when both its type and its key pass AudioDeviceMapper.matches
     * against typedKey; otherwise the list is left unchanged.
     */
    public static void addIfMatched(final ValueConfiguration valueConfiguration, final List list, final TypedKey typedKey)
    {
        if(AudioDeviceMapper.matches(valueConfiguration.configuration.type, typedKey.type) &&
                AudioDeviceMapper.matches(valueConfiguration.configuration.key, typedKey.key))
        {
            list.add(valueConfiguration);
        }
    }

    /**
     * Extract string config value
     * @param response configuration response
     * @return string config
     */
    public static String getStringConfiguration(final ApiResponse response)
    {
        // Stays null when the body can't be parsed or lacks the key, because getString throws
        // JSONException for a missing key.
        String configValue = null;
        try
        {
            JSONObject jsonObject = new JSONObject(response.responseBody);
            configValue = jsonObject.getString(ConfigurationKey.nameOf(1));
        }
        catch(JSONException e)
        {
            LogService.error("ConfigurationUtil", "getStringConfiguration", e);
        }
        return configValue;
    }

    public static int optIntegerConfiguration(final ApiResponse response, final int key, final int defaultValue)
    {
        int result = defaultValue;
        try
        {
            JSONObject jsonObject = new JSONObject(response.responseBody);
            // optInt returns defaultValue when the key is missing or its value can't be read as a
            // number, so "abc" yields defaultValue, as does a body that fails to parse.
            result = jsonObject.optInt(ConfigurationKey.nameOf(key), defaultValue);
        }
        catch(JSONException e)
        {
            LogService.error("ConfigurationUtil", "optIntegerConfiguration", e);
        }
        return result;
    }

    /**
     * Extracts a boolean configuration value; "T" means true.
     */
    public static Boolean getBooleanConfiguration(final ApiResponse response, final int key)
    {
        Boolean result = Boolean.FALSE;
        try
        {
            JSONObject jsonObject = new JSONObject(response.responseBody);
            // A missing key or a JSON null keeps the FALSE default.
            if(!jsonObject.isNull(ConfigurationKey.nameOf(key)))
            {
                // The compare is exact and case-sensitive, so "t", "true" or "TRUE" all give
                // false.
                result = "T".equals(jsonObject.optString(ConfigurationKey.nameOf(key)));
            }
        }
        catch(JSONException e)
        {
            LogService.error("ConfigurationUtil", "getBooleanConfiguration", e);
        }
        return result;
    }

    /**
     * The order here drives the fetch count in getCallRelatedConfigurations: the types appear as
     * 5, 6, 7, 8, 3, so it makes five fetches.
     */
    public static ArrayList defaultConfigurations()
    {
        final ArrayList<TypedKey> result = new ArrayList<>();
        // Eight type/key pairs, grouped by type.
        result.add(new TypedKey(5, 5));
        result.add(new TypedKey(6, 6));
        result.add(new TypedKey(6, 7));
        result.add(new TypedKey(7, 8));
        result.add(new TypedKey(8, 8));
        result.add(new TypedKey(3, 9));
        result.add(new TypedKey(3, 10));
        result.add(new TypedKey(3, 11));
        return result;
    }

    /**
     * extracts all call related configurations: the value of each default pair's key in the
     * company's configurations of its type (one JSON object keyed by key name per type)
     */
    public static ArrayList getCallRelatedConfigurations(final Context context, final Long companyId)
    {
        // Any JSONException, whether from a fetched body or a single value, discards everything
        // gathered so far and returns null rather than a partial list.
        ArrayList result = null;
        try
        {
            ArrayList defaultKeys = defaultConfigurations();
            // A key missing from its type's answer is skipped.
            result = new ArrayList();
            JSONObject jsonObject = null;
            int fetchedType = 0;
            for(Object defaultKey : defaultKeys)
            {
                TypedKey typedKey = (TypedKey)defaultKey;
                // The pairs come grouped by type, so each type is fetched once.
                if(typedKey.type != fetchedType)
                {
                    // The fetch runs synchronously. A body that doesn't parse throws JSONException
                    // and ends the whole walk through the catch below.
                    jsonObject = new JSONObject(CompanyConfigApi.fetchConfigurations(context, typedKey.type, companyId).responseBody);
                    fetchedType = typedKey.type;
                }
                if(!jsonObject.isNull(ConfigurationKey.nameOf(typedKey.key)))
                {
                    ValueConfiguration valueConfiguration = new ValueConfiguration();
                    // getString turns numbers and booleans into their text form, so every value is
                    // stored as a string.
                    valueConfiguration.value = jsonObject.getString(ConfigurationKey.nameOf(typedKey.key));
                    valueConfiguration.configuration = typedKey;
                    result.add(valueConfiguration);
                }
            }
        }
        catch(JSONException e)
        {
            LogService.error("ConfigurationUtil", "getCallRelatedConfigurations", e);
            result = null;
        }
        return result;
    }

    public static ValueConfiguration findConfigurationMatch(final List configurations,
                                                            final int type,
                                                            final int key)
    {
        // Null or empty input returns null; otherwise the first entry in list order whose key and
        // type both match is returned.
        if(configurations != null && !configurations.isEmpty())
        {
            for(final Object configuration : configurations)
            {
                ValueConfiguration valueConfiguration = (ValueConfiguration)configuration;
                if(AudioDeviceMapper.matches(valueConfiguration.configuration.key, key) &&
                        AudioDeviceMapper.matches(valueConfiguration.configuration.type, type))
                {
                    return valueConfiguration;
                }
            }
        }
        return null;
    }
}
