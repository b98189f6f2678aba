/*
 * Caches two token strings in static fields and mirrors them in a private SharedPreferences file
 * named after the package with a _jalromex_pref suffix, under the keys auth_token and
 * c2c_auth_token. Getters return the in-memory value when set and otherwise load it from
 * preferences, so a Context is only needed for the first read after start-up or after a clear. The
 * module-based methods choose a slot by calling AudioDeviceMapper.matches with 2 and 6. They take
 * the module from SessionConfig.useModule or from an argument, and reject a module of 0.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the authentication tokens in memory and in the shared preferences.
 * Modules 2 and 6 use the C2C token, every other module uses the regular auth token.
 */
public abstract class TokenStorage {
    /**
     * Cached regular token, shared by every module that is not routed to the C2C slot.
     */
    public static String authToken;
    public static String c2cAuthToken;

    public static String getC2cAuthToken(Context context){
        // A null cache re-reads preferences on each call while nothing is stored.
        if (c2cAuthToken != null) {
            return c2cAuthToken;
        }
        // With a null Context the cached value, still null here, is returned without touching
        // preferences.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
            c2cAuthToken = prefs.getString("c2c_auth_token", null);
        }
        return c2cAuthToken;
    }
    public static void clearC2cAuthToken(Context context){
        // Memory is cleared even when context is null; the stored key then survives, and a later
        // read with a Context reloads it.
        c2cAuthToken = null;
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("c2c_auth_token");
        // apply writes to disk asynchronously; readers in this process already see null through
        // the static field.
        editor.apply();
    }


    public static void clearAuthToken(Context context) {
        TokenStorage.authToken = null;
        if(context == null){
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("auth_token");
        editor.apply();
    }

    /**
     * Retrieves the stored token for the configured use module
     * @return token value as string
     */
    public static String getAuthToken(Context context) {
        // A module of 0 is treated as unset and fails fast instead of picking a slot.
        if (SessionConfig.useModule == 0) {
            throw new IllegalArgumentException("Jalromex Use Module parameter is empty. Please provide Usage Module.");
        }
        // Modules 2 and 6 read the C2C token. All others read the
        // regular token.
        if(AudioDeviceMapper.matches(2, SessionConfig.useModule) || AudioDeviceMapper.matches(6, SessionConfig.useModule)) {
            return getC2cAuthToken(context);
        }
        // Example: with useModule 3 and neither module check matching, the first call with a
        // Context loads auth_token and later calls return the cached copy.
        if (authToken != null) {
            return authToken;
        }
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
            authToken = prefs.getString("auth_token", null);
        }
        return authToken;
    }

    /**
     * Stores the token for the given use module
     */
    public static void setAuthToken(Context context, String natsUUID, int module) {
        // Routing uses the module argument, not SessionConfig.useModule, so this can store a token for
        // a module other than the configured one.
        if(module == 0){
            throw new IllegalArgumentException("Jalromex Use Module parameter is empty. Please provide Usage Module.");
        }
        if (AudioDeviceMapper.matches(2, module) || AudioDeviceMapper.matches(6, module)) {
            c2cAuthToken = natsUUID;
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // putString with a null value removes the key, so passing a null token also clears
                // the stored copy.
                editor.putString("c2c_auth_token", c2cAuthToken);
                editor.apply();
            }
        } else {
            authToken = natsUUID;
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("auth_token", authToken);
                editor.apply();
            }
        }
    }

    /**
     * Retrieves the stored token for the given use module
     * @return token value as string
     */
    public static String getAuthToken(Context context, int useModule) {
        // Same lookup as the single-argument getter, but routed by the given module, so it can
        // read either slot regardless of SessionConfig.useModule.
        if (useModule == 0) {
            throw new IllegalArgumentException("Jalromex Use Module parameter is empty. Please provide Usage Module.");
        }
        if (AudioDeviceMapper.matches(2, useModule) || AudioDeviceMapper.matches(6, useModule)) {
            return getC2cAuthToken(context);
        }
        if (authToken != null) {
            return authToken;
        }
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
            authToken = prefs.getString("auth_token", null);
        }
        return authToken;
    }

    /**
     * Clears the stored token for the configured use module
     */
    public static void clearStoredAuthToken(Context context) {
        if (SessionConfig.useModule == 0) {

            throw new IllegalArgumentException("Jalromex Use Module parameter is empty. Please provide Usage Module.");
        }
        // Clears only the slot for the configured module; the other token stays in memory and in
        // preferences.
        if (AudioDeviceMapper.matches(2, SessionConfig.useModule) || AudioDeviceMapper.matches(6, SessionConfig.useModule)) {
            clearC2cAuthToken(context);
        } else {
            clearAuthToken(context);
        }
    }

    /**
     * Stores the token for the configured use module
     */
    public static void setAuthToken(Context context, String token) {
        if (SessionConfig.useModule == 0) {
            throw new IllegalArgumentException("Jalromex Use Module parameter is empty. Please provide Usage Module.");
        }
        // Same routing and persistence as the three-argument setter, with the module taken from
        // SessionConfig.useModule.
        if (AudioDeviceMapper.matches(2, SessionConfig.useModule) || AudioDeviceMapper.matches(6, SessionConfig.useModule)) {
            c2cAuthToken = token;
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("c2c_auth_token", c2cAuthToken);
                editor.apply();
            }
        } else {
            authToken = token;
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("auth_token", authToken);
                editor.apply();
            }
        }
    }

}
