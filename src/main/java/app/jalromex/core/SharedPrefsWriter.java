/*
 * Writes the client id and a link notification message into one app-private preferences file,
 * using apply so each write returns before it reaches disk.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Both writers share one preferences file, named after the package plus "_jalromex_pref". Mode 0
 * is MODE_PRIVATE.
 */
public abstract class SharedPrefsWriter {
    public static void saveClientId(Context context, UUID clientId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName()+"_jalromex_pref", 0).edit();
        // Stored as text, so a reader needs UUID.fromString; a null clientId throws here.
        editor.putString("x_client_id", clientId.toString());
        editor.apply();
    }

    public static void saveLinkNotification(Context context, String message) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", 0).edit();
        editor.putString("link_notification", message);
        editor.apply();
    }
}
