/*
 * Static helpers drive a foreground service that shows the ongoing-call notification, and the
 * static serviceState records STARTING, STARTED, STOPPING or STOPPED across them. startOngoingCall
 * sets STARTING and starts the service with the text, icon and native-call extras;
 * showOngoingNotification sets STARTED once the service is in the foreground. stopRetrying waits
 * for a start in progress by re-posting itself every 250 ms, up to 20 times, then stops the
 * service. When extras are missing, onStartCommand still calls startForeground with a placeholder
 * notification before stopping itself.
 */
package io.jalromex.content.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.jalromex.core.StringUtils;

import io.jalromex.manager.notification.ASTNotificationManager;
import io.jalromex.util.log.LogService;

/**
 * <p>Foreground service that shows the ongoing call notification.</p>
 */
public class OngoingCallForegroundService extends Service {

    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_STOPPING = 3;
    private static final int STATE_STOPPED = 4;
    private static final String TAG = "OngoingCallForegroundService";
    /**
     * Counts the 250 ms re-posts in stopRetrying and is reset to 0 whenever the state becomes
     * STOPPED; 20 retries allow about 5 seconds.
     */
    public static int retryCount = 0;

    /**
     * Static and public, so the helpers and the running instance share it without a binding.
     */
    public static int serviceState = STATE_STOPPED;

    /**
     * Starts only when the text is non-blank and the icon id is non-zero. Otherwise it sends a
     * stop request and ends in STOPPED with the retry count cleared.
     */
    public static void startOngoingCall(AppCompatActivity activity,
                                        String notificationText,
                                        int notificationIconResourceId,
                                        boolean isNativeCall) {

        try {
            LogService.debug(TAG, "start");
            serviceState = STATE_STARTING;

            Intent intent = new Intent(activity, OngoingCallForegroundService.class);
            if (StringUtils.isNotBlank(notificationText) && notificationIconResourceId != 0) {
                intent.putExtra("notificationText", notificationText);
                intent.putExtra("notificationIconResourceId", notificationIconResourceId);
                intent.putExtra("isNativeCall", isNativeCall);
                activity.startForegroundService(intent);
            } else {
                LogService.debug(TAG, "notificationIconResourceId was not provided, not starting service");
                serviceState = STATE_STOPPING;
                activity.stopService(intent);
                serviceState = STATE_STOPPED;
                retryCount = 0;
            }
        } catch (Exception e) {
            LogService.error(TAG, "start error", e);
        }
    }

    public static void stopOngoingCall(AppCompatActivity activity) {
        ASTNotificationManager.getInstance().stopOngoingCallNotification(activity);
    }
    /**
     * Returns at once if already stopped or stopping. Example: called while STARTING, it re-posts
     * itself on the main looper and retryCount becomes 1; once STARTED, or after 20 re-posts, it
     * stops the service whatever the state.
     */
    public static void stopRetrying(Context context) {
        try {
            LogService.debug(TAG, "stop");
            if (serviceState == STATE_STOPPED || serviceState == STATE_STOPPING) return;
            if(serviceState == STATE_STARTING &&  retryCount < 20 ) {
                // If the service is still in the process of starting, retry stopping it in 250ms
                Runnable r = () -> stopRetrying(context);
                new Handler(Looper.getMainLooper())
                        .postDelayed(r, 250);
                ++retryCount;
                return;
            }

            serviceState = STATE_STOPPING;
            context.stopService(new Intent(context, OngoingCallForegroundService.class));
            serviceState = STATE_STOPPED;
            retryCount = 0;
        } catch (Exception e) {
            LogService.error(TAG, "stop error", e);
        }
    }
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final void showOngoingNotification(String notificationText, int notificationIconResourceId, boolean isNativeCall) {
        int sdkInt = Build.VERSION.SDK_INT;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created before the empty-text check, so onCreate's call with "" registers
        // the channel and returns without going to the foreground or setting STARTED.
        ASTNotificationManager.getInstance().createVoIPNotificationChannel(notificationManager, true);

        if (notificationText.isEmpty())
            return;

        final Notification notification = ASTNotificationManager.getInstance().createOngoingCallNotification(this, notificationText, notificationIconResourceId, isNativeCall);

        // On API 34 and above a foreground service type is required; microphone is used for the
        // call.
        if (sdkInt > 33) {
            startForeground(ASTNotificationManager.getInstance().getAstOngoingCallNotificationId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(ASTNotificationManager.getInstance().getAstOngoingCallNotificationId(), notification);
        }
        serviceState = STATE_STARTED;
    }

    @Override
    public final void onCreate() {

        showOngoingNotification("", 0, false);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        LogService.debug(TAG, "onStartCommand");

        // The intent is read without a null check; START_NOT_STICKY below means the system does
        // not restart the service with a null intent after it is killed.
        String notificationText = intent.getStringExtra("notificationText");
        int notificationIconResourceId = intent.getIntExtra("notificationIconResourceId",0);
        boolean isNativeCall = intent.getBooleanExtra("isNativeCall", false);

        if (notificationText != null && notificationIconResourceId != 0) {
            showOngoingNotification(notificationText, notificationIconResourceId, isNativeCall);
        } else {
            // A service started with startForegroundService must call startForeground in time, so
            // the placeholder is shown before the service stops itself.
            int sdkInt = Build.VERSION.SDK_INT;
            final Notification fakeNotification = ASTNotificationManager.getInstance().fakeNotification(this);
            if (sdkInt > 33) {
                startForeground(ASTNotificationManager.getInstance().getAstOngoingCallNotificationId(), fakeNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(ASTNotificationManager.getInstance().getAstOngoingCallNotificationId(), fakeNotification);
            }
            stopSelf();
            stopForeground(true);
            serviceState = STATE_STOPPED;
            retryCount = 0;
        }

        return Service.START_NOT_STICKY;
    }
}
