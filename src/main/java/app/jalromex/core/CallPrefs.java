package app.jalromex.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every key lives in one private preferences file named package name + "_jalromex_pref". apply()
 * writes asynchronously.
 */
public abstract class CallPrefs {
    /**
     * Stores JSON under "incoming_call_data", e.g. {"queueId":5,"clientId":"abc","callId":false}.
     * A null token or queueCode drops that key. On JSONException nothing is written and the old
     * value stays.
     */
    public static void saveIncomingCall(Context context, String token, Integer queueCode) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = new JSONObject();

        try {
            json.put("queueId", queueCode);
            json.put("clientId", token);
            String callId = getCallId(context);
            // false, rather than an absent key, matches the default in getIncomingCallData. Call
            // saveCallId first for a real id to appear.
            json.put("callId", StringUtils.isNullOrEmpty(callId) ? false : callId);
            editor.putString("incoming_call_data", json.toString());
            editor.apply();
        } catch (JSONException e) {
        }
    }

    public static void clearIncomingCall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("incoming_call_data");
        editor.apply();
    }

    /**
     * The notification type itself is the key, and the value is always "link_notification".
     */
    public static void saveLinkNotification(Context context, String notificationType) {
        SharedPreferences linkNotification = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = linkNotification.edit();
        editor.putString(notificationType, "link_notification");
        editor.apply();
    }

    /**
     * Never returns null. With nothing saved it returns
     * {"queueId":0,"clientId":false,"callId":false}, so callers can always parse it.
     */
    public static String getIncomingCallData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        JSONObject defaultJson = new JSONObject();
        try {
            defaultJson.put("queueId", 0); // Default value for queueId
            defaultJson.put("clientId", false); // Default value for clientId
            defaultJson.put("callId", false);
        } catch (JSONException e) {
        }

        return prefs.getString("incoming_call_data", defaultJson.toString());
    }

    public static String getSessionId(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        // Absent gives null here, while getPref gives "".
        return pref.getString("session_id", null);
    }
    public static String getPref(Context context,String key) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public static void saveCallId(Context context, String callId) {
        context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE).edit().putString("call_id", callId).apply();
    }

    public static String getCallId(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE).getString("call_id", null);
    }

    public static void clearCallId(Context context) {
        context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE).edit().remove("call_id").apply();
    }

    public static void saveNotificationToken(Context context, String group, String token) {
        // No separator is inserted: group "main" yields key "notification_tokenmain".
        context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE).edit().putString("notification_token" + group, token).apply();
    }
}
