package app.jalromex.core;

import android.app.Application;
import android.util.Base64;

import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * The call controller, one instance: starts the call through Janus (SFU, SfuCaller) or as a mesh
 * of peer sessions signalled over the socket (CallSessionHandler, MeshCallListener), keeps the
 * sessions, applies the remote camera and microphone state and ends the call.
 */
public final class RTCCallManager {
    private static final String TAG = "RTCCallManager";

    public static RTCCallManager instance;

    public Application application;
    public VideoRoomListener callListener = new VideoRoomListener() { };
    public final List<RtcSession> sessions = new CopyOnWriteArrayList<>();
    /**
     * SfuCaller for SFU calls, CallSessionHandler for mesh calls.
     */
    public SessionListener sessionHandler;
    public MeshCallListener meshListener;
    public RtcSession publisher;

    public boolean callActive;
    public boolean startingCall;
    /**
     * Set when the local side ends the call; reported with the end and then cleared.
     */
    public boolean endRequested;

    public SignallingUser localUser;
    /**
     * The call event of the running call; null when there is none or it was reset, so that the
     * end does not remove it.
     */
    public String callEventId;
    public String janusAuthToken;
    public RoomTopology topology;
    public List configurations;

    /**
     * Network lookups and mesh signalling run here, one at a time and in arrival order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static RTCCallManager getInstance() {
        if (instance == null) {
            instance = new RTCCallManager();
        }
        return instance;
    }

    /**
     * Called on the "call" event. The caller is answered and the company's call configurations
     * are fetched, then the call starts as SFU (the local publisher through Janus) or as mesh (an
     * offer to every other participant of the room).
     */
    public void startCall(Application application, String callEventId, RoomTopology topology, JSONObject callerPayload,
                          SignallingUser localUser, String serverName, String janusAuthToken, Boolean simulcast) {
        LogService.debug(TAG, "startCall topology: " + topology + ", callEventId: " + callEventId);
        this.application = application;
        this.callEventId = callEventId;
        this.topology = topology;
        this.localUser = localUser;
        this.callActive = true;
        this.startingCall = true;
        this.endRequested = false;
        this.janusAuthToken = janusAuthToken;
        SocketMessenger.getInstance().sendAnswerSignal(callerPayload, topology, callEventId, SessionManager.getInstance().getCurrentDate());
        executor.execute(() -> {
            configurations = ConfigurationUtil.getCallRelatedConfigurations(application, localUser.companyId);
            if (RoomTopology.SFU.equals(topology)) {
                SfuCaller caller = new SfuCaller(this);
                sessionHandler = caller;
                caller.createSession(application, configurations, callEventId, null, localUser, serverName, janusAuthToken, false)
                        .whenComplete((session, error) -> {
                            startingCall = false;
                            if (error != null) {
                                LogService.error(TAG, "startCall: SFU session failed", (Throwable) error);
                                callListener.onError();
                            } else if (!callActive || sessionHandler != caller) {
                                ((RtcSession) session).dispose();
                            } else {
                                publisher = (RtcSession) session;
                                if (!sessions.contains(publisher)) {
                                    sessions.add(publisher);
                                }
                            }
                        });
            } else {
                CallSessionHandler handler = new CallSessionHandler(this);
                sessionHandler = handler;
                meshListener = new MeshCallListener(handler);
                for (SignallingUser participant : SessionManager.getInstance().participants) {
                    if (participant.jalromexSocketId != null && !participant.jalromexSocketId.equals(localUser.jalromexSocketId)) {
                        createMeshSession(participant, true);
                    }
                }
                startingCall = false;
            }
        });
    }

    /**
     * A mesh session to one participant, with the TURN credentials of the mobile service and the
     * configured ICE policy. The initiator offers; the other side answers the offer it receives.
     */
    public RtcSession createMeshSession(SignallingUser participant, boolean initiator) {
        CallState state = new CallState();
        state.owner = RoomTopology.MESH;
        state.enabled = initiator;
        state.muted = true;
        state.videoEnabled = true;
        state.startTime = localUser != null ? localUser.room : null;
        state.endTime = participant.participantId;
        state.sessionId = callEventId;
        state.participants = new ArrayList();
        try {
            ApiResponse response = TurnCredentialsApi.fetchCoturnCredentials(application);
            JSONObject turn = new JSONObject(response.responseBody);
            JSONArray uris = turn.getJSONArray("uris");
            for (int i = 0; i < uris.length(); i++) {
                state.participants.add(uris.getString(i));
            }
            state.name = turn.getString("username");
            state.url = turn.getString("password");
        } catch (Exception e) {
            LogService.error(TAG, "createMeshSession: no TURN credentials", e);
        }
        ValueConfiguration policy = ConfigurationUtil.findConfigurationMatch(configurations, 3, 9);
        if (policy != null) {
            state.iceTransportsType = PeerConnection.IceTransportsType.valueOf(policy.value);
        }
        if (meshListener == null) {
            CallSessionHandler handler = new CallSessionHandler(this);
            sessionHandler = handler;
            meshListener = new MeshCallListener(handler);
        }
        RtcSession session = new RtcSession(application, new CallConfig(state), meshListener);
        session.sessionInfo = participant;
        sessions.add(session);
        session.start(true);
        return session;
    }

