/*
 * Checks on every resume whether a special permission of the configured type is granted and, if
 * not, shows a warning dialog whose action opens the matching system settings screen for this app.
 * The message and the permission type are static fields set by the constructor, so the most
 * recently constructed instance decides them for every instance. Because the check runs in
 * onResume, the warning appears again after the user returns from settings, until the permission
 * is granted.
 */
package app.jalromex.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.Fragment;

import io.jalromex.R;

public final class PermissionFragment extends Fragment {
    public static String warningMessage;
    public static PermissionType permissionType;

    public PermissionFragment(final String warningMessage, final PermissionType permissionType) {
        PermissionFragment.warningMessage = warningMessage;
        PermissionFragment.permissionType = permissionType;
    }

    public final void openSettings(final DialogInterface dialog, final int id) {
        // The first entry of the type's permissions is used as the Intent action, and the package
        // URI points the settings screen at this app.
        final Intent intent = new Intent(permissionType.permissions[0]);
        final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public final void showPermissionWarning() {
        if (getActivity() == null) {
            return;
        }

        final MessageDraft messageDraft = new MessageDraft();
        messageDraft.title = LocaleManager.getInstance().getLocalizedResources(getActivity()).getString(R.string.jalromex_warning);
        // The warning text goes into the draft's firstName field and the localized settings label
        // into subtitle; the dialog's action calls openSettings.
        messageDraft.firstName = warningMessage;
        messageDraft.visible = false;
        messageDraft.subtitle = LocaleManager.getInstance().getLocalizedResources(getActivity()).getString(R.string.jalromex_settings);
        AlertDialogUtil.showTextDialog(messageDraft, getActivity(), this::openSettings);
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (getActivity() == null) {
            return;
        }

        final boolean isPermissionGranted;

        // Below Android 12 for exact alarms, or Android 14 for full-screen intents, the permission
        // counts as not granted, so the warning is shown there too; any other type returns without
        // a check.
        switch (permissionType) {
            case SCHEDULE_EXACT_ALARM:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    final AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    isPermissionGranted = alarmManager.canScheduleExactAlarms();
                } else {
                    isPermissionGranted = false;
                }
                break;
            case USE_FULL_SCREEN_INTENT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    isPermissionGranted = notificationManager.canUseFullScreenIntent();
                } else {
                    isPermissionGranted = false;
                }
                break;
            default:
                return;
        }

        if (!isPermissionGranted) {
            showPermissionWarning();
        }
    }
}
