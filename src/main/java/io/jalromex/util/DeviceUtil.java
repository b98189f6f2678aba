package io.jalromex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * The id that names this device to the servers (device info, policy logs, log records).
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /** Settings.Secure.ANDROID_ID: stable for this app on this device until a factory reset. */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
