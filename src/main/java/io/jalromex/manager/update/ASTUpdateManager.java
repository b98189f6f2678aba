/*
 * Asks a version-info service whether the host application, the SDK, or both need updating, and
 * caches the answers in static flags. It also shows localized dialogs that send the user to an
 * update URL. checkForRecommendedUpdates and checkForRequiredUpdates each run the shared check,
 * then read the flags for the targets the caller asked about. Once a check has succeeded, later
 * calls reuse the cached flags. The recommended dialog remembers a Later choice and skips itself
 * from then on, while the required dialog is offered on every call.
 */
package io.jalromex.manager.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.jalromex.core.AlertDialogUtil;
import app.jalromex.core.AppVersionInfoService;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.MessageDraft;

import io.jalromex.BuildConfigHelper;
import io.jalromex.CallbackListener;
import io.jalromex.R;
import io.jalromex.util.log.LogService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for application and sdk update management
 */
public class ASTUpdateManager {

    private static final String TAG = "ASTUpdateManager";

    /**
     * Lazily created by getInstance; the update state itself lives in the static fields below, so
     * it is shared no matter which instance is used.
     */
    private static ASTUpdateManager updateManager;

    /**
     * Set only after a response has been parsed without error; while false, every check call
     * contacts the service again.
     */
    private static boolean didCheckForUpdate = false;
    private static boolean isApplicationUpdateRecommended = false;
    private static boolean isApplicationUpdateRequired = false;
    private static boolean isJalromexSDKUpdateRequired = false;
    private static boolean isJalromexSDKUpdateRecommended = false;
    /**
     * Set when the user picks Later on the recommended dialog; nothing here clears it, so that
     * dialog stays suppressed for the rest of the process.
     */
    private static boolean didCancelRecommendedAlert = false;

    private static void checkForUpdates(Context context, boolean isCheckApplication, boolean isCheckSDK, String platformId, String name) {
        // The cached result ignores the flags of later calls: if the first successful check sent
        // only the application entry, the SDK flags stay false for every later SDK check.
        if (didCheckForUpdate) {
            return;
        }
        try {
            JSONArray appUpdateArray = new JSONArray();

            String applicationId = context.getApplicationContext().getPackageName();

            if (isCheckApplication) {
                String installedApplicationVersion = BuildConfigHelper.getApplicationVersionName(context);
                JSONObject applicationJson = new JSONObject();
                applicationJson.put("application", applicationId);
                applicationJson.put("platform", "ANDROID");
                applicationJson.put("installedVersion", installedApplicationVersion);

                appUpdateArray.put(applicationJson);
            }

            if (isCheckSDK) {
                String installedSDKVersion = BuildConfigHelper.SDK_VERSION_NAME;
                JSONObject sdkJson = new JSONObject();
                sdkJson.put("application", "io.jalromex");
                sdkJson.put("platform", "ANDROID");
                sdkJson.put("installedVersion", installedSDKVersion);

                appUpdateArray.put(sdkJson);
            }

            // The service returns a JSON array string; each element must carry application,
            // updateRequired and updateRecommended, or getString/getBoolean throws and the whole
            // check lands in the catch.
            String updates = AppVersionInfoService.checkAppUpdates(appUpdateArray, platformId, name);
            JSONArray updateArray = new JSONArray(updates);
            for (int i = 0, len = updateArray.length(); i < len; i++) {
                JSONObject update = updateArray.getJSONObject(i);
                if (applicationId.equals(update.getString("application"))) {
                    // Flags are OR-ed, so any matching element reporting true keeps the flag true;
                    // for example, elements with updateRequired false and then true leave it true.
                    // Elements for other applications are ignored.
                    isApplicationUpdateRequired = isApplicationUpdateRequired || update.getBoolean("updateRequired");
                    isApplicationUpdateRecommended = isApplicationUpdateRecommended || update.getBoolean("updateRecommended");
                } else if ("io.jalromex".equals(update.getString("application"))) {
                    isJalromexSDKUpdateRequired = isJalromexSDKUpdateRequired || update.getBoolean("updateRequired");
                    isJalromexSDKUpdateRecommended = isJalromexSDKUpdateRecommended || update.getBoolean("updateRecommended");
                }
            }
            didCheckForUpdate = true;
        } catch (Exception ex) {
            // Errors are only logged: didCheckForUpdate stays false so the next call retries, but
            // flags set by elements parsed before the failure remain set.
            LogService.error(TAG, ex.getMessage(), ex);
        }
    }

