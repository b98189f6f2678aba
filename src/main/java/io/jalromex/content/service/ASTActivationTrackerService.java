/*
 * Keeps an agent online with a signal server and checks that link with alarm-clock alarms that
 * restart this service with an action string. onStartCommand routes each action: a start either
 * schedules the next check or runs makeAgentAvailable, which chains configuration fetch, socket
 * connect, agentOnline and setAgentState through callbacks. Success shows an ongoing "online"
 * notification and schedules a 3-minute check. Failure shows a reconnecting notification once,
 * arms a 1-minute deadline and retries every 5 seconds until a step succeeds or the deadline stops
 * the service with an offline notification. The steps share isReconnectionNotificationShowing, the
 * alarm PendingIntent field and the wake lock.
 */
package io.jalromex.content.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import app.jalromex.core.SessionConfig;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.ConfigurationFetcher;
import app.jalromex.core.SignalService;
import app.jalromex.core.TokenStorage;

import io.jalromex.CallbackListener;
import io.jalromex.R;
import io.jalromex.data.net.TokenService;
import io.jalromex.manager.notification.ASTNotificationManager;
import io.jalromex.presentation.view.activity.ASTCordovaActivity;
import io.jalromex.util.log.LogService;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONObject;

public class ASTActivationTrackerService extends Service {

    private final static String TAG = "ASTActivationTrackerService";
    private final int REGULAR_NOTIFICATION_ID = 11924;
    private final int ACTIVATION_TRACKER_NOTIFICATION_ID = 11925;
    /**
     * Minutes until the next connection check after a success, or after any action that is neither
     * RECONNECT_ATTEMPT nor RECONNECT_ACTIVATION_TRACKER (see setAlarmClock).
     */
    private final int CONNECTION_CHECK_DURATION = 3;
    /**
     * Minutes from the first failed attempt to the RECONNECT_ACTIVATION_TRACKER deadline alarm.
     */
    private final int RECONNECT_ACTIVATION_TRACKER_DURATION = 1;
    /**
     * Seconds between reconnect attempts; unlike the other two durations this one is added in
     * seconds.
     */
    private final int RECONNECT_ATTEMPT_DURATION = 5;
    private final String ACTIVATION_TRACKER_CHANNEL = "ASTActivationTrackerChannel";
    private final String REGULAR_CHANNEL = "ASTActivationTrackerRegularChannel";
    private final String STOP_ACTIVATION_TRACKER = "STOP_ACTIVATION_TRACKER";
    private final String RECONNECT_ACTIVATION_TRACKER = "RECONNECT_ACTIVATION_TRACKER";
    private final String RECONNECT_ATTEMPT = "RECONNECT_ATTEMPT";
    private final String WAKE_LOCK_TAG = "AST::WakeLockTag";

    /**
     * Static so that the static restartActivationTracker can use it.
     */
    private static final String START_ACTIVATION_TRACKER = "START_ACTIVATION_TRACKER";

    private PowerManager.WakeLock wakeLock;
    /**
     * Static so that the static isServiceRunning() can read it without an instance; set in
     * onCreate and cleared in onDestroy.
     */
    private static boolean isServiceRunning;
    /**
     * True from the first failure until a success. It decides whether the deadline alarm stops the
     * service, and whether the tracker notification shows a progress bar.
     */
    private boolean isReconnectionNotificationShowing = false;

    private AlarmManager alarmManager;
    /**
     * Holds only the alarm set most recently, because every setAlarmClock call overwrites it.
     */
    private PendingIntent alarmPendingIntent;
    private Intent alarmIntent;
    private NotificationManager notificationManager;
    private LinkedHashMap<String, Object> _currentUser;

