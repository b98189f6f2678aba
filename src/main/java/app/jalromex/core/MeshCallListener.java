/*
 * Turns the peer connection events of a mesh call into RTCCallManager actions. Local SDP, ICE
 * candidates, gathering changes and hangups become JSON signals sent per session key through
 * sendSignal. Remote tracks, answered streams, failures and disconnects update the manager's
 * session list and notify its callListener. Errors while building or sending a signal are logged
 * and not rethrown.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.UUID;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public final class MeshCallListener implements SignalListener {

	public final CallSessionHandler sessionHandler;

	public MeshCallListener(CallSessionHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}

	/**
	 * Handles a session disconnect. When the last session leaves, the call ends, and whether the local side
	 * asked to end is reported before the flag is reset.
	 */
	@Override
	public void onSessionDisconnected(UUID sessionKey) {
		RTCCallManager callManager = sessionHandler.callSession;
		LogService.debug("RTCCallManager", "onSessionDisconnected sessionKey: " + sessionKey + "sessions: " + callManager.sessions);
		RtcSession session = callManager.findSession(sessionKey);
		// The session is removed before the emptiness checks below, so losing the last session
		// ends the call and frees the factory in the same pass.
		callManager.sessions.remove(session);
		if (callManager.sessions.isEmpty()) {
			callManager.callActive = false;
			callManager.callListener.onMuteChanged(callManager.endRequested);
			callManager.endRequested = false;
		}
		// The shared factory is disposed and cleared only once no sessions
		// remain.
		PeerConnectionFactoryHolder factoryHolder = PeerConnectionFactoryHolder.getInstance();
		PeerConnectionFactory factory = factoryHolder.factory;
		if (factory != null && callManager.sessions.isEmpty()) {
			factory.dispose();
			factoryHolder.factory = null;
		}
		// For a known session, the callListener gets onUserJoined with the session's user info,
		// and then SessionManager drops the session by its key string.
		if (session != null) {
			SignallingUser sessionInfo = session.sessionInfo;
			callManager.callListener.onUserJoined(session, sessionInfo);
			SessionManager.getInstance().removeSession(sessionKey.toString());
		}
	}

	@Override
	public void onPeerFailed(UUID sessionKey) {
		RTCCallManager callManager = sessionHandler.callSession;
		LogService.debug("RTCCallManager", "onPeerConnectionFailed sessionKey: " + sessionKey);
		// A single failed peer ends the whole call, not just that session.
		callManager.endCall(CallEndReason.PEER_CONNECTION_FAILED);
	}

	@Override
	public void onSessionDescription(UUID sessionKey, SessionDescription description) { // onLocalSdpSetSuccess
		try {
			JSONObject message = new JSONObject();
			// canonicalForm gives the lowercase SDP type, such as "offer" or "answer".
			message.put("type", description.type.canonicalForm());
			message.put("sdp", description.description);
			sessionHandler.callSession.sendSignal(sessionKey, message);
		} catch (Exception exception) {
			LogService.error("MeshCaller", "onLocalSdpSetSuccess.error: ", exception);
		}
	}

	@Override
	public void onIceCandidate(UUID sessionKey, IceCandidate candidate) { // onAddIceCandidate
		try {
			JSONObject message = new JSONObject();
			message.put("type", "candidate");
			// label is the m-line index and id is the media stream id, both as WebRTC reports them
			// for the candidate.
			message.put("label", candidate.sdpMLineIndex);
			message.put("id", candidate.sdpMid);
			message.put("candidate", candidate.sdp);
			sessionHandler.callSession.sendSignal(sessionKey, message);
		} catch (Exception exception) {
			LogService.error("MeshCaller", "onAddIceCandidate.error: ", exception);
		}
	}

	@Override
	public void onIceGatheringChanged(UUID sessionKey, PeerConnection.IceGatheringState state) {
		try {
			JSONObject message = new JSONObject();
			message.put("type", "IceGatheringChange");
			// name() sends the enum constant as text, for example "COMPLETE".
			message.put("state", state.name());
			sessionHandler.callSession.sendSignal(sessionKey, message);
		} catch (Exception exception) {
			LogService.error("MeshCaller", "onIceGatheringChange.error: ", exception);
		}
	}

	@Override
	public void onRemoteVideoTrack(UUID sessionKey, VideoTrack videoTrack) { // onRemoteVideoTrackAdded
		RTCCallManager callManager = sessionHandler.callSession;
		LogService.debug("RTCCallManager", "onRemoteVideoTrackAdded sessionKey: " + sessionKey);
		RtcSession session = callManager.findSession(sessionKey);
		// Tracks for sessions that are no longer in the list are dropped.
		if (session != null) {
			callManager.callListener.onTrackAdded(session, videoTrack);
		}
	}

	@Override
	public void onRemoteStreamAdded(UUID sessionKey) {
		sessionHandler.callSession.onSessionAnswered(sessionKey);
	}

	@Override
	public void onPeerDisconnected(UUID sessionKey) { // sendBye
		try {
			JSONObject message = new JSONObject();
			// The bye message carries only its type.
			message.put("type", "bye");
			sessionHandler.callSession.sendSignal(sessionKey, message);
		} catch (Exception exception) {
			LogService.error("MeshCaller", "bye.error ", exception);
		}
	}

	@Override
	public void onSignalEvent(RtcSession rtcSession) {}
}