    public static ASTUpdateManager getInstance() {
        if (updateManager == null) {
            updateManager = new ASTUpdateManager();
        }
        return updateManager;
    }

    public boolean checkForRecommendedUpdates(Context context, boolean isCheckApplication, boolean isCheckSDK, String platformId, String name) {
        // With neither target requested there is nothing to check, so no request is made and false
        // is returned.
        if (!isCheckApplication && !isCheckSDK) {
            Log.w(TAG, "What will I check for");
            return false;
        }

        checkForUpdates(context, isCheckApplication, isCheckSDK, platformId, name);
        // Only requested targets count: checking the application alone returns false even if the
        // cached SDK flag is recommended.
        if ((isCheckApplication && isApplicationUpdateRecommended) || (isCheckSDK && isJalromexSDKUpdateRecommended)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean checkForRequiredUpdates(Context context, boolean isCheckApplication, boolean isCheckSDK, String platformId, String name) {
        if (!isCheckApplication && !isCheckSDK) {
            Log.w(TAG, "What will I check for");
            return false;
        }

        checkForUpdates(context, isCheckApplication, isCheckSDK, platformId, name);
        // Same target filtering as the recommended check, read from the required flags.
        if ((isCheckApplication && isApplicationUpdateRequired) || (isCheckSDK && isJalromexSDKUpdateRequired)) {
            return true;
        } else {
            return false;
        }
    }

    public void showUpdateRecommendedDialog(AppCompatActivity activity, String updateUrl, CallbackListener callback) {
        // Any dialog already showing is dismissed before this one, even when the early return
        // below shows nothing.
        AlertDialogUtil.dismissDialog();
        // After a Later choice the callback gets false straight away and no dialog is shown.
        if (didCancelRecommendedAlert) {
            LogService.debug(TAG, "User has already dismissed update recommended alert. Not showing update recommended alert again.");
            callback.onResponse(false);
            return;
        }
        // Dialog construction runs on the UI thread, so the callback fires later, after the user
        // taps a button.
        activity.runOnUiThread(() -> {
            MessageDraft messageDraft = new MessageDraft();
            messageDraft.title = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_update_recommended_title);
            messageDraft.firstName = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_update_recommended_text);
            messageDraft.visible = false;
            messageDraft.subtitle = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_update);
            messageDraft.caption = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_later);

            AlertDialogUtil.showTextDialog(messageDraft, activity, (dialog, which) -> {
                // Button index 1 opens updateUrl with an ACTION_VIEW intent and reports true; any
                // other index counts as Later, which also suppresses future recommended dialogs.
                if (which == 1) {
                    // Upgrade Now button
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    activity.startActivity(browserIntent);
                    AlertDialogUtil.dismissDialog();
                    callback.onResponse(true);
                } else {
                    // Later button
                    didCancelRecommendedAlert = true;
                    AlertDialogUtil.dismissDialog();
                    callback.onResponse(false);
                }
            });
            AlertDialogUtil.resizeButtons();
        });
    }

    public void showUpdateRequiredDialog(AppCompatActivity activity, String updateUrl, CallbackListener callback) {
        // Nothing suppresses this dialog, so a required update is offered on every call.
        AlertDialogUtil.dismissDialog();
        activity.runOnUiThread(() -> {
            MessageDraft messageDraft = new MessageDraft();
            messageDraft.title = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_update_required_title);
            messageDraft.firstName = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_update_required_text);
            messageDraft.visible = false;
            messageDraft.subtitle = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_update);
            messageDraft.caption = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_cancel);

            AlertDialogUtil.showTextDialog(messageDraft, activity, (dialog, which) -> {
                // Index 1 opens updateUrl and reports true, and index 2 reports false; for any
                // other index the handler neither dismisses the dialog nor calls the callback.
                if (which == 1) {
                    // Upgrade Now button
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    activity.startActivity(browserIntent);
                    dialog.dismiss();
                    callback.onResponse(true);
                } else if (which == 2) {
                    // Cancel button
                    dialog.dismiss();
                    callback.onResponse(false);
                }
            });
            AlertDialogUtil.resizeButtons();
        });
    }
}
