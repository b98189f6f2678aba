package app.jalromex.core;

import android.util.Base64;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Peer events of one SFU subscriber session: the local answer goes to the signal server as
 * subscriber_session_ready, candidates trickle on the subscriber handle, and tracks and endings
 * reach the call manager.
 */
public final class SubscriberSessionCallback implements SignalListener {
    public final SfuCaller caller;
    public final JSONObject display;
    public final BigInteger handleId;
    public final BigInteger janusSessionId;

    public SubscriberSessionCallback(SfuCaller caller, JSONObject display, BigInteger handleId, BigInteger janusSessionId) {
        this.caller = caller;
        this.display = display;
        this.handleId = handleId;
        this.janusSessionId = janusSessionId;
    }

    public JanusPluginHandle handle() {
        return (JanusPluginHandle) caller.subscriberSessions.get(handleId);
    }

    @Override
    public void onSignalEvent(RtcSession session) {
    }

    /**
     * The subscriber session is gone: it leaves the call manager's sessions.
     */
    @Override
    public void onSessionDisconnected(UUID sessionKey) {
        RTCCallManager callManager = caller.callManager;
        LogService.debug("RTCCallManager", "onSubscriberSessionDisconnected sessionKey: " + sessionKey);
        RtcSession session = callManager.findSession(sessionKey);
        if (session != null) {
            callManager.sessions.remove(session);
            if (session.sessionInfo != null) {
                callManager.callListener.onUserJoined(session, session.sessionInfo);
            }
        }
    }

    @Override
    public void onIceCandidate(UUID sessionKey, IceCandidate candidate) {
        JanusPluginHandle handle = handle();
        if (handle != null) {
            handle.sendTrickleCandidate(candidate);
        }
    }

    @Override
    public void onIceGatheringChanged(UUID sessionKey, PeerConnection.IceGatheringState state) {
        JanusPluginHandle handle = handle();
        if (handle != null && PeerConnection.IceGatheringState.COMPLETE.equals(state)) {
            handle.sendTrickleCandidate(null);
        }
    }

    /**
     * The local answer, Base64 encoded as the publisher's offer is, with the Janus session and
     * subscriber handle it belongs to.
     */
    @Override
    public void onSessionDescription(UUID sessionKey, SessionDescription description) {
        if (!SessionDescription.Type.ANSWER.equals(description.type)) {
            return;
        }
        try {
            JSONObject jsep = new JSONObject();
            jsep.put("type", description.type.canonicalForm());
            jsep.put("sdp", description.description);
            JSONObject sessionData = new JSONObject(caller.requestBody.toString());
            sessionData.put("jsep", Base64.encodeToString(jsep.toString().getBytes(), Base64.NO_WRAP));
            sessionData.put("encoded", true);
            sessionData.put("sessionId", janusSessionId);
            sessionData.put("pluginHandleId", handleId);
            sessionData.put("room", caller.roomId);
            SocketMessenger.getInstance().sendSubscriberSessionReady(sessionData).whenComplete((unused, error) -> {
                if (error != null) {
                    LogService.error("SfuCaller", "Error while notifying signal server that subscriber session is ready", (Throwable) error);
                }
            });
        } catch (JSONException e) {
            LogService.error("SfuCaller", "onSubscriberAnswer: ", e);
        }
    }

    @Override
    public void onRemoteVideoTrack(UUID sessionKey, VideoTrack track) {
        RTCCallManager callManager = caller.callManager;
        LogService.debug("RTCCallManager", "onRemoteVideoTrackAdded sessionKey: " + sessionKey);
        RtcSession session = callManager.findSession(sessionKey);
        if (session != null) {
            callManager.callListener.onTrackAdded(session, track);
        }
    }

    @Override
    public void onPeerDisconnected(UUID sessionKey) {
    }

    @Override
    public void onPeerFailed(UUID sessionKey) {
        LogService.debug("RTCCallManager", "onSubscriberConnectionFailed sessionKey: " + sessionKey);
    }

    /**
     * The remote stream arrived: the call is answered.
     */
    @Override
    public void onRemoteStreamAdded(UUID sessionKey) {
        caller.callManager.onSessionAnswered(sessionKey);
    }
}
