package app.jalromex.core;

import org.json.JSONObject;

/**
 * The signalling events that SignallingManager hands on through SessionManager.callEventHandler.
 * Every callback defaults to a no-op, so implementers override only the events they use.
 */
public interface CallStateListener {
    default void onAgentOnline() {}
    default void onAgentOnlineError(String error) {}
    default void onOccupied() {}
    default void onReplaceSocket() {}
    default void onSocketReplaced() {}
    default void onPeerReconnecting(SignallingUser peer) {}
    default void onPeerLeft(SignallingUser peer) {}
    default void onPeerAdded(SignallingUser peer) {}
    default void onPeerRejected(SignallingUser peer) {}
    default void onCall(JSONObject payload, String callEventId, RoomTopology topology, String serverName, String janusAuthToken, Boolean simulcast) {}
    default void onConnectingCallError() {}
    default void onConnectingCallError(SignallingUser peer) {}
    default void onMediaState(JSONObject payload, boolean sound, boolean camera) {}
    default void onPutOnHold(JSONObject payload) {}
    default void onTakeOffHold(JSONObject payload, JSONObject mediaState) {}
    default void onKick() {}
    default void onBlurRemoteVideo(Long participantId, boolean blur) {}
    default void onRemoteAction(RemoteActionRequest request) {}
    default void onPayload(JSONObject payload) {}
}
