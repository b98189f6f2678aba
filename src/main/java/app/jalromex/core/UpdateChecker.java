/*
 * Asks the update service whether this app and the SDK need, or should get, an update, and caches
 * the answers in static Boolean flags. Each check sends a one-element JSON array naming the
 * package, platform ANDROID and installed version to AppUpdateChecker.checkAppUpdates. It then
 * reads the returned array for the entry with the same application name. A flag left null means
 * not yet known; a failed response or any exception sets both flags of that check to false.
 */
package app.jalromex.core;

import io.jalromex.BuildConfigHelper;
import io.jalromex.presentation.view.activity.UpdateActivity;
import io.jalromex.util.log.LogService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateChecker  {
    public static UpdateChecker instance;
    /**
     * Each flag has three states: null means unknown, so the check runs again, while true or false
     * stays cached in static state.
     */
    public static Boolean appUpdateRecommended = null;
    public static Boolean appUpdateRequired = null;
    public static Boolean sdkUpdateRecommended = null;
    public static Boolean sdkUpdateRequired = null;

    public static void checkAppUpdate(UpdateActivity callbackActivity) {
        try {
            // Skips the request once both flags are known. If the service returned no matching
            // entry, both stay null and the next call asks again.
            if (appUpdateRequired != null && appUpdateRecommended != null) return;

            String applicationName = callbackActivity.getApplicationContext().getPackageName();
            JSONArray sourceJson = new JSONArray();
            JSONObject appInfo = new JSONObject();
            appInfo.put("application", applicationName);
            appInfo.put("platform", "ANDROID");
            appInfo.put("installedVersion", BuildConfigHelper.getApplicationVersionName(callbackActivity));

            sourceJson.put(appInfo);
            ApiResponse response = AppUpdateChecker.checkAppUpdates(callbackActivity, sourceJson);
            // An unsuccessful response is cached as no update needed, so it is not retried.
            if (!response.successful) {
                appUpdateRequired = false;
                appUpdateRecommended = false;
                return;
            }
            // collect the updates in the field
            JSONArray json = new JSONArray(response.responseBody);
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                String application = obj.getString("application");
                // Only the entry for this package counts; {"application": pkg, "updateRequired":
                // true, "updateRecommended": false} makes the update required. A missing boolean
                // throws into the catch block, which resets both flags to false.
                if (applicationName.equals(application)) {
                    appUpdateRequired = obj.getBoolean("updateRequired");
                    appUpdateRecommended = obj.getBoolean("updateRecommended");
                }
            }
        } catch (Exception e) {
            LogService.error("ASTUpdateManager", "checkUpdatesOfApplication",e);
            appUpdateRequired = false;
            appUpdateRecommended = false;
        }
    }

    /**
     * Same flow for the SDK under the fixed name, with the SDK's own version as installedVersion.
     */
    public static void checkSdkUpdate(UpdateActivity callbackActivity) {
        try {
            // Uses the same caching as checkAppUpdate, but with the SDK flags.
            if (sdkUpdateRequired != null && sdkUpdateRecommended != null) return;

            String applicationName = "io.jalromex";
            JSONArray sourceJson = new JSONArray();
            JSONObject appInfo = new JSONObject();
            appInfo.put("application", applicationName);
            appInfo.put("platform", "ANDROID");
            appInfo.put("installedVersion", BuildConfigHelper.SDK_VERSION_NAME);
            sourceJson.put(appInfo);
            ApiResponse response = AppUpdateChecker.checkAppUpdates(callbackActivity, sourceJson);
            if (!response.successful) {
                sdkUpdateRequired = false;
                sdkUpdateRecommended = false;
                return;
            }
            // collect the updates in the field
            JSONArray json = new JSONArray(response.responseBody);
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                // if some of the applications is SDK
                String application = obj.getString("application");
                if (("io.jalromex").equals(application)) {
                    sdkUpdateRequired = obj.getBoolean("updateRequired");
                    sdkUpdateRecommended = obj.getBoolean("updateRecommended");
                }
            }
        } catch (Exception e) {
            LogService.error("ASTUpdateManager", "checkUpdatesOfSdk", e);
            sdkUpdateRequired = false;
            sdkUpdateRecommended = false;
        }
    }

}
