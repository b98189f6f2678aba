package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The native flows' signalling session against a socket.io server started here: the connect with
 * the token and the room, going online, the events handed to the listener under their names, the
 * clock, a reconnect and a replaced socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SessionManagerTest {
    private static final long ROOM = 42L;

    private Application application;
    private int port;
    private SocketIOServer server;
    /** What the server saw, in order: "auth ...", "event ...". */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    /** What the session's listeners were told, in order. */
    private final BlockingQueue<String> told = new LinkedBlockingQueue<>();
    private volatile SocketIOClient client;
    /** Server clock minus the real clock, applied to the t1 of each server_time_sync. */
    private volatile long serverClockShift;

    private final CallEventListener connection = new CallEventListener() {
        @Override public void onReady() { told.add("ready"); }
        @Override public void onClosed() { told.add("reconnecting"); }
        @Override public void onEvent(String event) { told.add("error " + event); }
    };

    private final CallStateListener events = new CallStateListener() {
        @Override public void onMediaState(JSONObject payload, boolean sound, boolean camera) {
            told.add("mediaState " + payload.optLong("participantId") + " sound=" + sound + " camera=" + camera);
        }
        @Override public void onKick() { told.add("kick"); }
        @Override public void onPeerAdded(SignallingUser peer) { told.add("peerAdded " + peer.jalromexSocketId); }
        @Override public void onPeerLeft(SignallingUser peer) { told.add("peerLeft " + peer.jalromexSocketId); }
        @Override public void onConnectingCallError() { told.add("connectingCallError"); }
    };

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        SessionConfig.useModule = 5;
        SessionConfig.eventHandlerToken = "handler-token";
        TokenStorage.authToken = "auth-token";
        SessionManager.instance = null;
        SocketMessenger.instance = null;
        RTCCallManager.instance = null;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        startServer();
    }

    @After
    public void tearDown() {
        SessionManager.getInstance().clear();
        server.stop();
        TokenStorage.c2cAuthToken = null;
    }

    private void startServer() {
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.getNamespace("").addAuthTokenListener((auth, socketClient) -> {
            Map<?, ?> token = (Map<?, ?>) auth;
            seen.add("auth token=" + token.get("token") + " handler=" + token.get("eventHandlerToken")
                    + " room=" + socketClient.getHandshakeData().getSingleUrlParam("room"));
            return AuthTokenResult.AuthTokenResultSuccess;
        });
        server.addConnectListener(socketClient -> client = socketClient);
        server.addEventListener("login", Map.class, (socketClient, data, ack) -> {
            seen.add("event login room=" + data.get("room"));
            List<Object> users = new ArrayList<>();
            users.add(user("web-1", 7L));
            users.add(user(((Map<?, ?>) data.get("user")).get("jalromexSocketId").toString(), 8L));
            ack.sendAckData(new Object[]{users});
        });
        server.addEventListener("check_user_in_room", Map.class, (socketClient, data, ack) -> {
            Map<String, Object> answer = new HashMap<>();
            answer.put("existingUser", user("tablet-2", 8L));
            ack.sendAckData(answer);
        });
        server.addEventListener("socket_reconnected", Object.class, (socketClient, room, ack) -> {
            seen.add("event socket_reconnected room=" + room);
            ack.sendAckData("success");
        });
        server.addEventListener("client_time_sync", Map.class, (socketClient, data, ack) -> {
            Map<String, Object> answer = new HashMap<>();
            answer.put("t0", data.get("t0"));
            answer.put("t1", System.currentTimeMillis() + serverClockShift);
            socketClient.sendEvent("server_time_sync", answer);
        });
        server.addEventListener("replace_existing_user", Map.class, (socketClient, data, ack) ->
                seen.add("event replace_existing_user " + ((Map<?, ?>) data.get("user")).get("jalromexSocketId")));
        server.addMultiTypeEventListener("agent_online", (socketClient, args, ack) -> seen.add("event agent_online token=" + args.get(1)),
                Map.class, String.class, String.class);
        server.addMultiTypeEventListener("sendMessage", (socketClient, args, ack) -> seen.add("event sendMessage " + args.get(1)),
                Map.class, Map.class);
        server.start();
    }

    private static Map<String, Object> user(String socketId, long participantId) {
        Map<String, Object> user = new HashMap<>();
        user.put("jalromexSocketId", socketId);
        user.put("participantId", participantId);
        user.put("room", ROOM);
        return user;
    }

    private SignallingUser me() {
        SignallingUserParser parser = new SignallingUserParser();
        parser.participantId = 8L;
        parser.companyId = 3L;
        parser.room = ROOM;
        return new SignallingUser(parser);
    }

    private void connect() throws Exception {
        SessionManager session = SessionManager.getInstance();
        session.connectionListener = connection;
        session.callEventHandler = events;
        session.connect(application, me(), "http://localhost:" + port, ROOM);
        assertEquals("ready", told.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectsWithTheTokenAndRoomAndGoesOnline() throws Exception {
        connect();
        assertEquals("auth token=auth-token handler=handler-token room=42", seen.poll(5, TimeUnit.SECONDS));
        SessionManager session = SessionManager.getInstance();
        assertNotNull(session.currentUser.socket);
        assertTrue(session.currentUser.jalromexSocketId.startsWith("mobile-"));

        session.online().get(5, TimeUnit.SECONDS);
        assertEquals("event login room=42", seen.poll(5, TimeUnit.SECONDS));
        // The room's users become participants, except this connection itself.
        assertEquals(1, session.participants.size());
        assertEquals("web-1", session.participants.get(0).jalromexSocketId);

        SignallingUser existing = session.checkUserInRoom().get(5, TimeUnit.SECONDS);
        assertEquals("tablet-2", existing.jalromexSocketId);
    }

    @Test
    public void eventsReachTheListenerUnderTheirNames() throws Exception {
        connect();
        SessionManager.getInstance().online().get(5, TimeUnit.SECONDS);

        Map<String, Object> payload = user("web-1", 7L);
        Map<String, Object> mediaState = new HashMap<>();
        mediaState.put("sound", true);
        mediaState.put("camera", false);
        Map<String, Object> message = new HashMap<>();
        message.put("type", "mediaState");
        message.put("messageData", mediaState);
        client.sendEvent("messageReceived", payload, message);
        assertEquals("mediaState 7 sound=true camera=false", told.poll(5, TimeUnit.SECONDS));

        client.sendEvent("messageReceived", payload, Map.of("type", "kick"));
        assertEquals("kick", told.poll(5, TimeUnit.SECONDS));

        // A peer comes back: listed once, however often it is announced; then it goes offline.
        client.sendEvent("activate_user", user("web-9", 9L));
        client.sendEvent("activate_user", user("web-9", 9L));
        assertEquals("peerAdded web-9", told.poll(5, TimeUnit.SECONDS));
        assertEquals("peerAdded web-9", told.poll(5, TimeUnit.SECONDS));
        assertEquals(2, SessionManager.getInstance().participants.size());
        client.sendEvent("offline", user("web-9", 9L));
        assertEquals("peerLeft web-9", told.poll(5, TimeUnit.SECONDS));
        assertEquals(1, SessionManager.getInstance().participants.size());
    }

    @Test
    public void connectingCallErrorResetsTheCallEventAndReportsNoNormalEnd() throws Exception {
        connect();
        RTCCallManager callManager = RTCCallManager.getInstance();
        // As a started call leaves it.
        callManager.callEventId = "event-1";
        callManager.localUser = SessionManager.getInstance().currentUser;
        callManager.callListener = new VideoRoomListener() {
            @Override public void onMuteChanged(boolean local) { told.add("ended"); }
        };
        client.sendEvent("messageReceived", user("web-1", 7L), Map.of("type", "connectingCallError"));
        assertEquals("connectingCallError", told.poll(5, TimeUnit.SECONDS));
        assertNull(told.poll(1, TimeUnit.SECONDS));
        assertNull(callManager.callEventId);
    }

    @Test
    public void aSecondConnectClosesTheFirstSocket() throws Exception {
        connect();
        connect();
        for (int i = 0; i < 50 && server.getAllClients().size() > 1; i++) Thread.sleep(100);
        assertEquals(1, server.getAllClients().size());
    }

    @Test
    public void remoteActionResultGoesBackToTheRequester() throws Exception {
        connect();
        seen.clear();
        HashMap<String, Object> params = new HashMap<>();
        params.put("binaryFileId", 77);
        RemoteActionRequest request = new RemoteActionRequest(RemoteActionTypes.TRIGGER_CAPTURE_PHOTO, SessionManager.getInstance().currentUser);
        SessionManager.getInstance().sendRemoteActionResult(request, true, params, null);
        String sent = seen.poll(5, TimeUnit.SECONDS);
        assertTrue(sent, sent.startsWith("event sendMessage {type=triggerRemoteActionResult"));
        assertTrue(sent, sent.contains("type=triggerCapturePhoto") && sent.contains("successful=true") && sent.contains("binaryFileId=77"));
    }

    @Test
    public void theAgentsMediaStateGoesToEachParticipant() throws Exception {
        connect();
        seen.clear();
        SignallingUser participant = new SignallingUser(new SignallingUserParser().parse(new JSONObject(user("web-1", 7L))));
        SocketMessenger.getInstance().sendMediaState(participant, false, true);
        String sent = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull(sent);
        assertTrue(sent, sent.startsWith("event sendMessage {type=mediaState") && sent.contains("camera=true"));
    }

    @Test
    public void anAgentOnlineElsewhereIsReadFromItsExistingUser() throws Exception {
        MainThreadSafeFuture<SignallingUser> future = new MainThreadSafeFuture<>();
        SocketMessenger.onCheckAgentOnlineAck(future, new Object[]{new JSONObject().put("existingUser", new JSONObject(user("tablet-2", 8L)))});
        assertEquals("tablet-2", future.getNow(null).jalromexSocketId);
    }

    @Test
    public void currentDateFollowsTheServerClock() throws Exception {
        serverClockShift = -60_000L;
        connect();
        // The server answers each of the client's time syncs; wait for a few of them.
        Thread.sleep(2500);
        long offset = System.currentTimeMillis() - SessionManager.getInstance().getCurrentDate().getTime();
        assertTrue("offset " + offset, Math.abs(offset - 60_000L) < 2_000L);
    }

    @Test
    public void aReconnectIsReportedAndTheRoomIsClaimedAgain() throws Exception {
        connect();
        seen.clear();
        server.stop();
        assertEquals("reconnecting", told.poll(10, TimeUnit.SECONDS));
        startServer();
        String claimed = null;
        for (String s = seen.poll(15, TimeUnit.SECONDS); s != null; s = seen.poll(5, TimeUnit.SECONDS)) {
            if (s.startsWith("event socket_reconnected")) { claimed = s; break; }
        }
        assertEquals("event socket_reconnected room=42", claimed);
    }

    @Test
    public void aReplacedSocketEndsTheReceptionSession() throws Exception {
        ReceptionViewModel viewModel = new ReceptionViewModel(application);
        SessionManager session = SessionManager.getInstance();
        session.connectionListener = viewModel.socketListener;
        session.connect(application, me(), "http://localhost:" + port, ROOM);
        // On connect the reception screen asks for the user in the room and installs its
        // replace-socket listener.
        for (int i = 0; i < 50 && session.callEventHandler != viewModel.socketReplaceListener; i++) Thread.sleep(100);
        assertTrue(session.callEventHandler == viewModel.socketReplaceListener);

        client.sendEvent("replace_socket", user("web-1", 7L));
        for (int i = 0; i < 50 && viewModel.replaceSocketEvent.getValue() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, viewModel.replaceSocketEvent.getValue());
        // The replaced connection is closed, so it can't come back on its own.
        assertNull(SocketMessenger.getInstance().socket);
    }

    @Test
    public void theAgentGoesOnlineAfterReplacingItsOlderSession() throws Exception {
        SessionConfig.useModule = 6;
        TokenStorage.c2cAuthToken = "agent-token";
        connect();
        seen.clear();

        SignallingUser existing = me();
        existing.jalromexSocketId = "tablet-2";
        // The queue screen's replace dialog, confirmed.
        new QueueUserCallbacks(null, existing).onPositiveClick();

        assertEquals("event replace_existing_user tablet-2", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("event agent_online token=agent-token", seen.poll(5, TimeUnit.SECONDS));
    }
}
