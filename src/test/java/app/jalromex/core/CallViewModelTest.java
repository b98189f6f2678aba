package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call screen of a C2C client against a mobile service (company 3's configurations by type,
 * queue "q1") and a socket.io server started here: its signalling user, the powered-by label, and
 * an SFU call from the "call" message to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallViewModelTest {
    private Application application;
    private MockWebServer mobileService;
    private SocketIOServer server;
    private int janusPort;
    private CallViewModel viewModel;
    private volatile SocketIOClient client;
    /** What the socket server saw and what the call manager's listener was told, in order. */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final Map<String, String> configurations = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        SessionConfig.useModule = 4;
        SessionConfig.queueCode = "q1";
        TokenStorage.authToken = "auth-token";
        SessionManager.instance = null;
        SocketMessenger.instance = null;
        RTCCallManager.instance = null;
        CurrentUserHolder.currentUser = User.fromJson("{\"participantId\":8,\"companyId\":3,\"appointmentId\":42}");
        int port;
        try (ServerSocket probe = new ServerSocket(0); ServerSocket janus = new ServerSocket(0)) {
            port = probe.getLocalPort();
            janusPort = janus.getLocalPort();
        }
        configurations.put("SIGNAL_SERVER", "{\"SIGNAL_SERVER_URL\":\"http://localhost:" + port + "\"}");
        configurations.put("CALL", "{\"CALL_ARCHITECTURE\":\"SFU\"}");
        configurations.put("JANUS", "{\"HOSTNAME\":\"localhost:" + janusPort + "\",\"PORT\":\"8188\"}");
        configurations.put("VIDEO", "{\"AUTO_RECORD\":\"T\"}");
        configurations.put("AUDIO", "{\"AUTO_RECORD\":\"T\"}");
        configurations.put("MEETING", "{\"ICE_TRANSPORT_POLICY\":\"ALL\",\"VIDEO_RECORD_TYPE\":\"SERVER\",\"AUDIO_RECORD_TYPE\":\"SERVER\"}");
        configurations.put("VIEW", "{\"SHOW_POWERED_BY_JALROMEX\":\"T\"}");
        mobileService = new MockWebServer();
        mobileService.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith("/queueInfoService/q1")) {
                    return new MockResponse().setBody("{\"id\":9,\"queueName\":\"Q\",\"clientLength\":0}");
                }
                try {
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    String answer = body.optLong("companyId") == 3 ? configurations.get(body.getJSONObject("configuration").getString("type")) : null;
                    return new MockResponse().setBody(answer != null ? answer : "{}");
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        mobileService.start();
        EndpointPreferences.setMobileServiceEndpoint(application, "http://localhost:" + mobileService.getPort());

        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(socketClient -> client = socketClient);
        server.addEventListener("join_client_queue", Map.class, (socketClient, data, ack) -> {
            seen.add("join_client_queue participantId=" + ((Map<?, ?>) data.get("user")).get("participantId"));
            ack.sendAckData(1);
        });
        server.addMultiTypeEventListener("sendMessage", (socketClient, args, ack) -> {
            Map<?, ?> to = args.get(0);
            Map<?, ?> message = args.get(1);
            seen.add(message.get("type") + " to=" + to.get("jalromexSocketId") + " " + message.get("callArchitecture") + " " + message.get("callEventId"));
            ack.sendAckData("success");
        }, Map.class, Map.class, Object.class);
        server.addEventListener("remove_call_events_by_event_id", Map.class, (socketClient, data, ack) -> {
            seen.add("remove_call_events " + data.get("callEventId") + " room=" + data.get("room") + " " + data.get("callEventType"));
            ack.sendAckData("success");
        });
        server.addEventListener("destroy_janus_auth_token", Map.class, (socketClient, data, ack) -> {
            seen.add("destroy_janus_auth_token " + data.get("jwtToken"));
            ack.sendAckData("success");
        });
        server.start();

        viewModel = new CallViewModel(application);
        RTCCallManager.getInstance().callListener = new VideoRoomListener() {
            @Override public void onError() { seen.add("error"); }
        };
    }

    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().clear();
        server.stop();
        mobileService.shutdown();
        viewModel.backgroundExecutor.shutdownNow();
        RTCCallManager.instance = null;
        CurrentUserHolder.currentUser = null;
        EndpointPreferences.mobileServiceEndpoint = null;
        SessionConfig.useModule = 0;
        SessionConfig.queueCode = null;
        TokenStorage.authToken = null;
    }

    /** Connects the call screen; a C2C client then joins its queue: returns what the server saw of it. */
    private String connect() throws Exception {
        viewModel.connectToSignalServer();
        return seen.poll(10, TimeUnit.SECONDS);
    }

    /** The agent's "call" message for an SFU call. */
    private void receiveSfuCall() {
        Map<String, Object> caller = new HashMap<>();
        caller.put("jalromexSocketId", "web-1");
        caller.put("participantId", 7L);
        Map<String, Object> call = new HashMap<>();
        call.put("type", "call");
        call.put("callEventId", "event-1");
        call.put("callArchitecture", "SFU");
        call.put("serverName", "janus-1");
        call.put("janusAuthToken", "janus-token");
        client.sendEvent("messageReceived", caller, call);
    }

    @Test
    public void theSignallingUserCarriesTheParticipantId() throws Exception {
        assertEquals("join_client_queue participantId=8", connect());
    }

    @Test
    public void poweredByLabelIsAskedForTheCurrentUsersCompanyBeforeTheConnect() {
        viewModel.fetchPoweredByFlag();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, viewModel.showPoweredByLabel.getValue());
    }

    @Test
    public void anSfuCallGoesToTheJanusHostOfTheCompanysConfigurations() throws Exception {
        try (ServerSocket janus = new ServerSocket(janusPort)) {
            connect();
            receiveSfuCall();
            janus.setSoTimeout(10000);
            // The caller probes the configured Janus host.
            janus.accept().close();
        }
    }

    @Test
    public void aClosedCallScreenIsToldNothingOfALaterEnd() {
        CallViewModel closed = new CallViewModel(application);
        closed.onCleared();
        RTCCallManager.getInstance().endCall(CallEndReason.ENDED_NORMALLY);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(closed.meetingEnded.getValue());
    }

    @Test
    public void theCallerIsAnsweredAndTheCallEventClearedAtTheEnd() throws Exception {
        connect();
        receiveSfuCall();
        assertEquals("answer to=web-1 SFU event-1", seen.poll(5, TimeUnit.SECONDS));
        // No Janus is there: the call fails, and the screen ends it.
        assertEquals("error", seen.poll(10, TimeUnit.SECONDS));
        RTCCallManager.getInstance().endCall(CallEndReason.ENDED_NORMALLY);
        assertEquals("remove_call_events event-1 room=42 ENDED_NORMALLY", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("destroy_janus_auth_token janus-token", seen.poll(5, TimeUnit.SECONDS));
    }
}