    /**
     * On the first failure since the last success it cancels the scheduled check, arms the
     * 1-minute deadline, sets the flag and shows the reconnecting notification. On later failures
     * only the 5-second retry is armed again.
     */
    private void activationTrackReconnectProcess() {
        LogService.debug(TAG, "activationTrackReconnectProcess fired!");
        if (!isReconnectionNotificationShowing) {
            stopAlarm();
            setAlarmClock(RECONNECT_ACTIVATION_TRACKER);
            isReconnectionNotificationShowing = true;
            createNotification(
                    LocaleManager.getInstance().getLocalizedResources(getApplicationContext()).getString(R.string.jalromex_connection_fail_trying_reconnect),
                    ACTIVATION_TRACKER_CHANNEL,
                    ACTIVATION_TRACKER_NOTIFICATION_ID
            );
        }
        // This overwrites alarmPendingIntent, so afterwards stopAlarm cancels only the retry and
        // not the deadline. That is why stopActivationTrack cancels the deadline separately.
        setAlarmClock(RECONNECT_ATTEMPT);
    }

    private void activationTrackStartingProcess() {
        LogService.debug(TAG, "activationTrackStartingProcess fired!");
        // Cleared before the notification is built, so the progress bar is left off. If the
        // deadline alarm still fires later, onStartCommand sees false and restarts tracking
        // instead of stopping.
        isReconnectionNotificationShowing = false;
        createNotification(
                LocaleManager.getInstance().getLocalizedResources(getApplicationContext()).getString(R.string.jalromex_connection_success_you_are_online),
                ACTIVATION_TRACKER_CHANNEL,
                ACTIVATION_TRACKER_NOTIFICATION_ID
        );
        // Cancels the last alarm set (usually the pending retry) before scheduling the 3-minute
        // check.
        stopAlarm();
        setAlarmClock(START_ACTIVATION_TRACKER);
    }

    private void agentOnline(CallbackListener successCallLib, CallbackListener errorCallLib) {
        LogService.debug(TAG, "agentOnline fired!");
        // Any exception here, including a bad token, goes to errorCallLib, so the chain in
        // makeAgentAvailable still ends in activationTrackReconnectProcess.
        try {
            _currentUser = TokenService.getDataFromJwtTokenAsMap(
                    SessionConfig.accessToken, SessionConfig.mobileServiceEndpoint);
            SignalService.getInstance().agentOnline(
                    ASTActivationTrackerService.this.getApplicationContext(),
                    _currentUser, successCallLib, errorCallLib, TokenStorage.getC2cAuthToken(getApplicationContext()));
        } catch (Exception e) {
            LogService.error(TAG, "Agent online error: ", e);
            errorCallLib.onResponse();
        }
    }

