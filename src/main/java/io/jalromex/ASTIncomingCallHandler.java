package io.jalromex;

import android.content.Context;
import android.content.Intent;

import app.jalromex.core.CallPrefs;
import app.jalromex.core.SignalService;

import io.jalromex.manager.notification.ASTNotificationManager;
import io.jalromex.presentation.view.activity.ASTCordovaActivity;
import io.jalromex.util.log.LogService;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent's incoming queue calls. The signal service's notice of a waiting client shows the
 * incoming-call notification; answering tells the signalling server that this agent took the call
 * and opens the agent's screen, rejecting tells it the reason; the server's close_call_screen
 * closes the ringing screen.
 */
public final class ASTIncomingCallHandler {
    private static final String TAG = "ASTIncomingCallHandler";
    private static ASTIncomingCallHandler instance;

    private Context context;
    /** The waiting client's information from get_client_info; null when no call rings. */
    private JSONObject currentCall;
    private Date receivedCallTime;

    public static ASTIncomingCallHandler getInstance() {
        if (instance == null) {
            instance = new ASTIncomingCallHandler();
        }
        return instance;
    }

    /**
     * A client waits in one of the agent's queues: ring with the queue call notification.
     */
    public void receivedSocketNotification(Context context, JSONObject clientInfo) {
        LogService.debug(TAG, "receivedSocketNotification: " + clientInfo);
        if (clientInfo == null) return;
        this.context = context.getApplicationContext();
        currentCall = clientInfo;
        receivedCallTime = new Date();
        Integer position = clientInfo.has("queuePosition") ? clientInfo.optInt("queuePosition") : null;
        ASTNotificationManager.getInstance().displayIncomingQueueCallNotification(this.context,
                clientInfo.optString("queueName"), clientInfo.optString("clientKey"), position);
    }

    /**
     * Takes the ringing call: it is stored for the web app (retrieveIncomingCallData), the server
     * learns when it was received, and then the agent's screen opens. That screen closes the signal
     * socket as it starts, so it opens only once agent_received_call has gone out, or at once when
     * it cannot go out.
     */
    public void answerCall() {
        JSONObject call = currentCall;
        LogService.debug(TAG, "answerCall: " + call);
        if (call == null) return;
        currentCall = null;
        ASTNotificationManager.getInstance().cancelIncomingQueueCallNotification(context);
        CallPrefs.saveIncomingCall(context, call.optString("clientKey"), call.optInt("queueId"));
        Intent screen = new Intent(context, ASTCordovaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            SignalService signalService = SignalService.getInstance();
            signalService.emitCallReceivedTimeFromQueue(signalService.agentInfo, "ANSWERED", receivedCallTime.getTime(),
                    call.optString("callUniqueId"), call.optString("mainCampaignId"), call.optInt("campaignId"), call.optString("clientKey"),
                    args -> context.startActivity(screen));
        } catch (Exception e) {
            LogService.error(TAG, "answerCall error: ", e);
            context.startActivity(screen);
        }
    }

    /**
     * Refuses the ringing call; the reason goes to the server as the call's event type.
     */
    public void rejectCall(String reason) {
        JSONObject call = currentCall;
        LogService.debug(TAG, "rejectCall: " + reason);
        if (call == null) return;
        currentCall = null;
        ASTNotificationManager.getInstance().cancelIncomingQueueCallNotification(context);
        try {
            SignalService signalService = SignalService.getInstance();
            Map<?, ?> agentInfo = signalService.agentInfo;
            Integer userId = Integer.valueOf(String.valueOf(agentInfo.get("userId")));
            signalService.rejectCallFromQueue(userId, reason, receivedCallTime, call.optString("callUniqueId"),
                    call.optString("mainCampaignId"), call.optString("campaignId"), call.optString("clientKey"),
                    args -> LogService.debug(TAG, "agent_reject_received"));
        } catch (Exception e) {
            LogService.error(TAG, "rejectCall error: ", e);
        }
    }

    /**
     * The server closes the call screens of the listed queues: a ringing call of one of them stops
     * ringing and its screen closes.
     */
    public void closeQueueCallScreen(Context context, Integer userId, JSONArray queues) throws JSONException {
        JSONObject call = currentCall;
        LogService.debug(TAG, "closeQueueCallScreen userId: " + userId + " queues: " + queues);
        if (call == null) return;
        for (int i = 0; i < queues.length(); i++) {
            if (String.valueOf(queues.get(i)).equals(call.optString("queueId"))) {
                currentCall = null;
                ASTNotificationManager.getInstance().cancelIncomingQueueCallNotification(context);
                context.sendBroadcast(new Intent("closeCallScreen").setPackage(context.getPackageName()));
                return;
            }
        }
    }
}
