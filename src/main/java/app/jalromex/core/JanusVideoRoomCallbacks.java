/*
 * Receives video-room plugin callbacks for a JanusVideoRoomHandler, writes room state back into
 * that handler and reports events to the JavaScript side as JSON through the handler's
 * communicator. onEvent stores the attached plugin handle, which a later "joined" message reads
 * together with the session id, so attachment has to come first. Messages are dispatched on their
 * videoroom field: "joined" records the ids, reports success and attaches a remote feed per listed
 * publisher, while "destroyed" and "event" report teardown, new publishers, leaves, unpublishes
 * and errors. An SDP answer is then forwarded unless an event branch returned early, and the
 * remaining lifecycle callbacks only log.
 */
package app.jalromex.core;

import android.text.TextUtils;

import org.apache.cordova.PluginResult;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JanusVideoRoomCallbacks implements CallEventHandler {

    /**
     * Shared mutable state: these callbacks write pluginHandle, pendingRoomId, privateId,
     * roomCreated and pendingCandidates on it, and read communicator and janusSession from it.
     */
    public final JanusVideoRoomHandler handler;


    public JanusVideoRoomCallbacks(JanusVideoRoomHandler handler) {
        this.handler = handler;
    }


    @Override
    public void onEvent(JanusPluginHandle pluginHandle) {
        LogService.debug("JanusPublisherPluginCallbacks", "success");
        // Stored before JS is notified, so the handle id is available when the "joined" message is
        // handled; a failed send is only logged.
        handler.pluginHandle = pluginHandle;
        JanusCordovaCommunicator communicator = handler.communicator;
        LogService.debug("ASTJanusCordovaCommunicator", "onPluginAttachSuccess");
        try {
            JSONObject event = new JSONObject();
            event.put("type", "onPluginAttachSuccess");
            communicator.sendToJs(event);
        } catch (Exception e) {
            LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
        }
    }

    @Override
    public void onTakeOffHold(JSONObject msg, JSONObject jsep) {
        LogService.debug("JanusPublisherPluginCallbacks", "JanusPublisherPluginCallbacks onMessage: " + msg.toString());
        // optString yields an empty string when the field is absent, which skips every room branch
        // and goes straight to the SDP and result checks.
        String room = msg.optString("videoroom");

        if (!TextUtils.isEmpty(room)) {
            if (room.equals("joined")) {
                // optLong gives 0 for a missing field, so absent ids are stored as zero.
                handler.pendingRoomId = BigInteger.valueOf(msg.optLong("id"));
                handler.privateId = BigInteger.valueOf(msg.optLong("private_id"));

                LogService.debug("JanusPublisherPluginCallbacks", "Successfully joined room with id: " + handler.pendingRoomId);

                JanusCordovaCommunicator communicator = handler.communicator;
                BigInteger myId = handler.pendingRoomId;
                BigInteger myPrivateId = handler.privateId;
                BigInteger sessionId = handler.janusSession.sessionId;
                BigInteger pluginHandleId = handler.pluginHandle.handleId;
                LogService.debug("ASTJanusCordovaCommunicator", "onJoinRoomSuccess");
                try {
                    JSONObject event = new JSONObject();
                    event.put("type", "onJoinRoomSuccess");
                    event.put("myId", myId);
                    event.put("myPrivateId", myPrivateId);
                    event.put("sessionId", sessionId);
                    event.put("pluginHandleId", pluginHandleId);
                    // Sent directly as an OK plugin result with keepCallback set, so the same JS
                    // callback stays registered for later results; the other events go through
                    // sendToJs instead.
                    PluginResult result = new PluginResult(PluginResult.Status.OK, event);
                    result.setKeepCallback(true);
                    communicator.callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    LogService.error("ASTJanusCordovaCommunicator", "disconnect sendByeMessage ", e);
                }

                // Each publisher's display field holds a JSON string that is parsed into an
                // object. Entries whose display is missing or unparseable, or whose id is 0 (also
                // the value for a missing id), are skipped; every other entry gets its own
                // remote-feed plugin attached with that id and display.
                JSONArray list = msg.optJSONArray("publishers");
                if (list != null && list.length() > 0) {
                    LogService.debug("JanusPublisherPluginCallbacks", "Got a list of available publishers/feeds:" + list);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj = list.optJSONObject(i);
                        LogService.debug("JanusPublisherPluginCallbacks", "Publisher: " + obj.toString());
                        BigInteger id = BigInteger.valueOf(obj.optLong("id"));
                        JSONObject display = null;
                        try {
                            if (obj.has("display") && !obj.isNull("display")) {
                                display = new JSONObject(obj.getString("display"));
                            }
                        } catch (JSONException e) {
                            LogService.error("JanusPublisherPluginCallbacks", "joined: publisher.getString(display) exception: ", e);
                        }
                        if (display == null || id.equals(BigInteger.ZERO)) {
                            continue;
                        }
                        LogService.debug("ASTJanusVideoRoomHandler", "newRemoteFeed");
                        handler.janusSession.attachPlugin(new JanusVideoRoomRemoteFeedCallbacks(handler, id, display));
                    }
                }
            }

            if (room.equals("destroyed")) {
                LogService.debug("JanusPublisherPluginCallbacks", "The room has been destroyed!");
                JanusCordovaCommunicator communicator = handler.communicator;
                LogService.debug("ASTJanusCordovaCommunicator", "onDestroyedVideoRoom");
                try {
                    JSONObject event = new JSONObject();
                    event.put("type", "onDestroyedVideoRoom");
                    communicator.sendToJs(event);
                } catch (Exception e) {
                    LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
                }
            }

            // A non-empty publishers list takes priority: feeds are attached and the method
            // returns before leaving, unpublished, hangup, error, the SDP and the result are
            // looked at.
            if (room.equals("event")) {
                JSONArray list = msg.optJSONArray("publishers");
                if (list != null && list.length() > 0) {
                    LogService.debug("JanusPublisherPluginCallbacks", "Got a list of available publishers/feeds:" + list);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj = list.optJSONObject(i);
                        LogService.debug("JanusPublisherPluginCallbacks", "Publisher: " + obj.toString());
                        BigInteger id = BigInteger.valueOf(obj.optLong("id"));
                        JSONObject display = null;
                        try {
                            if (obj.has("display") && !obj.isNull("display")) {
                                display = new JSONObject(obj.getString("display"));
                            }
                        } catch (JSONException e) {
                            LogService.error("JanusPublisherPluginCallbacks", "event: publisher.getString(display) exception: ", e);
                        }
                        if (display == null || id.equals(BigInteger.ZERO)) {
                            continue;
                        }
                        LogService.debug("ASTJanusVideoRoomHandler", "newRemoteFeed");
                        handler.janusSession.attachPlugin(new JanusVideoRoomRemoteFeedCallbacks(handler, id, display));
                    }
                    return;
                }

                // "ok" means this participant left. The first time, with roomCreated false, a
                // "kicked" reason raises onKickedFromRoom and any other reason onPublisherLeft,
                // then roomCreated is set so later "ok" leaves report nothing. Any other value is
                // a feed id.
                String leaving = msg.optString("leaving");
                if (!TextUtils.isEmpty(leaving)) {
                    String reason = msg.optString("reason");
                    if (leaving.equals("ok")) {
                        if (!handler.roomCreated) {
                            if (reason.equals("kicked")) {
                                LogService.debug("JanusPublisherPluginCallbacks", "We have been kicked out of the room!");
                                JanusCordovaCommunicator communicator = handler.communicator;
                                LogService.debug("ASTJanusCordovaCommunicator", "onKickedFromRoom");
                                try {
                                    JSONObject event = new JSONObject();
                                    event.put("type", "onKickedFromRoom");
                                    communicator.sendToJs(event);
                                } catch (Exception e) {
                                    LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
                                }
                            } else {
                                handler.communicator.onPublisherLeft();
                            }
                            handler.roomCreated = true;
                        }
                    } else {
                        // A pending id is removed from handler.pendingCandidates; any other id
                        // is reported as a remote leave.
                        String remoteFeedStr = handler.pendingCandidates
                                .stream()
                                .filter(s -> (leaving).equals(s))
                                .findFirst()
                                .orElse(null);
                        if (remoteFeedStr != null) {
                            handler.pendingCandidates.remove(leaving);
                        } else {
                            handler.communicator.onRemotePublisherLeft(leaving);
                        }
                    }
                    return;
                }

                String unpublished = msg.optString("unpublished");
                if (!TextUtils.isEmpty(unpublished)) {
                    // Unlike a leave, an "ok" unpublish reports onPublisherLeft every time,
                    // whatever roomCreated holds, and then sets it.
                    if (unpublished.equals("ok")) {
                        handler.communicator.onPublisherLeft();
                        handler.roomCreated = true;
                    } else {
                        // Same lookup as for a leaving id: a pending id is dropped from
                        // pendingCandidates, any other id is reported as a remote publisher
                        // leaving.
                        String remoteFeedStr = handler.pendingCandidates
                                .stream()
                                .filter(s -> (unpublished).equals(s))
                                .findFirst()
                                .orElse(null);
                        if (remoteFeedStr != null) {
                            handler.pendingCandidates.remove(unpublished);
                        } else {
                            handler.communicator.onRemotePublisherLeft(unpublished);
                        }
                    }
                    return;
                }

                String hangup = msg.optString("hangup");
                if (!TextUtils.isEmpty(hangup)) {
                    LogService.debug("JanusPublisherPluginCallbacks", "SfuVideoRoom: Hang up received on sfu video room service.");
                    return;
                }

                String error = msg.optString("error");
                if (!TextUtils.isEmpty(error)) {
                    // optInt gives 0 when the code is absent, so only an explicit 426 with a live
                    // session raises onNoSuchRoomError; every error is logged and ends handling.
                    Integer errorCode = msg.optInt("error_code");
                    if (errorCode.equals(426) && handler.janusSession != null) {
                        handler.communicator.onNoSuchRoomError();
                    }
                    LogService.error("JanusPublisherPluginCallbacks", "SfuVideoRoom: Error received on sfu video room service." + msg);
                    return;
                }
            }
        }

        // Reached for an empty room value, for "joined" and "destroyed", and for an "event" that
        // matched none of the returning branches. Only an SDP of type "answer" is forwarded to JS;
        // any other type is dropped.
        if (jsep != null) {
            LogService.debug("JanusPublisherPluginCallbacks", "SfuVideoRoom: Handling SDP as well... " + jsep);
            if (jsep.optString("type").equals("answer")) {
                JanusCordovaCommunicator communicator = handler.communicator;
                LogService.debug("ASTJanusCordovaCommunicator", "sessionReceiveMessage");
                try {
                    JSONObject event = new JSONObject();
                    event.put("type", "sessionReceiveMessage");
                    event.put("jsep", jsep);
                    communicator.sendToJs(event);
                } catch (Exception e) {
                    LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
                }
            }
        }

        // A "done" result is only logged.
        String result = msg.optString("result");
        if (result.equals("done")) {
            LogService.debug("JanusPublisherPluginCallbacks", "SfuVideoRoom: janus plugin closed the echo test ");
        }
    }

    /**
     * This and the next four callbacks only log, with no state change and nothing sent to JS.
     */
    @Override
    public void onKick() {
        LogService.debug("JanusPublisherPluginCallbacks", "webRtcState");
    }

    @Override
    public void onHangUp() {
        LogService.debug("JanusPublisherPluginCallbacks", "mediaState");
    }

    @Override
    public void onReconnect() {
        LogService.debug("JanusPublisherPluginCallbacks", "slowLink");
    }

    @Override
    public void onStart() {
        LogService.debug("JanusPublisherPluginCallbacks", "onDetached");
    }

    @Override
    public void onReplaceSocket() {
        LogService.debug("JanusPublisherPluginCallbacks", "onCleanup");
    }

    @Override
    public void onMessage(String errorMessage) {
        LogHelper.logError("onCallbackError: ", errorMessage, "JanusPublisherPluginCallbacks");
        JanusCordovaCommunicator communicator = handler.communicator;
        LogService.debug("ASTJanusCordovaCommunicator", "onPluginAttachError");
        try {
            JSONObject event = new JSONObject();
            event.put("type", "onPluginAttachError");
            event.put("error", errorMessage);
            communicator.sendToJs(event);
        } catch (Exception e) {
            LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
        }
    }

}
