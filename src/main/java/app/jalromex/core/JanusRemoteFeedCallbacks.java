/*
 * Drives one subscriber plugin handle that receives a single remote feed in an SFU video room.
 * onEvent stores the handle, registers it in sfuCaller.subscriberSessions under sfuCaller.lock by
 * handle id, and sends a subscriber join request for feedId. onStart and onReplaceSocket remove
 * that entry under the same lock. onTakeOffHold ends the call on error code 426 while a video room
 * exists, and passes any jsep to subscribeFromVideoRoom. The other callbacks only log.
 */
package app.jalromex.core;

import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class JanusRemoteFeedCallbacks implements CallEventHandler {
    /**
     * Null until onEvent runs; onStart and onReplaceSocket dereference it, so they depend on
     * onEvent having come first.
     */
    public JanusPluginHandle pluginHandle;
    public final BigInteger feedId;
    public final SfuCaller sfuCaller;
    /**
     * Extra options passed unchanged to subscribeFromVideoRoom when a jsep arrives.
     */
    public final JSONObject options;

    public JanusRemoteFeedCallbacks(SfuCaller sfuCaller, BigInteger feedId,JSONObject customJson){
        this.sfuCaller = sfuCaller;
        LogService.debug("JanusRemoteFeedPluginCallbacks", "constructor");
        this.feedId = feedId;
        this.options = customJson;
    }

    @Override
    public void onKick() {
        LogService.debug("JanusRemoteFeedPluginCallbacks", "webRtcState");
    }

    @Override
    public void onReplaceSocket() {
        LogService.debug("JanusRemoteFeedPluginCallbacks", "onCleanup");
        // Holding sfuCaller.lock keeps this removal from interleaving with other access to the
        // shared map that uses the same lock.
        synchronized (sfuCaller.lock) {
            sfuCaller.subscriberSessions.remove(this.pluginHandle.handleId);
        }
    }

    @Override
    public void onMessage(String error) {
        LogHelper.logError("onCallbackError: ", error, "JanusRemoteFeedPluginCallbacks");
    }

    @Override
    public void onReconnect() {
        LogService.debug("JanusRemoteFeedPluginCallbacks", "slowLink");
    }

    @Override
    public void onStart() {
        LogService.debug("JanusRemoteFeedPluginCallbacks", "onDetached");
        synchronized (sfuCaller.lock) {
            sfuCaller.subscriberSessions.remove(this.pluginHandle.handleId);
        }
    }

    @Override
    public void onHangUp() {
        LogService.debug("JanusRemoteFeedPluginCallbacks", "mediaState");
    }

    //You have to use the pluginHandle sent by this callback to call the function
    @Override
    public void onEvent(JanusPluginHandle pluginHandle) {
        LogService.debug("JanusRemoteFeedPluginCallbacks", "success");
        // Stored first so that the map entry and the join request below both use this handle.
        this.pluginHandle = pluginHandle;
        synchronized (sfuCaller.lock) {
            sfuCaller.subscriberSessions.put(this.pluginHandle.handleId, this.pluginHandle);
        }

        JSONObject message = new JSONObject();
        try {
            // The request has the shape
            // {"request":"join","room":roomId,"ptype":"subscriber","feed":feedId,"private_id":subscriberHandleId},
            // naming the feed this handle receives.
            message.put("request", "join");
            message.put("room", sfuCaller.roomId);
            message.put("ptype", "subscriber");
            message.put("feed", feedId);
            LogService.info("JanusRemoteFeedPluginCallbacks", "private_id: " + sfuCaller.subscriberHandleId);
            message.put("private_id", sfuCaller.subscriberHandleId);
            this.pluginHandle.sendMessage(message, null, null);
        } catch (JSONException e) {
            LogService.error("JanusRemoteFeedPluginCallbacks", "success exception in creating message: ", e);
        }
    }

    @Override
    public void onTakeOffHold(JSONObject msg, JSONObject jsep) {
        LogService.debug("JanusRemoteFeedPluginCallbacks", "onMessage: " + msg.toString());
        String event_name = msg.optString("videoroom");

        String error = msg.optString("error");
        // An empty error string selects event handling; otherwise only error code 426 is acted on.
        if (TextUtils.isEmpty(error)) {
            // check if an event is coming
            if (!TextUtils.isEmpty(event_name)) {
                if (event_name.equals("attached")) {
                    Long feedId = msg.optLong("id"); //PUBLISHER id

                    BigInteger unionId = BigInteger.valueOf(feedId);
                    JSONObject display = msg.optJSONObject("display");
                    try {
                        if (msg.has("display") && !msg.isNull("display")) {
                            JSONObject displayMapping = new JSONObject(msg.getString("display"));
                        }
                    } catch (JSONException e) {
                        LogService.error("JanusRemoteFeedPluginCallbacks", "attached: publisher.getString(display) exception: ", e);
                    }
                } else if (event_name.equals("event")) {
                    LogService.debug("JanusRemoteFeedPluginCallbacks", "SfuVideoRoom: newRemoteFeed onmessage event: " + msg);

                }
            }
        } else if(!TextUtils.isEmpty(error) && Integer.valueOf(msg.optInt("error_code")).equals(426)){
            // check if the room exists
            if(sfuCaller.videoRoom != null){
                LogService.debug("SfuCaller", "onNoSuchRoomError");
                // The call is ended with a null reason.
                sfuCaller.callManager.endCall((CallEndReason) null);
            }
        }

        // Checked after the error branches, so a jsep in the same message is handled either way.
        if (jsep != null) {

            if(sfuCaller.videoRoom != null) {
                // The jsep is handed over with the room's session id and this handle's id, so
                // pluginHandle must already be set by onEvent.
                sfuCaller.subscribeFromVideoRoom(options, sfuCaller.videoRoom.sessionId, pluginHandle.handleId, jsep);
            }
        }
    }


}
