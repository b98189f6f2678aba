/*
 * Acts as a gate screen that checks for required or recommended updates before moving on. onCreate
 * either skips the check and launches the next screen, or starts checkUpdateStatus on a new
 * thread. That thread queries UpdateChecker, then shows a required-update dialog or a
 * recommended-update dialog, or launches the next screen. Dialogs are posted back to the UI thread
 * through onUpdateRequired and onUpdateRecommended.
 */
package io.jalromex.presentation.view.activity;

import android.os.Bundle;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.UpdateDialogHandler;
import app.jalromex.core.UpdateDialogListener;
import app.jalromex.core.UpdateChecker;
import app.jalromex.core.AudioDeviceMapper;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.ViewPanel;
import app.jalromex.core.AstDialog;
import app.jalromex.core.BaseActivity;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

public class UpdateActivity extends BaseActivity {

    private static final String TAG = "UpdateActivity";

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    public String storeUrl;

    /**
     * Shows the progress bar first, then runs the checks on a separate thread so onCreate returns
     * without waiting for them.
     */
    public final void startUpdateCheck() {
        showBarLayoutOnUiThread();

        new Thread(this::checkUpdateStatus).start();
    }

    /**
     * Each check call is followed at once by a read of the static flag it sets, and the instance
     * is recreated if it is null before every call. A required update wins over a recommended one:
     * for example, app required false with SDK required true gives the required dialog even if a
     * recommendation flag is also set.
     */
    public final void checkUpdateStatus() {
        if (UpdateChecker.instance == null) {
            UpdateChecker.instance = new UpdateChecker();
        }
        UpdateChecker.checkAppUpdate(this);
        final boolean isApplicationUpdateRequired = UpdateChecker.appUpdateRequired;
        if (UpdateChecker.instance == null) {
            UpdateChecker.instance = new UpdateChecker();
        }
        UpdateChecker.checkSdkUpdate(this);
        final boolean isJalromexSDKUpdateRequired = UpdateChecker.sdkUpdateRequired;
        if (UpdateChecker.instance == null) {
            UpdateChecker.instance = new UpdateChecker();
        }
        UpdateChecker.checkAppUpdate(this);
        final boolean isApplicationUpdateRecommended = UpdateChecker.appUpdateRecommended;
        if (UpdateChecker.instance == null) {
            UpdateChecker.instance = new UpdateChecker();
        }
        UpdateChecker.checkSdkUpdate(this);
        final boolean isJalromexSDKUpdateRecommended = UpdateChecker.sdkUpdateRecommended;

        if ((isApplicationUpdateRequired || isJalromexSDKUpdateRequired)) {
            LogService.debug(TAG, "Update is required; isApplicationUpdateRequired: "
                    + isApplicationUpdateRequired
                    + ", isJalromexSDKUpdateRequired: "
                    + isJalromexSDKUpdateRequired);
            onUpdateRequired();
        } else if (isApplicationUpdateRecommended || isJalromexSDKUpdateRecommended) {
            LogService.debug(TAG, "Update is recommended; isApplicationUpdateRecommended: "
                    + isApplicationUpdateRecommended
                    + ", isJalromexSDKUpdateRecommended: "
                    + isJalromexSDKUpdateRecommended);
            onUpdateRecommended();
        } else {
            LogService.debug(TAG, "No update is required.");
            // Same next-screen choice as in onCreate: QueueActivity when
            // AudioDeviceMapper.matches(6, SessionConfig.useModule) holds, PolicyInfoActivity
            // otherwise.
            if (AudioDeviceMapper.matches(6, SessionConfig.useModule)) {
                ActivityNavigator.launchActivity(this, QueueActivity.class);
            } else {
                ActivityNavigator.launchActivity(this, PolicyInfoActivity.class);
            }
        }
    }

    /**
     * Hides the progress bar and shows a two-button dialog whose clicks go to an
     * UpdateDialogHandler. It touches views, so it is reached through runOnUiThread in
     * onUpdateRecommended.
     */
    public final void showRecommendedUpdateDialog() {
        hideBarLayoutOnUiThread();

        UpdateDialogHandler updateDialogService = new UpdateDialogHandler(this);
        ViewPanel dialogBuilder = new ViewPanel(this);

        dialogBuilder.titleResId = R.string.jalromex_update_recommended_title;
        dialogBuilder.descriptionResId = R.string.jalromex_update_recommended_text;
        dialogBuilder.positiveButtonResId = R.string.jalromex_update;
        dialogBuilder.negativeButtonResId = R.string.jalromex_cancel;
        dialogBuilder.listener = updateDialogService;
        AstDialog dialog = new AstDialog(this, dialogBuilder);
        dialog.show();
    }

    /**
     * Builds the same kind of dialog with the required-update texts, but its clicks go to an
     * UpdateDialogListener instead.
     */
    public final void showRequiredUpdateDialog() {
        hideBarLayoutOnUiThread();

        UpdateDialogListener updateDialogService = new UpdateDialogListener(this);
        ViewPanel dialogBuilder = new ViewPanel(this);

        dialogBuilder.titleResId = R.string.jalromex_update_required_title;
        dialogBuilder.descriptionResId = R.string.jalromex_update_required_text;
        dialogBuilder.positiveButtonResId = R.string.jalromex_update;
        dialogBuilder.negativeButtonResId = R.string.jalromex_cancel;
        dialogBuilder.listener = updateDialogService;
        AstDialog dialog = new AstDialog(this, dialogBuilder);
        dialog.show();
    }

    public final void onUpdateRecommended() {
        runOnUiThread(() -> this.showRecommendedUpdateDialog());
    }

    public final void onUpdateRequired() {
        runOnUiThread(() -> this.showRequiredUpdateDialog());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogService.debug(TAG, "onCreate");
        setContentView(R.layout.activity_update);

        // Only a package matching this fixed id runs the update check; any other package goes
        // straight to the next screen.
        if (!getPackageName().equals("com.example.jalromex")) {
            LogService.debug(TAG, "This is not the Jalromex app.");
            if (AudioDeviceMapper.matches(6, SessionConfig.useModule)) {
                ActivityNavigator.launchActivity(this, QueueActivity.class);
            } else {
                ActivityNavigator.launchActivity(this, PolicyInfoActivity.class);
            }
        } else {
            // Builds the store listing address from the package name before the check starts.
            storeUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
            startUpdateCheck();
        }
    }


}
