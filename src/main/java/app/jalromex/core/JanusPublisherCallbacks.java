/*
 * Reacts to the publisher side of an SFU video room session, keeping all state on the shared
 * SfuCaller. When the plugin handle arrives, it is stored on the caller and the destroy lock is
 * checked; an unlocked session lets the caller create or join the room. Video room events then
 * drive the call. A join starts a WebRTC publisher session from fetched coturn credentials and
 * attaches a remote feed handler for each listed publisher. Later events attach new feeds or
 * handle leaves, unpublishes, hangups and errors, and an SDP answer is forwarded to the publisher
 * session.
 */
package app.jalromex.core;

import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class JanusPublisherCallbacks implements CallEventHandler {
    public final SfuCaller caller;

    public JanusPublisherCallbacks(SfuCaller caller) {
        this.caller = caller;
    }

    @Override
    public void onEvent(JanusPluginHandle pluginHandle) {
        // Must be set before any room event, since the join handling reads
        // caller.videoRoomApi.handleId.
        caller.videoRoomApi = pluginHandle;

        // start destroy lock checking
        SessionManager.getInstance().checkDestroyLock(0).whenComplete(this::onDestroyLockChecked);
    }

    /**
     * Completion of the destroy lock check. An exception fails caller.sessionResult, and a locked
     * session reports a disconnect instead of joining. Only an unlocked session proceeds to
     * createOrJoinRoom.
     */
    public void onDestroyLockChecked(Boolean isLocked, Throwable exception) {
        if (exception != null) {
            LogService.error("JanusPublisherPluginCallbacks", "Error while checking destroy lock", exception);
            caller.sessionResult.completeExceptionally(exception);
        }
        else if (isLocked) {
            caller.callManager.sessionHandler.onDisconnected();
        }
        else {
            caller.createOrJoinRoom();
        }
    }

    @Override
    public void onMessage(String text) {

    }

    /**
     * Dispatches on the 'videoroom' field; the joined, destroyed and event checks are independent
     * ifs, but at most one matches the same string. Inside 'event', the first non-empty case among
     * publishers, leaving, unpublished, hangup and error returns early. So the jsep and result
     * checks at the end run only for joined, destroyed or an event that matched none of them.
     */
    @Override
    public void onTakeOffHold(JSONObject data, JSONObject jsep) {
        LogService.debug("JanusPublisherPluginCallbacks", "onMessage: " + data.toString());
        String videoRoomEvent = data.optString("videoroom");

        if (!TextUtils.isEmpty(videoRoomEvent)) {
            if (videoRoomEvent.equals("joined")) {
                // optLong yields 0 for a missing field, so a reply without 'id' or 'private_id'
                // stores zero.
                caller.publisherHandleId = BigInteger.valueOf(data.optLong("id"));
                caller.subscriberHandleId = BigInteger.valueOf(data.optLong("private_id"));
                LogService.debug("JanusPublisherPluginCallbacks", "Successfully joined room with id: " + caller.publisherHandleId);
                BigInteger sessionId = caller.videoRoom.sessionId;
                BigInteger handleId = caller.videoRoomApi.handleId;
                try {
                    // Initialize WebRTC and join SDP exchange
                    ApiResponse response = TurnCredentialsApi.fetchCoturnCredentials(caller.application);
                    JSONObject coturnResponse = new JSONObject(response.responseBody);
                    // The configuration value must equal an IceTransportsType constant name, or
                    // valueOf throws and the catch below fails the session.
                    PeerConnection.IceTransportsType iceTransportsType = PeerConnection.IceTransportsType.valueOf(ConfigurationUtil.findConfigurationMatch(caller.configurations, 3, 9).value);

                    JSONArray uris = coturnResponse.getJSONArray("uris");
                    ArrayList<String> iceURIList = new ArrayList<>();

                    // Copies every URI from the coturn response in order; an empty 'uris' array
                    // gives an empty list.
                    for (int i = 0; i < uris.length(); i++) {
                        iceURIList.add(uris.getString(i));
                    }

                    // Builds the publisher call state from the SFU topology, the caller's room and
                    // call event ids, the ICE policy, the URI list and the two credential strings
                    // from the response.
                    CallState callState = new CallState();
                    callState.owner = RoomTopology.SFU;
                    callState.muted = true;
                    callState.videoEnabled = true;
                    callState.enabled = true;
                    callState.startTime = caller.roomId;
                    callState.iceTransportsType = iceTransportsType;
                    callState.participants = iceURIList;
                    callState.name = coturnResponse.getString("username");
                    callState.url = coturnResponse.getString("password");
                    callState.sessionId = caller.callEventId;

                    CallConfig callConfig = new CallConfig(callState);
                    caller.publisher = new RtcSession(caller.application, callConfig, new SfuPeerObserver(caller));
                    caller.publisher.start(true);
                } catch (Exception e) {
                    // A failure anywhere from the credential fetch to start fails
                    // caller.sessionResult. Processing still continues to the publisher list
                    // below.
                    caller.sessionResult.completeExceptionally(e);
                }
                // Publishers already in the room at join time each get their own remote feed
                // plugin attachment through caller.videoRoom.
                JSONArray list = data.optJSONArray("publishers");
                if (list != null && list.length() > 0) {
                    LogService.debug("JanusPublisherPluginCallbacks", "Got a list of available publishers/feeds:" + list);

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject publisher = list.optJSONObject(i);
                        LogService.debug("JanusPublisherPluginCallbacks", "Publisher: " + publisher.toString());
                        BigInteger id = BigInteger.valueOf(publisher.optLong("id"));
                        JSONObject talking = null;
                        try {
                            // 'display' holds a JSON object encoded as a string. A missing, null
                            // or unparsable value leaves talking null, so that publisher is
                            // skipped.
                            if (publisher.has("display") && !publisher.isNull("display")) {
                                talking = new JSONObject(publisher.getString("display"));
                            }
                        }
                        catch (JSONException e) {
                            LogService.error("JanusPublisherPluginCallbacks", "joined: publisher.getString(display) exception: ", e);
                        }
                        // An id of zero, which optLong returns for a missing 'id', is also
                        // skipped.
                        if (!id.equals(BigInteger.ZERO) && talking != null) {
                            LogService.debug("SfuCaller", "newRemoteFeed");
                            caller.videoRoom.attachPlugin(new JanusRemoteFeedCallbacks(caller, id, talking));
                        }
                    }
                }
            }
            if (videoRoomEvent.equals("destroyed")) {
                LogService.debug("JanusPublisherPluginCallbacks", "The room has been destroyed!");
                LogService.debug("SfuCaller", "onDestroyedVideoRoom");
                LogService.debug("RTCCallManager", "onDestroyedVideoRoom");
                caller.callManager.endCall(null);
            }
            if (videoRoomEvent.equals("event")) {
                // Publishers announced in a later event are attached the same way as at join.
                // Handling then stops without looking at leaving, unpublished or errors in the
                // same message.
                JSONArray list = data.optJSONArray("publishers");
                if (list != null && list.length() > 0) {
                    LogService.debug("JanusPublisherPluginCallbacks", "Got a list of available publishers/feeds:" + list);

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject publisher = list.optJSONObject(i);
                        LogService.debug("JanusPublisherPluginCallbacks", "Publisher: " + publisher.toString());
                        BigInteger id = BigInteger.valueOf(publisher.optLong("id"));
                        JSONObject talking = null;
                        try {
                            if (publisher.has("display") && !publisher.isNull("display")) {
                                talking = new JSONObject(publisher.getString("display"));
                            }
                        }
                        catch (JSONException e) {
                            LogService.error("JanusPublisherPluginCallbacks", "event: publisher.getString(display) exception: ", e);
                        }
                        if (!id.equals(BigInteger.ZERO) && talking != null) {
                            LogService.debug("SfuCaller", "newRemoteFeed");
                            caller.videoRoom.attachPlugin(new JanusRemoteFeedCallbacks(caller, id, talking));
                        }
                    }

                    return;
                }

                // 'ok' means this client left. Any other non-empty value is the id of a
                // participant who left.
                String leaving = data.optString("leaving");
                if (!TextUtils.isEmpty(leaving)) {
                    String reason = data.optString("reason");
                    if (leaving.equals("ok")) {
                        // That's us
                        if (!caller.connected) {
                            // A kick ends the call; any other reason destroys the video room
                            // instead.
                            if (reason.equals("kicked")) {
                                LogService.debug("JanusPublisherPluginCallbacks", "We have been kicked out of the room!");
                                LogService.debug("SfuCaller", "onKickedFromRoom");
                                LogService.debug("RTCCallManager", "onKickedFromRoom");
                                caller.callManager.endCall(null);
                            }
                            else {
                                LogService.debug("SfuCaller", "onPublisherLeft");
                                caller.videoRoom.destroy(Boolean.TRUE, null, Boolean.TRUE, null);
                            }
                            caller.connected = true;
                        }
                    }
                    else {
                        // Check if it is pending candidates
                        String maybePending = caller.pendingCandidates
                            .stream()
                            .filter(i -> leaving.equals(i))
                            .findFirst()
                            .orElse(null);

                        // A pending id is removed from pendingCandidates; any other id is
                        // reported as a remote leave.
                        if (maybePending != null) {
                            caller.pendingCandidates.remove(leaving);
                        }
                        else {
                            LogService.debug("SfuCaller", "onRemotePublisherLeft");
                            caller.callManager.onRemotePublisherLeft(leaving);
                        }
                    }

                    return;
                }

                // Mirrors the leaving case, with one difference for 'ok'. It destroys the room and
                // sets connected without the kick check or the connected guard. Other values go
                // through the same exact-match pending-candidate lookup.
                String unpublished = data.optString("unpublished");
                if (!TextUtils.isEmpty(unpublished)) {
                    if (unpublished.equals("ok")) {
                        // That's us
                        LogService.debug("SfuCaller", "onPublisherLeft");
                        caller.videoRoom.destroy(Boolean.TRUE, null, Boolean.TRUE, null);
                        caller.connected = true;
                    }
                    else {
                        // Check if it is pending candidates
                        String maybePending = caller.pendingCandidates
                            .stream()
                            .filter(i -> unpublished.equals(i))
                            .findFirst()
                            .orElse(null);

                        if (maybePending != null) {
                            caller.pendingCandidates.remove(unpublished);
                        }
                        else {
                            LogService.debug("SfuCaller", "onRemotePublisherLeft");
                            caller.callManager.onRemotePublisherLeft(unpublished);
                        }
                    }

                    return;
                }

                // A hangup is only logged. The return still keeps the jsep and result checks from
                // running for this message.
                String hangup = data.optString("hangup");
                if (!TextUtils.isEmpty(hangup)) {
                    LogService.debug("JanusPublisherPluginCallbacks", "SfuVideoRoom: Hang up received on sfu video room service.");
                    return;
                }

                String error = data.optString("error");
                if (!TextUtils.isEmpty(error)) {
                    // optInt gives 0 for a missing code. Only code 426 with caller.videoRoom set
                    // ends the call, and every error, 426 or not, is logged and stops processing.
                    if (Integer.valueOf(data.optInt("error_code")).equals(426)) {
                        // room has not been found
                        if (caller.videoRoom != null) {
                            LogService.debug("SfuCaller", "onNoSuchRoomError");
                            caller.callManager.endCall(null);
                        }
                    }
                    LogService.error("JanusPublisherPluginCallbacks", "SfuVideoRoom: Error received on sfu video room service." + data.toString());
                    return;
                }
            }
        }

        // Any payload?
        if (jsep != null) {
            LogService.debug("JanusPublisherPluginCallbacks", "SfuVideoRoom: Handling SDP as well... " + jsep);
            String type = jsep.optString("type");
            // Only an 'answer' is forwarded to the publisher session, as the full jsep JSON
            // string. Other jsep types are ignored here.
            if (type.equals("answer")) {
                // this is the answer state
                caller.publisher.receiveMessage(jsep.toString());
            }
        }

        // optString turns a missing 'result' into a non-match instead of an exception.
        String e = data.optString("result");
        if (e.equals("done")) {
            LogService.debug("JanusPublisherPluginCallbacks", "SfuVideoRoom: janus plugin closed the echo test ");
        }
    }

    /**
     * onKick, onStart, onReplaceSocket, onReconnect and onHangUp do nothing for the publisher
     * handle, like onMessage above. Its signals arrive through onEvent and onTakeOffHold.
     */
    @Override
    public void onKick() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onReplaceSocket() {

    }

    @Override
    public void onReconnect() {

    }

    @Override
    public void onHangUp() {
    }
}
