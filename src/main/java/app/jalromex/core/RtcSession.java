package app.jalromex.core;

import android.content.Context;

import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * One peer connection: its config, observers, offer and answer, queued remote ICE candidates,
 * stats timer and tracks. Events go to the SignalListener keyed by sessionKey.
 */
public final class RtcSession {
    private static final String TAG = "Session";

    /**
     * complete is set once the local description of this side is in place; remote candidates
     * wait in pendingCandidates until then.
     */
    public static final class Negotiation {
        public boolean complete;
    }

    public final UUID sessionKey;
    public final Context context;
    public CallConfig config;
    public final SignalListener callbacks;

    public PeerConnection peerConnection;
    public final LocalSdpObserver localObserver;
    public final RemoteSdpObserver remoteObserver;
    public final MediaConstraints sdpConstraints;
    public final Negotiation negotiation = new Negotiation();
    public boolean answerPending;
    public final List<IceCandidate> pendingCandidates = Collections.synchronizedList(new ArrayList<>());

    // 1: started, 2: stopped
    public int state = 1;
    // 2: connected, 3: failed
    public int connectionState;
    public Timer statsTimer;
    public long startTime;

    public AudioTrack remoteAudioTrack;
    public VideoTrack remoteVideoTrack;
    public boolean streamAdded;

    /**
     * The remote user of a mesh session; null for SFU sessions.
     */
    public SignallingUser sessionInfo;

    /**
     * The new session announces itself through callbacks.onSignalEvent.
     */
    public RtcSession(Context context, CallConfig config, SignalListener callbacks) {
        this.sessionKey = UUID.randomUUID();
        this.context = context;
        this.config = config;
        this.callbacks = callbacks;
        this.localObserver = new LocalSdpObserver(this);
        this.remoteObserver = new RemoteSdpObserver(this);
        this.sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        LogService.debug(TAG, "constructor sessionKey: " + sessionKey);
        callbacks.onSignalEvent(this);
    }

    /**
     * Builds the peer connection from the config's TURN servers and ICE policy, adds the local
     * tracks when asked, and then offers (initiator) or waits for the remote offer to answer.
     */
    public void start(boolean attachLocalMedia) {
        LogService.debug(TAG, "start sessionKey: " + sessionKey + ", attachLocalMedia: " + attachLocalMedia + ", initiator: " + config.isInitiator);
        startTime = System.currentTimeMillis();
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (config.turnHosts != null && !config.turnHosts.isEmpty()) {
            List<String> urls = new ArrayList<>();
            for (Object host : config.turnHosts) {
                urls.add(String.valueOf(host));
            }
            iceServers.add(PeerConnection.IceServer.builder(urls)
                    .setUsername(config.turnUsername)
                    .setPassword(config.turnPassword)
                    .createIceServer());
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.iceTransportsType = config.iceTransportPolicy;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peerConnection = PeerConnectionFactoryHolder.getInstance().getFactory()
                .createPeerConnection(rtcConfig, new PeerObserver(this));

        if (attachLocalMedia) {
            List<String> streamIds = Collections.singletonList("ARDAMS");
            AudioTrack audioTrack = RtcAudioManager.getInstance(context).audioTrack;
            if (audioTrack != null) {
                peerConnection.addTrack(audioTrack, streamIds);
            }
            VideoTrack videoTrack = RtcCameraManager.getInstance().videoTrack != null
                    ? RtcCameraManager.getInstance().videoTrack
                    : LocalVideoManager.getInstance().track;
            if (videoTrack != null) {
                peerConnection.addTrack(videoTrack, streamIds);
            }
        }

        if (config.isInitiator) {
            negotiation.complete = true;
            peerConnection.createOffer(localObserver, sdpConstraints);
        } else {
            answerPending = true;
            if (peerConnection.getRemoteDescription() != null) {
                createAnswer(this);
            }
        }
    }

    /**
     * Handles one signalling message: an offer or answer ({"type","sdp"}), a candidate
     * ({"type":"candidate","label","id","candidate"}) or "bye".
     */
    public void receiveMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");
            LogService.debug(TAG, "receiveMessage type: " + type + ", sessionKey: " + sessionKey);
            if (peerConnection == null) {
                LogService.warning(TAG, "receiveMessage: no peer connection, sessionKey: " + sessionKey);
                return;
            }
            switch (type) {
                case "candidate": {
                    IceCandidate candidate = new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
                    if (negotiation.complete && peerConnection.getRemoteDescription() != null) {
                        peerConnection.addIceCandidate(candidate);
                    } else {
                        pendingCandidates.add(candidate);
                    }
                    break;
                }
                case "offer":
                case "answer": {
                    SessionDescription description = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                    peerConnection.setRemoteDescription(remoteObserver, description);
                    break;
                }
                case "bye":
                    disconnect(false);
                    break;
                default:
                    LogService.debug(TAG, "receiveMessage ignored: " + message);
            }
        } catch (JSONException e) {
            LogService.error(TAG, "receiveMessage error: ", e);
        }
    }

    /**
     * On the answering side: creates the answer while none is set, and once it is set completes
     * the negotiation and applies the queued candidates.
     */
    public static void createAnswer(RtcSession session) {
        if (session.peerConnection == null) {
            return;
        }
        if (session.peerConnection.getLocalDescription() == null) {
            session.answerPending = false;
            session.peerConnection.createAnswer(session.localObserver, session.sdpConstraints);
        } else {
            session.negotiation.complete = true;
            applyPendingIceCandidates(session);
        }
    }

    public static void applyPendingIceCandidates(RtcSession session) {
        if (session.peerConnection == null) {
            return;
        }
        List<IceCandidate> candidates;
        synchronized (session.pendingCandidates) {
            candidates = new ArrayList<>(session.pendingCandidates);
            session.pendingCandidates.clear();
        }
        LogService.debug(TAG, "applyPendingIceCandidates count: " + candidates.size());
        for (IceCandidate candidate : candidates) {
            session.peerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Stops the session once: the stats timer ends, the peer is told "bye" when asked, the
     * connection closes, and the listener hears that the session is gone.
     */
    public void disconnect(boolean sendBye) {
        LogService.debug(TAG, "disconnect sessionKey: " + sessionKey + ", sendBye: " + sendBye);
        if (state == 2) {
            return;
        }
        state = 2;
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (sendBye) {
            callbacks.onPeerDisconnected(sessionKey);
        }
        if (peerConnection != null) {
            peerConnection.close();
        }
        callbacks.onSessionDisconnected(sessionKey);
    }

    public void dispose() {
        LogService.debug(TAG, "dispose sessionKey: " + sessionKey);
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
    }
}
