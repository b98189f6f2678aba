/*
 * Sets up a publisher session on a Janus video room and spawns subscriber sessions for remote
 * feeds. createSession stores the server and call details, builds a JanusGateway, saves the
 * connection info through SocketMessenger and, once that succeeds, connects the gateway transport.
 * createOrJoinRoom checks whether the room exists, creates and announces it when missing, and
 * joins it as publisher. Each step fails sessionResult and clears creating on error; that flag,
 * together with sessionResult, keeps repeated createSession calls from starting a second setup.
 */
package app.jalromex.core;

import android.app.Application;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class SfuCaller implements SessionListener {

    public final RTCCallManager callManager;
    public Boolean connected;

    public Application application;
    public List configurations;

    public final ArrayList<String> pendingCandidates;
    public final ConcurrentHashMap subscriberSessions;
    public final Object lock;
    /**
     * True while a setup is in flight; every failure path and onDisconnected reset it so a later
     * createSession is not held by the in-flight check.
     */
    public boolean creating;

    /**
     * One future shared by all callers of createSession; a repeat call completes it with the
     * publisher once one exists, and any error in the setup chain fails it.
     */
    public MainThreadSafeFuture sessionResult;

    public BigInteger publisherHandleId;
    public BigInteger subscriberHandleId;

    public String sessionId;
    public String username;
    public String callEventId;

    public Long roomId;
    public Long participantId;
    public RtcSession publisher;

    public JanusInitCallbacks initCallbacks;
    public JanusGateway videoRoom;
    /**
     * Not assigned in this class, yet every room request goes through it, so it must be non-null
     * before createOrJoinRoom, joinVideoRoom, onVideoRoomChecked, onReconnected or
     * configurePublisher run.
     */
    public JanusPluginHandle videoRoomApi;

    /**
     * Reused across calls; each createSession overwrites the same four keys before sending.
     */
    public final JSONObject requestBody;

    public SfuCaller(RTCCallManager callManager) {
        this.connected = false;
        this.pendingCandidates = new ArrayList<>();
        this.subscriberSessions = new ConcurrentHashMap();
        this.lock = new Object();
        this.creating = false;
        this.requestBody = new JSONObject();
        this.callManager = callManager;
    }

    /**
     * Starts or reuses the publisher setup and returns the shared future; the application,
     * configurations and server details are kept in fields that the later room steps and
     * subscriber sessions read.
     */
    public MainThreadSafeFuture createSession(Application application, List configurations, String callEventId, JSONObject turnCredentials, SignallingUser server, String serverName, String token, Boolean sharingScreen) {
        // A publisher already exists: complete the existing future with it and return it without
        // reconnecting.
        if (publisher != null && sessionResult != null) {
            sessionResult.complete(publisher);
            return sessionResult;
        }
        // A setup is in flight, so callers share its future rather than starting a second
        // connection.
        if (creating && sessionResult != null) {
            return sessionResult;
        }
        creating = true;
        sessionResult = new MainThreadSafeFuture();
        try {
            // If findConfigurationMatch returns null, reading value throws and the catch below
            // fails the future.
            String host = ConfigurationUtil.findConfigurationMatch(configurations, 6, 6).value;
            String port = ConfigurationUtil.findConfigurationMatch(configurations, 6, 7).value;

            this.application = application;
            this.configurations = configurations;

            sessionId = server.socket;
            username = server.fullName;
            this.callEventId = callEventId;
            roomId = server.room;
            participantId = server.participantId;
            Boolean.TRUE.equals(sharingScreen);

            ConnectionOptions options = new ConnectionOptions();
            options.appointmentId = roomId;
            options.participantId = participantId;
            options.authToken = TokenStorage.getAuthToken(application, SessionConfig.useModule);
            options.serverName = serverName;
            // The participant id as text doubles as the Janus opaque id.
            options.opaqueId = String.valueOf(participantId);
            // Creates the shared resolver on first use.
            if (JanusUrlResolver.instance == null) {
                JanusUrlResolver.instance = new JanusUrlResolver();
            }
            JanusUrlResolver resolver = JanusUrlResolver.instance;
            options.server = resolver.resolveServerUrl(options.serverName, host);
            options.token = token;

            initCallbacks = new JanusInitCallbacks(this);
            videoRoom = new JanusGateway(options, initCallbacks);

            requestBody.put("authToken", options.authToken);
            requestBody.put("hostname", host);
            requestBody.put("port", port);
            requestBody.put("serverName", serverName);

            SessionManager sessionManager = SessionManager.getInstance();
            // Connecting waits until the connection info is stored; onJanusInfoSaved then connects
            // the transport or fails the setup.
            SocketMessenger.getInstance()
                    .addJanusInfoToRedis(requestBody, sessionManager.currentUser.userId)
                    .whenComplete(this::onJanusInfoSaved);
        } catch (Exception ex) {
            // Any setup error, such as a failed JSON put or a missing configuration entry, clears
            // creating and fails the shared future, which is still returned.
            LogService.error("SfuCaller", "Error while creating session", ex);
            creating = false;
            sessionResult.completeExceptionally(ex);
        }
        return sessionResult;
    }

    /**
     * Returns true only when a publisher exists, and in that case first disconnects it with true
     * and clears creating.
     */
    @Override
    public boolean isActive() {
        if (publisher != null) {
            publisher.disconnect(true);
            creating = false;
            return true;
        }
        return false;
    }

    /**
     * Asks the video room whether roomId exists and continues in onVideoRoomChecked with the
     * answer.
     */
    public void createOrJoinRoom() {
        LogService.debug("SfuCaller", "createOrJoinRoom");
        LogService.debug("SfuCaller", "videoRoomExists");
        MainThreadSafeFuture<Boolean> pendingResult = new MainThreadSafeFuture<>();
        RoomExistsCallback callback = new RoomExistsCallback(pendingResult);
        JSONObject body = new JSONObject();
        try {
            body.put("request", "exists");
            body.put("room", roomId);
            videoRoomApi.sendMessage(body, null, callback);
        } catch (JSONException ex) {
            LogService.error("SfuCaller", "videoRoomExists exception in creating message: ", ex);
            // A request that cannot be built counts as room missing, so the flow goes on to create
            // the room instead of failing.
            pendingResult.complete(false);
        }
        pendingResult.whenComplete(this::onVideoRoomChecked);
    }

    /**
     * Sends a join request as publisher for roomId; the returned future is completed by
     * SfuJoinCallback, or failed here if the message cannot be built.
     */
    public MainThreadSafeFuture<Void> joinVideoRoom() {
        MainThreadSafeFuture<Void> result = DebugLogFuture.logDebug("SfuCaller", "joinVideoRoom");
        SfuJoinCallback callback = new SfuJoinCallback(result);
        JSONObject params = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            params.put("socket", sessionId);
            params.put("username", username);
            params.put("participantId", participantId);
            params.put("callEventId", callEventId);

            body.put("request", "join");
            body.put("room", roomId);
            body.put("ptype", "publisher");
            // display is a string field, so the nested object travels serialized, e.g.
            // {"socket":"s1","username":"u1","participantId":7,"callEventId":"c1"} as one text
            // value.
            body.put("display", params.toString());

            videoRoomApi.sendMessage(body, null, callback);
        } catch (JSONException ex) {
            LogService.error("SfuCaller", "joinVideoRoom exception in creating message: ", ex);
            result.completeExceptionally(ex);
        }
        return result;
    }

    /**
     * Branches on the existence check: an error fails the setup, an existing room is joined, and a
     * missing room gets a create request whose answer goes to onVideoRoomCreated.
     */
    public void onVideoRoomChecked(Boolean found, Throwable error) {
        if (error != null) {
            LogService.error("SfuCaller", "Error while checking video room existence", error);
            creating = false;
            sessionResult.completeExceptionally(error);
        } else if (found) {
            // Only a failed join is handled; a successful join does nothing further in this
            // method.
            joinVideoRoom().whenComplete((result, joinError) -> {
                if (joinError != null) {
                    LogService.error("SfuCaller", "Error while joining video room", joinError);
                    creating = false;
                    sessionResult.completeExceptionally(joinError);
                }
            });
        } else {
            MainThreadSafeFuture<Boolean> result = DebugLogFuture.logDebug("SfuCaller", "createVideoRoom");
            CreateRoomCallback callback = new CreateRoomCallback(result);
            JSONObject body = new JSONObject();
            try {
                body.put("request", "create");
                body.put("room", roomId);
                // Here display carries the participant id as a number, unlike the JSON string sent
                // when joining.
                body.put("display", participantId);
                body.put("videoorient_ext", false);
                videoRoomApi.sendMessage(body, null, callback);
            } catch (JSONException ex) {
                LogService.error("SfuCaller", "createVideoRoom exception in creating message: ", ex);
                result.completeExceptionally(ex);
            }
            result.whenComplete(this::onVideoRoomCreated);
        }
    }

    /**
     * Continues createSession once the connection info is stored: on success it marks the gateway
     * open and connects its transport, otherwise it fails the setup.
     */
    public void onJanusInfoSaved(Void result, Throwable error) {
        if (error != null) {
            LogService.error("SfuCaller", "Error while adding janus info to redis", error);
            creating = false;
            sessionResult.completeExceptionally(error);
        } else {
            JanusGateway gateway = videoRoom;
            LogService.info("JanusGateway", "Try to connect to Janus server");
            gateway.closed = false;
            gateway.transport.connect();
        }
    }

    @Override
    public void onDisconnected() {
        LogService.debug("SfuCaller", "destroySession");
        creating = false;
        videoRoom.destroy(true, null, true, null);
    }

    @Override
    public void onReconnected(Long roomId) {
        LogService.debug("SfuCaller", "destroyVideoRoom");
        try {
            JSONObject body = new JSONObject();
            body.put("request", JanusResponseType.destroy);
            body.put("room", roomId);
            videoRoomApi.sendMessage(body, null, null);
        } catch (JSONException ex) {
            LogService.error("SfuCaller", "joinVideoRoom exception in creating message: ", ex);
        }
    }

    /**
     * Handles the create reply: on success it tells the signal server through SocketMessenger that
     * the room exists and then joins it; an error, a failed notification, a failed join or a false
     * result each clear creating and fail sessionResult.
     */
    public void onVideoRoomCreated(Boolean created, Throwable error) {
        if (error != null) {
            LogService.error("SfuCaller", "Error while creating video room", error);
            creating = false;
            sessionResult.completeExceptionally(error);
        } else if (created) {
            SessionManager.getInstance();
            SocketMessenger.getInstance().onJanusVideoRoomCreated(roomId)
                    .whenComplete((unused, postError) -> {
                        if (postError != null) {
                            LogService.error("SfuCaller", "Error while notifying signal server that janus video room is created", postError);
                            creating = false;
                            sessionResult.completeExceptionally(postError);
                        } else {
                            joinVideoRoom().whenComplete((result, joinError) -> {
                                if (joinError != null) {
                                    LogService.error("SfuCaller", "Error while joining video room", joinError);
                                    creating = false;
                                    sessionResult.completeExceptionally(joinError);
                                }
                            });
                        }
                    });
        } else {
            // A create that reports false without an error still fails the setup with a plain
            // message.
            creating = false;
            FutureErrors.failFuture("Error while creating video room", sessionResult);
        }
    }

    /**
     * Builds a subscriber RtcSession for one remote feed using freshly fetched TURN
     * credentials. Any exception is only logged, and the caller gets no signal.
     */
    public void subscribeFromVideoRoom(JSONObject jsep, BigInteger feedId, BigInteger messageid, JSONObject data) {
        try {
            LogService.debug("SfuCaller", "subscribeFromVideoRoom");
            // Credentials are fetched again for each subscriber, so every remote feed costs one
            // request before its session exists.
            ApiResponse turnReply = TurnCredentialsApi.fetchCoturnCredentials(application);
            JSONObject turnData = new JSONObject(turnReply.responseBody);
            // valueOf throws for any configuration value that is not an exact IceTransportsType
            // constant name such as ALL or RELAY, ending the subscription in the catch.
            PeerConnection.IceTransportsType transportsType = PeerConnection.IceTransportsType.valueOf(ConfigurationUtil.findConfigurationMatch(configurations, 3, 9).value);
            JSONArray uriArray = turnData.getJSONArray("uris");
            ArrayList uris = new ArrayList();
            for (int ix = 0; ix < uriArray.length(); ix++) {
                uris.add(uriArray.getString(ix));
            }
            // The participant id is read from jsep, not from data; getLong throws if the key is
            // missing.
            Long messageId = jsep.getLong("participantId");
            CallState config = new CallState();
            config.owner = RoomTopology.SFU;
            config.muted = false;
            config.videoEnabled = false;
            config.enabled = false;
            // CallState fields carry subscriber details here: startTime gets the room id, endTime
            // the participant id, participants the TURN URIs, and name and url the TURN username
            // and password.
            config.startTime = roomId;
            config.endTime = messageId;
            config.iceTransportsType = transportsType;
            config.participants = uris;
            config.name = turnData.getString("username");
            config.url = turnData.getString("password");
            CallConfig settings = new CallConfig(config);
            RtcSession newSession = new RtcSession(application, settings, new SubscriberSessionCallback(this, jsep, messageid, feedId));
            newSession.start(false);
            // The remote message in data reaches the session only after the call manager registers
            // it; a registration error is only logged, and the started session is never fed that
            // message.
            callManager.register(jsep, newSession, callEventId).whenComplete((unused, error) -> {
                if (error != null) {
                    LogService.error("SfuCaller", "Error while adding new subscriber session", error);
                } else {
                    newSession.receiveMessage(data.toString());
                }
            });
        } catch (Exception ex) {
            LogService.error("SfuCaller", "subscribeFromVideoRoom exception: ", ex);
        }
    }

    /**
     * Sends a configure request with audio and video both false, passing data to sendMessage
     * alongside the body and registering no callback.
     */
    public void configurePublisher(JSONObject data) {
        Boolean audio = false;
        Boolean video = false;
        LogService.debug("SfuCaller", "configure");
        try {
            JSONObject body = new JSONObject();
            body.put("request", "configure");
            body.put("audio", audio);
            body.put("video", video);
            videoRoomApi.sendMessage(body, data, null);
        } catch (Exception ex) {
            LogService.error("SfuCaller", "configure exception: ", ex);
        }
    }
}
