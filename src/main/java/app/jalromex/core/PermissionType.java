/*
 * Groups the Android permission strings requested together for each app feature. The storage set
 * is chosen by SDK level when the enum class initializes.
 */
package app.jalromex.core;

import android.Manifest;
import android.os.Build;
import android.provider.Settings;

public enum PermissionType {
    CAMERA(new String[] { Manifest.permission.CAMERA }),
    MICROPHONE(new String[] { Manifest.permission.RECORD_AUDIO }),
    POST_NOTIFICATION(new String[] { Manifest.permission.POST_NOTIFICATIONS }),
    ALARM(new String[] { Manifest.permission.SCHEDULE_EXACT_ALARM }),
    LOCATION(new String[] {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    }),
    DANGEROUS_BLUETOOTH(new String[] {
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT
    }),
    /**
     * Evaluated once at class initialization. From API 33 the three media read permissions apply;
     * older versions use the external storage write and read pair.
     */
    DANGEROUS_STORAGE(
        Build.VERSION.SDK_INT >= 33
        ? new String[] {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
        }
        : new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    ),
    /**
     * These two entries hold Settings intent action strings rather than manifest permission names.
     */
    SCHEDULE_EXACT_ALARM(new String[] {
        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
    }),
    USE_FULL_SCREEN_INTENT(new String[] {
        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
    });

    public final String[] permissions;

    PermissionType(String[] permission) {
        this.permissions = permission;
    }
}
