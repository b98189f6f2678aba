/*
 * Declares listener hooks for call lifecycle, peer membership, signalling payloads and connection
 * state, so an implementor overrides only the events it cares about. Peers arrive as
 * SignallingUser objects and raw signalling data as org.json JSONObject values.
 */
package app.jalromex.core;

import org.json.JSONObject;

/**
 * Callback interface for call and signalling events; every callback defaults to a no-op.
 */
public interface CallEvents {
    default void onMessage(String x) {}
    default void onPayload(JSONObject x) {}
    default void onPayloadPair(JSONObject p1, JSONObject p2) {}
    default void onCallEnded() {}
    default void onCallAccepted(SignallingUser user) {}
    default void onCallFailed(SignallingUser user, String error) {}
    default void onCallRejected(SignallingUser user) {}
    default void onError(String error) {}
    default void onPeerAdded(SignallingUser peer) {}
    default void onPeerRemoved(SignallingUser peer) {}
    default void onCallStarted() {}
    default void onUserIdChanged(Long x) {}
    default void onTrackReady(SignallingUser peer) {}
    default void onReconnecting() {}
    default void onStop() { }
    default void onIdle() {}
}
