package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Janus client against a Janus-like WebSocket server run by the test: the session create,
 * the plugin attach, replies routed by transaction and events routed by sender.
 */
@RunWith(RobolectricTestRunner.class)
public class JanusGatewayTest {
    private static final long SESSION_ID = 4242L;
    private static final long HANDLE_ID = 777L;

    private MockWebServer server;
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private volatile WebSocket serverSocket;
    private JanusGateway gateway;
    private volatile JanusPluginHandle handle;

    /**
     * Answers create and attach with new ids, a plugin message with plugindata for its request
     * ("exists" succeeds, anything else fails), and keepalive and destroy with success.
     */
    private final WebSocketListener janus = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            serverSocket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject request = new JSONObject(text);
                received.add(request);
                String transaction = request.getString("transaction");
                JSONObject reply = new JSONObject().put("transaction", transaction);
                switch (request.getString("janus")) {
                    case "create":
                        reply.put("janus", "success").put("data", new JSONObject().put("id", SESSION_ID));
                        break;
                    case "attach":
                        reply.put("janus", "success").put("session_id", SESSION_ID)
                                .put("data", new JSONObject().put("id", HANDLE_ID));
                        break;
                    case "message":
                        if ("exists".equals(request.getJSONObject("body").getString("request"))) {
                            reply.put("janus", "success").put("sender", HANDLE_ID)
                                    .put("plugindata", new JSONObject().put("plugin", "janus.plugin.videoroom")
                                            .put("data", new JSONObject().put("videoroom", "success").put("exists", true)));
                        } else {
                            reply.put("janus", "error").put("error", new JSONObject().put("code", 456).put("reason", "Missing element"));
                        }
                        break;
                    default:
                        reply.put("janus", "success");
                }
                webSocket.send(reply.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    private final JanusCallbacks gatewayCallbacks = new JanusCallbacks() {
        @Override
        public void onSuccess() {
            events.add("session");
        }

        @Override
        public void onDestroy() {
            events.add("destroyed");
        }

        @Override
        public void onCallbackError(String error) {
            events.add("error:" + error);
        }
    };

    private final CallEventHandler plugin = new CallEventHandler() {
        @Override
        public void onEvent(JanusPluginHandle pluginHandle) {
            handle = pluginHandle;
            events.add("attached");
        }

        @Override
        public void onTakeOffHold(JSONObject data, JSONObject jsep) {
            events.add("event:" + data.optString("videoroom") + ":" + (jsep == null ? null : jsep.optString("type")));
        }

        @Override
        public void onMessage(String error) {
            events.add("pluginError:" + error);
        }

        @Override
        public void onStart() {
            events.add("detached");
        }

        @Override
        public void onReplaceSocket() {
            events.add("cleanup");
        }

        @Override
        public void onKick() {
            events.add("webrtcup");
        }

        @Override
        public void onHangUp() {
            events.add("media");
        }

        @Override
        public void onReconnect() {
            events.add("slowlink");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(janus));
        server.start();
        ConnectionOptions options = new ConnectionOptions();
        options.server = "ws://" + server.getHostName() + ":" + server.getPort() + "/janus";
        options.serverName = "janus-1";
        options.authToken = "auth-token";
        options.appointmentId = 12L;
        options.token = "janus-token";
        gateway = new JanusGateway(options, gatewayCallbacks);
    }

    @After
    public void tearDown() throws Exception {
        gateway.stopKeepAlive();
        if (serverSocket != null) {
            serverSocket.close(1000, null);
        }
        server.shutdown();
    }

    private JSONObject nextRequest() throws InterruptedException {
        JSONObject request = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    private String nextEvent() throws InterruptedException {
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback", event);
        return event;
    }

    private void connectAndAttach() throws Exception {
        gateway.transport.connect();
        JSONObject create = nextRequest();
        assertEquals("create", create.getString("janus"));
        assertEquals("janus-token", create.getString("token"));
        assertEquals("session", nextEvent());
        assertEquals(BigInteger.valueOf(SESSION_ID), gateway.sessionId);

        gateway.attachPlugin(plugin);
        JSONObject attach = nextRequest();
        assertEquals("attach", attach.getString("janus"));
        assertEquals("janus.plugin.videoroom", attach.getString("plugin"));
        assertEquals(SESSION_ID, attach.getLong("session_id"));
        assertEquals("attached", nextEvent());
        assertEquals(BigInteger.valueOf(HANDLE_ID), handle.handleId);
    }

    @Test
    public void sessionAttachAndPluginRepliesFollowTheirTransactions() throws Exception {
        connectAndAttach();
        assertEquals("janus-1", server.takeRequest().getRequestUrl().queryParameter("serverName"));

        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        StringCallback callback = new StringCallback() {
            @Override
            public void onResponse(String responseBody) {
                replies.add("ok:" + responseBody);
            }

            @Override
            public void onError(String errorMessage) {
                replies.add("error:" + errorMessage);
            }
        };
        handle.sendMessage(new JSONObject().put("request", "exists").put("room", 12), null, callback);
        JSONObject exists = nextRequest();
        assertEquals("message", exists.getString("janus"));
        assertEquals(SESSION_ID, exists.getLong("session_id"));
        assertEquals(HANDLE_ID, exists.getLong("handle_id"));
        String reply = replies.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertTrue(reply, reply.startsWith("ok:"));
        assertTrue(new JSONObject(reply.substring(3)).getBoolean("exists"));

        handle.sendMessage(new JSONObject().put("request", "bogus"), null, callback);
        nextRequest();
        assertEquals("error:456 Missing element", replies.poll(5, TimeUnit.SECONDS));
        assertTrue("answered transactions are forgotten", gateway.transactions.isEmpty());
    }

    @Test
    public void aRemotePublisherLeavingEndsItsSubscriberSession() throws Exception {
        RTCCallManager callManager = new RTCCallManager();
        SfuCaller caller = new SfuCaller(callManager);
        JanusPluginHandle feed = new JanusPluginHandle(gateway, BigInteger.ONE,
                new JanusRemoteFeedCallbacks(caller, BigInteger.valueOf(55), new JSONObject()));
        caller.subscriberSessions.put(feed.handleId, feed);
        RtcSession session = new RtcSession(RuntimeEnvironment.getApplication(), new CallConfig(new CallState()),
                new SubscriberSessionCallback(caller, new JSONObject(), feed.handleId, BigInteger.TEN));
        callManager.sessions.add(session);

        new JanusPublisherCallbacks(caller).onTakeOffHold(new JSONObject().put("videoroom", "event").put("leaving", "55"), null);
        assertFalse(callManager.sessions.contains(session));
    }

    @Test
    public void eventsReachTheHandleNamedBySender() throws Exception {
        connectAndAttach();

        serverSocket.send(new JSONObject().put("janus", "event").put("session_id", SESSION_ID).put("sender", HANDLE_ID)
                .put("plugindata", new JSONObject().put("plugin", "janus.plugin.videoroom")
                        .put("data", new JSONObject().put("videoroom", "joined").put("id", 1)))
                .put("jsep", new JSONObject().put("type", "answer").put("sdp", "v=0\r\n")).toString());
        assertEquals("event:joined:answer", nextEvent());

        // an event for a handle this session does not hold reaches nobody
        serverSocket.send(new JSONObject().put("janus", "event").put("sender", 1)
                .put("plugindata", new JSONObject().put("data", new JSONObject().put("videoroom", "event"))).toString());
        serverSocket.send(new JSONObject().put("janus", "webrtcup").put("sender", HANDLE_ID).toString());
        assertEquals("webrtcup", nextEvent());

        serverSocket.send(new JSONObject().put("janus", "detached").put("sender", HANDLE_ID).toString());
        assertEquals("detached", nextEvent());
        assertNull(gateway.handles.get(BigInteger.valueOf(HANDLE_ID)));

        // with the handle gone, a message is refused without reaching the server
        handle.sendMessage(new JSONObject().put("request", "exists"), null, null);
        assertEquals("error:Invalid handle", nextEvent());
    }

    @Test
    public void aCloseFromTheServerIsReportedAsALostConnection() throws Exception {
        connectAndAttach();

        serverSocket.close(1001, "going away");
        assertEquals("error:Lost connection to the gateway", nextEvent());
        assertFalse(gateway.connected);
    }

    @Test
    public void destroyEndsTheSessionOnTheServer() throws Exception {
        connectAndAttach();

        gateway.destroy(null, null, null, true);
        JSONObject detach = nextRequest();
        assertEquals("detach", detach.getString("janus"));
        assertEquals(HANDLE_ID, detach.getLong("handle_id"));
        JSONObject destroy = nextRequest();
        assertEquals("destroy", destroy.getString("janus"));
        assertEquals(SESSION_ID, destroy.getLong("session_id"));
        assertEquals("cleanup", nextEvent());
        assertEquals("destroyed", nextEvent());
        assertFalse(gateway.connected);
        assertTrue(gateway.handles.isEmpty());
    }

    @Test
    public void aFailedJoinOfAnExistingRoomFailsTheSfuSession() throws Exception {
        connectAndAttach();
        SfuCaller caller = new SfuCaller(RTCCallManager.getInstance());
        caller.videoRoomApi = handle;
        caller.roomId = 12L;
        caller.sessionResult = new MainThreadSafeFuture();

        caller.onVideoRoomChecked(true, null);
        assertEquals("join", nextRequest().getJSONObject("body").getString("request"));
        try {
            caller.sessionResult.get(5, TimeUnit.SECONDS);
            fail("the session did not fail");
        } catch (ExecutionException e) {
            assertEquals("456 Missing element", e.getCause().getMessage());
        }
    }
}
