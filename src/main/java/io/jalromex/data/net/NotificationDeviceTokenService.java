/*
 * Registers this device's push notification token with a server, keeping one last-sent token per
 * base URL. It reads the previously stored token from app-private preferences and posts the old
 * and new tokens, the platform and the package name as JSON with the user's bearer token. It then
 * hands the new token to CallPrefs, so an unchanged token causes no request on later calls.
 */
package io.jalromex.data.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.jalromex.core.CallPrefs;
import app.jalromex.core.HttpMethod;
import app.jalromex.core.HttpRequest;
import app.jalromex.core.StringUtils;

import io.jalromex.util.log.LogService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Methods for notification related operations
 *
 */
public class NotificationDeviceTokenService {

    private static final String TAG = "NotifDeviceTokenService";

    public static void createNotificationDeviceToken(Context context, String userToken, String baseUrl, String regularNotificationToken) throws Exception {
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
            // The key ends with baseUrl, so each server keeps its own last token. The value is
            // null on first registration, and Android's JSONObject.put then drops the
            // oldRegularNotificationToken field instead of sending it.
            String oldRegularNotificationToken = prefs.getString("notification_token" + baseUrl, null);

            LogService.debug(TAG, "createNotificationDeviceToken regularNotificationToken: " + regularNotificationToken
                            + ", oldRegularNotificationToken: " + oldRegularNotificationToken);

            // Nothing is sent when the new token is null or empty, or equals the stored one. For
            // example, stored "abc" and new "abc" means no request.
            if (!StringUtils.isNullOrEmpty(regularNotificationToken) &&
                    !regularNotificationToken.equals(oldRegularNotificationToken)) {
                JSONObject notificationDeviceToken = new JSONObject();
                notificationDeviceToken.put("regularNotificationToken", regularNotificationToken);
                notificationDeviceToken.put("oldRegularNotificationToken", oldRegularNotificationToken);
                notificationDeviceToken.put("devicePlatform", "ANDROID");
                notificationDeviceToken.put("applicationBundleId", context.getApplicationContext().getPackageName());
                String url = baseUrl + "/rest/api/notificationDeviceTokenService";

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + userToken);

                HttpRequest httpRequest = new HttpRequest();
                httpRequest.execute(HttpMethod.POST, url, headers, notificationDeviceToken.toString());

                // Reached only if execute does not throw, so a failed post leaves the old value in
                // place and the next call tries again.
                CallPrefs.saveNotificationToken(context, baseUrl, regularNotificationToken);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Every failure, including JSON or preference errors, is logged and rethrown as a
            // plain Exception that keeps the original as its cause.
            throw new Exception("Request error for createNotificationDeviceToken: " + e.getMessage(), e);
        }
    }

}