    /**
     * A "phonertc_handshake" from a participant: its data (Base64 when "encoded") is the
     * offer, answer, candidate or bye for that participant's session. An offer from a participant
     * without a session opens one that answers it.
     */
    public void onPhoneRtcHandshake(JSONObject originalPayload, JSONObject eventData) {
        executor.execute(() -> {
            try {
                SignallingUser sender = new SignallingUser(new SignallingUserParser().parse(originalPayload));
                String data = eventData.optString("data");
                if (eventData.optBoolean("encoded")) {
                    data = new String(Base64.decode(data, Base64.NO_WRAP));
                }
                JSONObject message = new JSONObject(data);
                RtcSession session = findSession(sender);
                if (session == null) {
                    if (!"offer".equals(message.optString("type"))) {
                        LogService.warning(TAG, "onPhoneRtcHandshake: no session for " + sender.jalromexSocketId);
                        return;
                    }
                    session = createMeshSession(sender, false);
                }
                session.receiveMessage(message.toString());
            } catch (Exception e) {
                LogService.error(TAG, "onPhoneRtcHandshake", e);
            }
        });
    }

    public RtcSession findSession(UUID sessionKey) {
        for (RtcSession session : sessions) {
            if (session.sessionKey.equals(sessionKey)) {
                return session;
            }
        }
        return null;
    }

    public RtcSession findSession(SignallingUser user) {
        for (RtcSession session : sessions) {
            if (session.sessionInfo != null && session.sessionInfo.jalromexSocketId != null
                    && session.sessionInfo.jalromexSocketId.equals(user.jalromexSocketId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Sends a mesh signalling message to the participant of the session.
     */
    public void sendSignal(UUID sessionKey, JSONObject message) {
        RtcSession session = findSession(sessionKey);
        if (session == null || session.sessionInfo == null) {
            LogService.warning(TAG, "sendSignal: unknown session " + sessionKey);
            return;
        }
        SocketMessenger.getInstance().sendRtcHandshake(session.sessionInfo, message);
    }

    /**
     * The remote stream of a session arrived: the call is answered.
     */
    public void onSessionAnswered(UUID sessionKey) {
        LogService.debug(TAG, "onSessionAnswered sessionKey: " + sessionKey);
        startingCall = false;
        callListener.onStopped();
    }

    /**
     * Registers an SFU subscriber session, with the participant named in its display data.
     */
    public CompletableFuture<Void> register(JSONObject display, RtcSession session, String callEventId) {
        LogService.debug(TAG, "register subscriber session: " + session.sessionKey + ", callEventId: " + callEventId);
        long participantId = display.optLong("participantId");
        for (SignallingUser participant : SessionManager.getInstance().participants) {
            if (participant.participantId != null && participant.participantId == participantId) {
                session.sessionInfo = participant;
            }
        }
        sessions.add(session);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The publisher leaves the sessions; it is disposed by its observer.
     */
    public void releasePublisher() {
        LogService.debug(TAG, "releasePublisher");
        if (publisher != null) {
            sessions.remove(publisher);
        }
        if (sessionHandler instanceof SfuCaller) {
            ((SfuCaller) sessionHandler).publisher = null;
        }
    }

    /**
     * A remote publisher left the room: its subscriber session ends.
     */
    public void onRemotePublisherLeft(String feedId) {
        LogService.debug(TAG, "onRemotePublisherLeft feedId: " + feedId);
        for (RtcSession session : sessions) {
            if (session.callbacks instanceof SubscriberSessionCallback) {
                JanusPluginHandle handle = ((SubscriberSessionCallback) session.callbacks).handle();
                if (handle != null && handle.pluginListener instanceof JanusRemoteFeedCallbacks
                        && ((JanusRemoteFeedCallbacks) handle.pluginListener).feedId.toString().equals(feedId)) {
                    session.disconnect(false);
                }
            }
        }
    }

    /**
     * A participant rejected the call: its mesh session ends.
     */
    public void handleUserEvent(SignallingUser user) {
        RtcSession session = findSession(user);
        if (session != null) {
            session.disconnect(false);
        }
    }

    public void setCameraEnabled(Long remoteUserId, boolean enabled) {
        for (RtcSession session : sessions) {
            VideoTrack track = session.remoteVideoTrack;
            if (track != null && remoteUserId != null && remoteUserId.equals(session.config.remoteParticipantId)) {
                track.setEnabled(enabled);
            }
        }
    }

    public void setMicrophoneEnabled(Long remoteUserId, boolean enabled) {
        for (RtcSession session : sessions) {
            AudioTrack track = session.remoteAudioTrack;
            if (track != null && remoteUserId != null && remoteUserId.equals(session.config.remoteParticipantId)) {
                track.setEnabled(enabled);
            }
        }
    }

    /**
     * The local microphone, sent on every session.
     */
    public void setMicrophoneEnabled(boolean enabled) {
        if (application == null) {
            return;
        }
        AudioTrack track = RtcAudioManager.getInstance(application).audioTrack;
        if (track != null) {
            track.setEnabled(enabled);
        }
    }

    /**
     * Ends the call: the call event is removed (and for SFU the Janus auth token destroyed),
     * every session says bye and closes (their observers report the end to the listener), and the
     * SFU session is destroyed.
     */
    public void endCall(CallEndReason reason) {
        LogService.debug(TAG, "endCall: " + reason);
        startingCall = false;
        if (callEventId != null) {
            SocketMessenger.getInstance().removeCallEvent(callEventId, localUser.room, reason, SessionManager.getInstance().getCurrentDate());
            if (RoomTopology.SFU.equals(topology)) {
                SocketMessenger.getInstance().destroyJanusAuthToken(localUser, janusAuthToken);
            }
            callEventId = null;
        }
        if (sessions.isEmpty()) {
            callActive = false;
            callListener.onMuteChanged(endRequested);
            endRequested = false;
        }
        for (RtcSession session : new ArrayList<>(sessions)) {
            session.disconnect(true);
        }
        SessionListener handler = sessionHandler;
        if (handler != null) {
            try {
                handler.onDisconnected();
            } catch (Exception e) {
                LogService.error(TAG, "endCall: session handler", e);
            }
        }
        sessions.clear();
        callActive = false;
        publisher = null;
    }
}
