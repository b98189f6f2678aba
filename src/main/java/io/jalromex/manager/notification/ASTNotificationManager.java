/*
 * Builds, posts and cancels the app's Android notifications for incoming calls, ongoing calls and
 * update notices, all through one lazily created shared instance. An incoming call registers a
 * reject receiver, posts a full-screen notification with Answer and Reject actions under the VoIP
 * tag, and starts the ringtone service; the cancel methods later stop that service and remove the
 * notification by the same tag and id. The notificationManager field is filled only when an
 * incoming-call or update notification is shown, so until then cancelling and
 * isNotificationVisible do nothing. Icon, title, logo and the show-default flag come from setters
 * and are read when each notification is built. The ongoing-call notification registers a hang-up
 * receiver and is returned to the caller rather than posted, and stopOngoingCallNotification fires
 * the same hang-up broadcast.
 */
package io.jalromex.manager.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import app.jalromex.core.CallRejectReceiver;
import app.jalromex.core.HangupReceiver;
import app.jalromex.core.InstanceHolder;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.NotificationType;
import app.jalromex.core.ReceiverUtils;
import app.jalromex.core.StringUtils;

import io.jalromex.IncomingParticipantCallActionHandler;
import io.jalromex.IncomingQueueCallActionHandler;
import io.jalromex.R;
import io.jalromex.manager.ringtone.ASTRingtoneManagerService;
import io.jalromex.presentation.view.activity.ASTCordovaActivity;
import io.jalromex.presentation.view.activity.IncomingCallActivity;
import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.util.log.LogService;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The private helpers reach settings through getInstance() and not through this, and both name the
 * same object once it has been created.
 */
public class ASTNotificationManager {

    private static final String TAG = "ASTNotificationManager";
    /**
     * Zero until setExternalLogoResourceId is called; it is forwarded to IncomingCallActivity as
     * the "externalLogoResourceId" extra.
     */
    private int externalLogoResourceId;

    /**
     * Under FLAG_UPDATE_CURRENT, a PendingIntent with the same request code and a matching Intent
     * is reused and its extras are replaced. The separate codes 101, 102 and 103 keep the answer,
     * reject and full-screen intents apart.
     */
    public int getAnswerPendingIntentRequestCode() {
        return ANSWER_PENDING_INTENT_REQUEST_CODE;
    }

    private static ASTNotificationManager ASTNotificationManager;
    /**
     * Defaults to false, so neither public display method posts anything until
     * setShowDefaultNotification(true) is called.
     */
    private boolean showDefaultIncomingCallNotification;
    private int notificationIconResourceId;
    private String notificationTitle;
    private IncomingQueueCallActionHandler incomingQueueCallActionHandler;
    private IncomingParticipantCallActionHandler incomingParticipantCallActionHandler;
    /**
     * Only displayIncomingCallNotification and showUpdateNotification assign this. The cancel
     * methods and isNotificationVisible treat a null value as having nothing to do.
     */
    private NotificationManager notificationManager;
    private NotificationType jalroMexVoIpNotificationType = NotificationType.INVALID;
    /**
     * The channel id and the tag share one value; notify and cancel must pass the same tag for the
     * same notification to be found.
     */
    private static final String AST_VOIP_NOTIFICATION_CHANNEL = "ASTVoIP";
    private static final String AST_VOIP_NOTIFICATION_TAG = "ASTVoIP";
    private static final String AST_UPDATE_NOTIFICATION_CHANNEL = "ASTUpdate";
    private static final String AST_UPDATE_NOTIFICATION_TAG = "ASTUpdate";
    /**
     * Participant and queue calls use different ids, so each can be cancelled without touching the
     * other.
     */
    private static final int AST_INCOMING_PARTICIPANT_CALL_NOTIFICATION_ID = 11920;
    private static final int AST_INCOMING_QUEUE_CALL_NOTIFICATION_ID = 11921;
    private static final int AST_ONGOING_CALL_NOTIFICATION_ID = 11922;
    private static final int AST_UPDATE_NOTIFICATION_ID = 11923;
    private static final int ANSWER_PENDING_INTENT_REQUEST_CODE = 101;
    private static final int REJECT_PENDING_INTENT_REQUEST_CODE = 102;
    private static final int FULL_SCREEN_PENDING_INTENT_REQUEST_CODE = 103;
    /**
     * Shared by the hang-up action in createOngoingCallNotification and by
     * stopOngoingCallNotification, so both build a PendingIntent with the same code and action.
     */
    private static final int STOP_MEETING_PENDING_INTENT_REQUEST_CODE = 104;
    /**
     * This action must equal the IntentFilter string in initHangupReceiver, or the hang-up
     * broadcast reaches no receiver.
     */
    private static final String HANGUP_RECEIVER = "HANGUP_RECEIVER";
    /**
     * Holds the receiver created by the latest initHangupReceiver call.
     */
    BroadcastReceiver hangupReceiver;
    /**
     * The receiver most recently registered by initRejectCallReceiver.
     */
    BroadcastReceiver rejectCallReceiver;



