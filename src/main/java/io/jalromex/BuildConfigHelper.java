package io.jalromex;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The SDK's build constants, and the version name of the host application.
 */
public final class BuildConfigHelper {
    /** The version of this SDK, sent to the signal server and to the update check. */
    public static final String SDK_VERSION_NAME = "1.0.0";
    public static final String BUILD_TYPE = "release";
    /** Put into every log record; setVersionName replaces it with the host application's version. */
    public static String VERSION_NAME = SDK_VERSION_NAME;

    private BuildConfigHelper() {
    }

    /** The versionName of the host application's package, or "" when it can't be read. */
    public static String getApplicationVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void setVersionName(Context context) {
        VERSION_NAME = getApplicationVersionName(context);
    }
}