    private void connectSignalService(String url, CallbackListener successCallLib, CallbackListener errorCallLib) {
        LogService.debug(TAG, "connectSignalService fired!");
        try {
            SignalService.getInstance().connect(url,
                    TokenStorage.getC2cAuthToken(getApplicationContext().getApplicationContext()),
                    null, successCallLib, errorCallLib);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the ongoing tracker notification. On the first call it promotes the service to the
     * foreground with it; while that notification is visible, later calls only replace its content
     * under the same id.
     */
    private void createActivationTrackerNotification(NotificationCompat.Builder builder, int notificationId) {
        LogService.debug(TAG, "createActivationTrackerNotification fired!");
        int sdkInt = Build.VERSION.SDK_INT;
        createActivationTrackerNotificationChannel();

        // The offline notification from an earlier stop no longer applies once tracking is active
        // again.
        if (isNotificationVisible(REGULAR_NOTIFICATION_ID)) {
            notificationManager.cancel(REGULAR_NOTIFICATION_ID);
        }

        // Maximum and progress of zero with indeterminate true give a spinner-style bar while
        // reconnecting.
        if (isReconnectionNotificationShowing)  builder.setProgress(0, 0, true);

        // The stop button sends STOP_ACTIVATION_TRACKER back to this service, which ends up in
        // stopActivationTrack.
        Intent intent = new Intent(this, getClass());
        intent.setAction(STOP_ACTIVATION_TRACKER);
        PendingIntent actionPendingIntent = PendingIntent.getService(this, 0, intent,
                sdkInt >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.addAction(0, LocaleManager.getInstance().getLocalizedResources(getApplicationContext()).getString(R.string.jalromex_stop_tracker), actionPendingIntent);
        builder.setOngoing(true);

        if (isNotificationVisible(notificationId)) {
            notificationManager.notify(notificationId, builder.build());
        } else {
            // On API 34 and above the foreground service type must be given; data sync is used
            // here.
            if (sdkInt > 33) {
                startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(notificationId, builder.build());
            }
        }
    }

    /**
     * Called before every tracker notification; creating a channel whose id already exists does
     * not reset the user's settings for it.
     */
    private void createActivationTrackerNotificationChannel() {
        LogService.debug(TAG, "createNotificationChannel fired!");
        NotificationChannel notificationChannel = new NotificationChannel(ACTIVATION_TRACKER_CHANNEL, "Activation Tracker High", NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Sets the shared title, icon, message and a tap action that opens ASTCordovaActivity. It then
     * routes by id: only ACTIVATION_TRACKER_NOTIFICATION_ID takes the foreground path, and any
     * other id is posted as a regular notification.
     */
    private void createNotification(String message, String channelId, int notificationId) {
        LogService.debug(TAG, "createNotification fired!");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder.setContentTitle(LocaleManager.getInstance().getLocalizedResources(getApplicationContext()).getString(R.string.jalromex_activation_tracker));
        builder.setSmallIcon(R.drawable.image_jalromex_logo);
        builder.setContentText(message);
        // Auto-cancel lets the offline notification be dismissed by tapping; the tracker path also
        // marks its own notification as ongoing.
        builder.setAutoCancel(true);

        Intent starterIntent = new Intent(this, ASTCordovaActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                starterIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        builder.setContentIntent(pendingIntent);
        if (notificationId == ACTIVATION_TRACKER_NOTIFICATION_ID) {
            createActivationTrackerNotification(builder, notificationId);
        } else {
            createRegularNotification(builder, notificationId);
        }
    }

    /**
     * Posted with notify only, so it does not keep the service in the foreground; low importance
     * and no vibration come from its channel.
     */
    private void createRegularNotification(NotificationCompat.Builder builder, int notificationId) {
        LogService.debug(TAG, "createRegularNotification fired!");
        createRegularNotificationChannel();
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationManager.notify(notificationId, builder.build());
    }

    private void createRegularNotificationChannel() {
        LogService.debug(TAG, "createRegularNotificationChannel fired!");
        NotificationChannel notificationChannel = new NotificationChannel(REGULAR_CHANNEL, "Activation Tracker Regular", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableVibration(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Fetches the NOTIFICATION configuration and returns true only when FORCE_TO_USE_SOCKET is
     * exactly "T"; for example "t" or "Y" give false. A fetch error, bad JSON or a missing key is
     * logged and gives false.
     */
    public static boolean getForceUseToSocket() {
        LogService.debug(TAG, "getForceUseToSocket fired!");
        boolean response = false;
        try {
            JSONObject jsonData = new JSONObject(ConfigurationFetcher.fetchConfiguration("NOTIFICATION", SessionConfig.accessToken, SessionConfig.mobileServiceEndpoint));
            response = jsonData.getString("FORCE_TO_USE_SOCKET").equals("T");
        } catch (Exception e) {
            LogService.error(TAG, "Encountered error while getting FORCE_TO_USE_SOCKET", e);
        }
        return response;
    }

    /**
     * Passes the URL as the first callback parameter, which makeAgentAvailable casts to String. A
     * fetch failure or a missing SIGNAL_SERVER_URL key calls errorCallLib instead.
     */
    private void getSignalServerUrl(CallbackListener successCallLib, CallbackListener errorCallLib) {
        LogService.debug(TAG, "getSignalServerUrl fired!");
        try {
            JSONObject jsonData = new JSONObject(ConfigurationFetcher.fetchConfiguration("SIGNAL_SERVER", SessionConfig.accessToken, SessionConfig.mobileServiceEndpoint));
            successCallLib.onResponse(jsonData.getString("SIGNAL_SERVER_URL"));
        } catch (Exception e) {
            LogService.error(TAG, "Encountered error while getting SIGNAL_SERVER_URL", e);
            errorCallLib.onResponse();
        }
    }

    /**
     * Scans this app's active notifications for the id; returns false when none are posted.
     */
    private boolean isNotificationVisible(int notificationId) {
        LogService.debug(TAG, "isNotificationVisible fired!");
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications) {
            if (notification.getId() == notificationId) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning() {
        LogService.debug(TAG, "isServiceRunning fired!");
        return isServiceRunning;
    }

    /**
     * Each step starts only in the success callback of the one before, so a later step never runs
     * after an earlier failure. Full success ends in activationTrackStartingProcess.
     */
    private void makeAgentAvailable() {
        LogService.debug(TAG, "makeAgentAvailable fired!");
        // Get the signal server URL, connect, go online, then set the agent state; any failure starts reconnecting
        getSignalServerUrl((parameters) -> connectSignalService((String) parameters[0],
                (responseSetAgentState) -> agentOnline((responseAgentOnline) -> setAgentState((responseSetAgentState1) -> activationTrackStartingProcess(),
                        (errorSetAgentState) -> activationTrackReconnectProcess()),
                        (errorAgentOnline) -> activationTrackReconnectProcess()),
                (errorConnectSignalService) -> activationTrackReconnectProcess()),
                (errorGetSignalServer) -> activationTrackReconnectProcess()
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The wake lock is created here but is only acquired by setWakeUp when tracking starts.
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        isServiceRunning = true;
    }

    @Override
    public void onDestroy() {
        LogService.debug(TAG, "onDestroy fired!");
        super.onDestroy();
        isServiceRunning = false;
        // Releases the wake lock and removes the foreground notification so neither outlives the
        // service.
        resetWakeUp();
        stopForeground(true);
    }

    /**
     * A null intent or action is only logged. Example: a RECONNECT_ACTIVATION_TRACKER alarm with
     * the flag still true means a full minute passed without success, so the service stops and
     * shows the offline notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogService.debug(TAG, "onStartCommand fired!");
        if (intent == null) {
            LogService.debug(TAG, "Intent is null!");
        } else if (intent.getAction() == null) {
            LogService.debug(TAG, "Action is null!");
        } else {
            String actionString = intent.getAction();
            if (actionString.equals(START_ACTIVATION_TRACKER)) {
                startActivationTrack();
            } else if (actionString.equals(STOP_ACTIVATION_TRACKER)) {
                stopActivationTrack();
            } else if (actionString.equals(RECONNECT_ACTIVATION_TRACKER)) {
                if (isReconnectionNotificationShowing) {
                    stopActivationTrack();
                    showRegularConnectionFailNotification();
                } else {
                    startActivationTrack();
                }
            } else if (actionString.equals(RECONNECT_ATTEMPT)) {
                makeAgentAvailable();
            } else {
                LogService.debug(TAG, "Invalid action. Action: " + actionString);
            }
        }
        // Asks the system to recreate the service if it is killed; such a restart delivers a null
        // intent, which is only logged above.
        return START_STICKY;
    }

    private void resetWakeUp() {
        LogService.debug(TAG, "resetWakeUp fired!");
        // Released only while held, so calling this from both stopActivationTrack and onDestroy is
        // harmless.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Static entry point for other components; sends START_ACTIVATION_TRACKER and starts the
     * service if it is not already running.
     */
    public static void restartActivationTracker(Context context) {
        LogService.debug(TAG, "checkConnection fired!");
        Intent intent = new Intent(context, ASTActivationTrackerService.class);
        intent.setAction(START_ACTIVATION_TRACKER);
        context.startService(intent);
    }

    private void setAgentState (CallbackListener successCallLib, CallbackListener errorCallLib) {
        LogService.debug(TAG, "setAgentState fired!");
        try {
            SignalService.getInstance().setAgentState(getApplicationContext(),successCallLib, errorCallLib);
        } catch (Exception e) {
             // The signal connection is closed and the error callback runs, so a reconnect is
             // scheduled.
             LogService.error(TAG, "setAgentState error", e);
             SignalService.getInstance().onClosed();
             errorCallLib.onResponse();

        }

    }
    /**
     * Alarms use request code 0 with this service, so a new alarm replaces an earlier one with the
     * same action, while different actions coexist. Example at 10:00:00: RECONNECT_ATTEMPT fires
     * at 10:00:05, RECONNECT_ACTIVATION_TRACKER at 10:01:00, and any other action at 10:03:00.
     */
    private void setAlarmClock(String actionString) {
        LogService.debug(TAG, "setAlarmClock fired! " + actionString);
        alarmIntent = new Intent(getApplicationContext(), getClass());
        alarmIntent.setAction(actionString);
        alarmPendingIntent = PendingIntent.getService(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        if (Objects.equals(actionString, RECONNECT_ATTEMPT)) {
            calendar.add(Calendar.SECOND, RECONNECT_ATTEMPT_DURATION);
        } else if (Objects.equals(actionString, RECONNECT_ACTIVATION_TRACKER)) {
            calendar.add(Calendar.MINUTE, RECONNECT_ACTIVATION_TRACKER_DURATION);
        } else {
            calendar.add(Calendar.MINUTE, CONNECTION_CHECK_DURATION);
        }

        // An alarm clock is used so that the restart fires at the exact time, even when the device
        // is idle.
        AlarmManager.AlarmClockInfo alarmInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alarmPendingIntent);
        alarmManager.setAlarmClock(alarmInfo, alarmPendingIntent);
    }

    /**
     * Acquired without a timeout; it stays held until resetWakeUp runs in stopActivationTrack or
     * onDestroy.
     */
    private void setWakeUp() {
        LogService.debug(TAG, "setWakeUp fired!");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void showRegularConnectionFailNotification() {
        LogService.debug(TAG, "showRegularConnectionFailNotification fired!");
        createNotification(LocaleManager.getInstance().getLocalizedResources(getApplicationContext()).getString(R.string.jalromex_connection_fail_you_are_offline),
                REGULAR_CHANNEL,
                REGULAR_NOTIFICATION_ID
        );
    }

    /**
     * All three checks must pass for the link to count as live. In that case only the next
     * 3-minute check is scheduled; otherwise the full connect chain runs. The wake lock is
     * acquired on both paths.
     */
    private void startActivationTrack() {
        LogService.debug(TAG, "startActivationTrack fired!");
        if (SignalService.getInstance().socket != null
                && SignalService.getInstance().socket.connected()
                && SignalService.connected) {
            setAlarmClock(START_ACTIVATION_TRACKER);
        } else {
            makeAgentAvailable();
        }
        setWakeUp();
    }

    private void stopAlarm() {
        LogService.debug(TAG, "stopAlarm fired!");
        // Null until the first alarm is set; only the most recently stored alarm is cancelled.
        if (alarmPendingIntent != null) {
            alarmManager.cancel(alarmPendingIntent);
        }
    }

    public void stopActivationTrack() {
        LogService.debug(TAG, "stopActivationTrack fired!");
        stopAlarm();
        // Rebuilds an intent that matches the deadline alarm (same component, action and request
        // code), because alarmPendingIntent by now points at the retry alarm.
        Intent deadlineIntent = new Intent(getApplicationContext(), getClass());
        deadlineIntent.setAction(RECONNECT_ACTIVATION_TRACKER);
        alarmManager.cancel(PendingIntent.getService(getApplicationContext(), 0, deadlineIntent, PendingIntent.FLAG_IMMUTABLE));
        SignalService.getInstance().onClosed();
        resetWakeUp();
        // Leads to onDestroy, which clears isServiceRunning and removes the foreground
        // notification.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