    /**
     * Display incoming call notification (together with full screen activity)
     *
     * @param context Application Context
     */
    private void displayIncomingCallNotification(Context context, String roomName, Integer position, String queueCoreId, String participantName, String participantImage, NotificationType jalroMexVoIpNotificationType) {

        LogService.debug(TAG, "displayIncomingCallNotification fired");

        // The fresh CallRejectReceiver is registered before the reject PendingIntent exists, so a
        // tap on Reject broadcasts REJECT_CALL to a live receiver.
        initRejectCallReceiver(context);

        // From Android 12 (S), a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added only there; older versions get just FLAG_UPDATE_CURRENT.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        // Intent to be launched when user taps the answer action
        Intent answerCallIntent = new Intent(context, IncomingCallActivity.class);
        // The action separates this intent from the full-screen one, which targets the same
        // activity with no action.
        answerCallIntent.setAction("ANSWER_CALL");
        PendingIntent pendingIntentAnswer = PendingIntent.getActivity(context, getAnswerPendingIntentRequestCode(), answerCallIntent, pendingIntentFlags);

        // An implicit broadcast whose action matches the "REJECT_CALL" filter registered in
        // initRejectCallReceiver.
        Intent rejectCallIntent = new Intent("REJECT_CALL");
        PendingIntent pendingIntentReject = PendingIntent.getBroadcast(context, getRejectPendingIntentRequestCode(), rejectCallIntent, pendingIntentFlags);

        // roomName travels as "fromInfo" and queueCoreId as "client"; participant calls pass a
        // null queueCoreId.
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra("fromInfo", roomName);
        intent.putExtra("client", queueCoreId);
        intent.putExtra("externalLogoResourceId", ASTNotificationManager.getInstance().getExternalLogoResourceId());
        // NEW_TASK is required to start an activity from a non-activity context, and SINGLE_TOP
        // reuses the activity when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntentFullScreen = PendingIntent.getActivity(context, ASTNotificationManager.getInstance().getFullScreenPendingIntentRequestCode(), intent, pendingIntentFlags);

        // The text is roomName, plus queueCoreId on a second line only when that id is non-empty;
        // for example "Support" and "Q7" give "Support\nQ7", while a participant call shows only
        // the appointment number. Reject is added before Answer, and setOngoing keeps the
        // notification from being swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ASTNotificationManager.getInstance().getAstVoipNotificationChannel())
                .setSmallIcon(getNotificationIconResourceId())
                .setContentTitle(ASTNotificationManager.getInstance().getNotificationTitle())
                .setContentText(roomName + (StringUtils.isNullOrEmpty(queueCoreId) ? "" : "\n" + queueCoreId))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(0, LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_reject), pendingIntentReject)
                .addAction(0, LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_answer), pendingIntentAnswer)
                .setOngoing(true)
                .setFullScreenIntent(pendingIntentFullScreen, true);
        // Stored in the shared field, because the cancel methods and isNotificationVisible rely on
        // it later.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later, a notification needs its channel to exist before notify. Passing
        // false gives the channel IMPORTANCE_HIGH.
        ASTNotificationManager.getInstance().createVoIPNotificationChannel(notificationManager, false);

        // Code 1 posts under the participant id and code 2 under the queue id. Any other code
        // posts nothing, but the ringtone service below still starts.
        int notificationTypeValue = jalroMexVoIpNotificationType.code;
        if (notificationTypeValue == 1) {
            notificationManager.notify(getAstVoipNotificationTag(), getInstance().getAstIncomingParticipantCallNotificationId(), builder.build());
        } else if (notificationTypeValue == 2) {
            notificationManager.notify(getAstVoipNotificationTag(), getInstance().getAstIncomingQueueCallNotificationId(), builder.build());
        } else {
            LogService.debug(TAG, "displayIncomingCallNotification: notification type is not valid!");
        }

        // Makes sure InstanceHolder.instance is non-null before the ringtone service is started.
        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new InstanceHolder();
        }

        // Start ringing and vibrating
        LogService.debug("ASTCallRingtoneManager", "ringAndVibrate");
        // Ringing continues until one of the cancel methods calls stopService on this same service
        // class.
        context.startService(new Intent(context, ASTRingtoneManagerService.class));

        // Only logs; the outcome changes nothing that was posted or started.
        if(!isNotificationVisible(context, getAstIncomingQueueCallNotificationId())) {
            LogService.debug(TAG, "displayIncomingCallNotification: notification is not visible!");
        }
    }

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static ASTNotificationManager getInstance() {

        if (ASTNotificationManager == null) {
            ASTNotificationManager = new ASTNotificationManager();
        }

        return ASTNotificationManager;
    }

    /**
     * The filter uses the same action string as the HANGUP_RECEIVER constant, and the receiver is
     * told whether the call is video.
     */
    private void initHangupReceiver(Context context, boolean isVideoCall) {
        ReceiverUtils.registerReceiver(context, hangupReceiver = new HangupReceiver(isVideoCall), new IntentFilter("HANGUP_RECEIVER"));
    }
    private void initRejectCallReceiver(Context context) {
        // Unregisters any earlier reject receiver first, so this field holds at most one
        // registration. unregisterReceiver throws IllegalArgumentException when that receiver is
        // no longer registered, which is logged and ignored.
        if (rejectCallReceiver != null) {
            try {
                context.unregisterReceiver(rejectCallReceiver);
            } catch (IllegalArgumentException e) {
                LogService.debug(TAG, "initRejectCallReceiver: previous receiver not registered");
            }
        }
        ReceiverUtils.registerReceiver(context, rejectCallReceiver = new CallRejectReceiver(), new IntentFilter("REJECT_CALL"));
    }

    /**
     * Cancel notifications on notification manager
     */
    public void cancelAllNotifications() {

        LogService.debug(TAG, "cancelAllNotifications fired");

        // cancelAll removes every notification this app has posted, the update notice included.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Cancel incoming call appointment voip notification on notification manager
     */
    public void cancelIncomingParticipantCallNotification(Context context) {

        LogService.debug(TAG, "cancelIncomingParticipantCallNotification fired");

        // A null context returns before the ringtone is stopped.
        if (context == null) return;

        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new InstanceHolder();
        }

        // Stop ringing and vibrating
        LogService.debug("ASTCallRingtoneManager", "stopRingingAndVibrating");
        // The ringtone is stopped even when notificationManager is still null and no cancel
        // happens.
        context.stopService(new Intent(context, ASTRingtoneManagerService.class));

        if (notificationManager != null) {
            // The tag and id must match those passed to notify in displayIncomingCallNotification.
            notificationManager.cancel(getAstVoipNotificationTag(), getAstIncomingParticipantCallNotificationId());
        }
    }

    /**
     * Cancel incoming call queue voip notification on notification manager
     */
    public void cancelIncomingQueueCallNotification(Context context) {

        LogService.debug(TAG, "cancelIncomingQueueCallNotification");

        // Same steps as the participant variant; only the cancelled id differs.
        if (context == null) return;

        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new InstanceHolder();
        }

        // Stop ringing and vibrating
        LogService.debug("ASTCallRingtoneManager", "stopRingingAndVibrating");
        context.stopService(new Intent(context, ASTRingtoneManagerService.class));

        if (notificationManager != null) {
            // Removes only the queue-call notification; a participant-call notification under the
            // same tag stays.
            notificationManager.cancel(getAstVoipNotificationTag(), getAstIncomingQueueCallNotificationId());
        }
    }

    /**
     * Creates notification for running call
     */
    public Notification createOngoingCallNotification(Context context, String contentText, int notificationIconResourceId, boolean isVideo) {

        LogService.debug(TAG, "createOngoingCallNotification fired");

        // Tapping opens VideoCallActivity for video calls and ASTCordovaActivity otherwise;
        // CLEAR_TOP brings an existing instance forward by finishing the activities above it.
        Intent notificationIntent = new Intent(context, isVideo ? VideoCallActivity.class : ASTCordovaActivity.class);
        // A new HangupReceiver is registered on every call of this method.
        initHangupReceiver(context, isVideo);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_IMMUTABLE; this content intent never carries changing extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String appName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);

        // Android 12 (S) and later use the platform CallStyle. Older versions fall back to a
        // NotificationCompat notification with a plain action.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

            // A null or empty text is replaced by the localized default string.
            if (contentText == null || contentText.isEmpty()) {
                contentText = LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_ongoing_call_notification_text);
            }

            // In the CallStyle layout, contentText becomes the caller's name, which is why
            // setContentText below is given an empty string.
            Person caller = new Person.Builder()
                    .setName(contentText)
                    .setIcon(Icon.createWithResource(context, notificationIconResourceId))
                    .build();

            Intent hangUpIntent = new Intent(HANGUP_RECEIVER);

            // Broadcasts HANGUP_RECEIVER with request code 104, the same pairing
            // stopOngoingCallNotification uses.
            PendingIntent hangUpPendingIntent = PendingIntent.getBroadcast(context, STOP_MEETING_PENDING_INTENT_REQUEST_CODE, hangUpIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // FOREGROUND_SERVICE_IMMEDIATE makes the notification show at once when it backs a
            // foreground service, rather than after the system's short delay. forOngoingCall adds
            // the hang-up button wired to hangUpPendingIntent.
            Notification notification = new Notification.Builder(context, AST_VOIP_NOTIFICATION_CHANNEL)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(appName)
                    .setSmallIcon(notificationIconResourceId)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentText("")
                    .setStyle(Notification.CallStyle.forOngoingCall(caller, hangUpPendingIntent))
                    .build();

            // Returned without being posted here.
            return notification;

        } else {

            Intent hangUpIntent = new Intent(HANGUP_RECEIVER);

            // The same hang-up broadcast as the Android 12 branch, exposed as an ordinary action
            // button.
            PendingIntent hangUpPendingIntent = PendingIntent.getBroadcast(context, STOP_MEETING_PENDING_INTENT_REQUEST_CODE, hangUpIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (contentText == null || contentText.isEmpty()) {
                contentText = LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_ongoing_call_notification_text);
            }
            // PRIORITY_LOW with CATEGORY_CALL; the "Hang Up" label is fixed text and is not taken
            // from the localized resources.
            Notification notification = new NotificationCompat.Builder(context, AST_VOIP_NOTIFICATION_CHANNEL)
                    .setSmallIcon(notificationIconResourceId)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setContentText(contentText)
                    .addAction(R.drawable.ic_close_call, "Hang Up", hangUpPendingIntent)
                    .build();

            return notification;
        }
    }

    /**
     * Create AST update notification channel on notification manager
     *
     * @param notificationManager Notification manager
     */
    public void createUpdateNotificationChannel(NotificationManager notificationManager) {
        // Default importance with vibration off; the channel shows fully on the lock screen.
        CharSequence name = "Update";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(AST_UPDATE_NOTIFICATION_CHANNEL, name, importance);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Create AST call notification channel on notification manager
     *
     * @param notificationManager Notification manager
     * @param isVideoCall         Whether the meeting is video or not
     */
    public void createVoIPNotificationChannel(NotificationManager notificationManager, boolean isVideoCall) {
        CharSequence name = "VoIP";
        // Video calls get IMPORTANCE_MIN and others IMPORTANCE_HIGH; the incoming-call path always
        // passes false.
        int importance = isVideoCall ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(AST_VOIP_NOTIFICATION_CHANNEL, name, importance);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Display default incoming call notification managed by inside the plugin
     *
     * @param context           Application Context
     * @param appointmentNumber Appointment number
     */
    public void displayIncomingParticipantCallNotification(Context context, String appointmentNumber, String participantName, String participantImage) {
        // appointmentNumber is shown as the room name, and no queue id or position is passed.
        if (isShowDefaultNotification()) {
            displayIncomingCallNotification(context, appointmentNumber, null, null, participantName, participantImage, NotificationType.APPOINTMENT_VOIP_NOTIFICATION);
        }
    }

    /**
     * Display default incoming call notification managed by inside the plugin
     *
     * @param context       Application Context
     * @param queueName     Name of the queue to be shown on the notification
     * @param queueCoreId   Queue client id
     * @param queuePosition Position of the client in queue
     */
    public void displayIncomingQueueCallNotification(Context context, String queueName, String queueCoreId, Integer queuePosition) {
        // queueName becomes the first line of the text, with queueCoreId below it when non-empty.
        if (isShowDefaultNotification()) {
            displayIncomingCallNotification(context, queueName, queuePosition, queueCoreId, null, null, NotificationType.QUEUE_VOIP_NOTIFICATION);
        }
    }

    public Notification fakeNotification(Context context) {

        LogService.debug(TAG, "fakeNotification fired");

        // Built on the VoIP channel with an empty title and text, and returned without being
        // posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ASTNotificationManager.getInstance().getAstVoipNotificationChannel())
                .setContentTitle("")
                .setContentText("");

        return builder.build();
    }

    /**
     * Get external (company to be shown) logo resource id for notification
     *
     * @return logo resource id
     */
    public int getExternalLogoResourceId() {
        return externalLogoResourceId;
    }

    /**
     * Get project resource of the notification icon
     *
     * @return Project resource id of the notification icon
     */
    public int getNotificationIconResourceId() {
        return this.notificationIconResourceId;
    }

    /**
     * Title of the default notification
     */
    public String getNotificationTitle() {
        return this.notificationTitle;
    }

    /**
     * Get visibility of the notification on the screen with specified id
     * 
     * @param context Application context
     * @param notificationId Notification identifier integer
     * @return true if an active notification with the id exists, false if not
     */
    public boolean isNotificationVisible(Context context, int notificationId) {

        LogService.debug(TAG, "isNotificationVisible fired");

        // A null manager yields false even when notifications are on screen, for example before
        // any incoming-call or update notification was shown.
        if (notificationManager == null) {
            LogService.debug(TAG, "isNotificationVisible: notificationManager is null!");
            return false;
        }

        // getActiveNotifications lists only this app's notifications. The match is on id alone,
        // ignoring the tag.
        StatusBarNotification [] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications) {
            if (notification.getId() == notificationId)
                return true;
        }

        return false;
    }

    /**
     * Show default incoming call notification or not
     *
     * @return Incoming call notification visible or not
     */
    public boolean isShowDefaultNotification() {
        return this.showDefaultIncomingCallNotification;
    }

    public void setExternalLogoResourceId(int externalLogoResourceId) {
        this.externalLogoResourceId = externalLogoResourceId;
    }

    /**
     * Set notification icon resource
     *
     * @param resourceName Notification icon project resource id
     */
    public void setNotificationIconResourceId(int resourceName) {
        this.notificationIconResourceId = resourceName;
    }

    /**
     * Set notification title
     *
     * @param title Title of the default notification
     */
    public void setNotificationTitle(String title) {
        this.notificationTitle = title;
    }

    /**
     * Set to show default incoming call notification or not
     *
     * @param showDefaultNotification Flag to show default incoming call notification or not
     */
    public void setShowDefaultNotification(boolean showDefaultNotification) {
        this.showDefaultIncomingCallNotification = showDefaultNotification;
    }

    /**
     * Show tablet installation update notification
     *
     * @param context Application Context
     * @param resourceId resource id of the icon of the notification
     */
    public void showUpdateNotification(Context context, int resourceId, JSONObject notificationBody) {

        // The localized defaults stay in place unless the JSON below yields replacements.
        String notificationTitle = LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_update_notification_title);
        String notificationText = LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_update_notification_text);

        try {

            String deviceLocale = Locale.getDefault().getLanguage();
            // Expects "custom" to be a string that itself holds JSON, with an "a" object whose
            // "title" and "text" objects are keyed by language code. If the device language is
            // "de" and title is {"en":..,"tr":..}, there is no "de" key, so the "tr" entry is
            // used.
            JSONObject customObj = new JSONObject(notificationBody.getString("custom"));
            JSONObject aObj = customObj.getJSONObject("a");
            JSONObject notificationTitleObject = aObj.getJSONObject("title");
            JSONObject notificationTextObject = aObj.getJSONObject("text");

            notificationTitle = notificationTitleObject.has(deviceLocale) ? notificationTitleObject.getString(deviceLocale) : notificationTitleObject.getString("tr");
            // Any exception, such as a missing key or a null body, is caught silently. If the
            // title was already read when the text lookup fails, the new title is kept with the
            // default text.
            notificationText = notificationTextObject.has(deviceLocale) ? notificationTextObject.getString(deviceLocale) : notificationTextObject.getString("tr");

        } catch (Exception e) {

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,  getAstUpdateNotificationChannel())
                .setSmallIcon(resourceId)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The manager is stored in the shared field, and the update channel is created before
        // notify, as Android 8 and later require.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createUpdateNotificationChannel(notificationManager);
        // Posted without a tag under one fixed id, so each new update notice replaces the previous
        // one.
        notificationManager.notify(getAstUpdateNotificationId(), builder.build());
    }

    /**
     * Stop ongoing call notification
     */
    public void stopOngoingCallNotification(Context context) {

        LogService.debug(TAG, "stopOngoingCallNotification fired");

        Intent unRegisterIntent = new Intent(HANGUP_RECEIVER);
        // Sends the same HANGUP_RECEIVER broadcast as the hang-up action, but carrying
        // hangUpButtonClicked set to false.
        unRegisterIntent.putExtra("hangUpButtonClicked", false);

        PendingIntent unRegisterPendingIntent = PendingIntent.getBroadcast(context, STOP_MEETING_PENDING_INTENT_REQUEST_CODE, unRegisterIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {
            // send() throws CanceledException if the PendingIntent was cancelled; that case is
            // only logged.
            unRegisterPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            LogService.debug(TAG, "unregister: PendingIntent.CanceledException: " + e.getMessage());
        }
    }

    public int getFullScreenPendingIntentRequestCode() {
        return FULL_SCREEN_PENDING_INTENT_REQUEST_CODE;
    }

    public int getRejectPendingIntentRequestCode() {
        return REJECT_PENDING_INTENT_REQUEST_CODE;
    }

    public int getAstOngoingCallNotificationId() {
        return AST_ONGOING_CALL_NOTIFICATION_ID;
    }

    public int getAstIncomingQueueCallNotificationId() {
        return AST_INCOMING_QUEUE_CALL_NOTIFICATION_ID;
    }

    public int getAstIncomingParticipantCallNotificationId() {
        return AST_INCOMING_PARTICIPANT_CALL_NOTIFICATION_ID;
    }

    /**
     * The channel id passed to both NotificationCompat.Builder in displayIncomingCallNotification
     * and createVoIPNotificationChannel.
     */
    public String getAstVoipNotificationChannel() {
        return AST_VOIP_NOTIFICATION_CHANNEL;
    }

    /**
     * Used by both notify and cancel, so a posted incoming-call notification and its removal refer
     * to the same entry.
     */
    public String getAstVoipNotificationTag() {
        return AST_VOIP_NOTIFICATION_TAG;
    }

    public int getAstUpdateNotificationId() {
        return AST_UPDATE_NOTIFICATION_ID;
    }

    /**
     * Matches the id createUpdateNotificationChannel gives the channel, which must exist before
     * showUpdateNotification posts to it.
     */
    public String getAstUpdateNotificationChannel() {
        return AST_UPDATE_NOTIFICATION_CHANNEL;
    }
}
