package io.jalromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.jalromex.core.CallPrefs;
import app.jalromex.core.SignalService;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.jalromex.presentation.view.activity.ASTCordovaActivity;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agent answers a queue call that rang through the agent socket (a socket.io server started
 * here), and the web app's screen takes it over.
 */
@RunWith(RobolectricTestRunner.class)
public class ASTIncomingCallHandlerTest {
    private Application app;
    private SocketIOServer server;
    /** What the server saw, in order. */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private volatile SocketIOClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(socketClient -> client = socketClient);
        // The test answers the time sync itself.
        server.addEventListener("client_time_sync", Map.class, (socketClient, data, ack) -> seen.add("client_time_sync"));
        server.addMultiTypeEventListener("agent_received_call", (socketClient, args, ack) ->
                seen.add("agent_received_call " + args.get(0) + " " + args.get(1) + " " + args.get(7)),
                String.class, String.class, String.class, Long.class, String.class, String.class, Integer.class, String.class);
        server.start();
        SignalService.instance = null;
        CountDownLatch connected = new CountDownLatch(1);
        SignalService.getInstance().connect("http://localhost:" + port, "c2c-token", null, args -> connected.countDown(), args -> { });
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        SignalService.getInstance().agentInfo = new LinkedHashMap<>(Map.of("userId", 11));
        ASTIncomingCallHandler.getInstance().receivedSocketNotification(app, new JSONObject()
                .put("queueId", 5).put("queueName", "Sales").put("clientKey", "client-9")
                .put("callUniqueId", "call-1").put("mainCampaignId", "main-1").put("campaignId", 3));
    }

    @After
    public void tearDown() {
        SignalService.getInstance().onClosed();
        server.stop();
    }

    @Test
    public void theAnsweredCallIsKeptForTheWebApp() throws Exception {
        ASTIncomingCallHandler.getInstance().answerCall();

        // what the plug-in's retrieveIncomingCallData answers
        JSONObject data = new JSONObject(CallPrefs.getIncomingCallData(app));
        assertEquals(5, data.getInt("queueId"));
        assertEquals("client-9", data.getString("clientId"));
    }

    @Test
    public void theWebAppOpensOnceTheAnswerHasGoneOut() throws Exception {
        ASTIncomingCallHandler.getInstance().answerCall();

        assertEquals("client_time_sync", seen.poll(5, TimeUnit.SECONDS));
        // The web app's screen closes the agent socket as it starts: not yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        client.sendEvent("server_time_sync", Map.of("t0", System.currentTimeMillis(), "t1", System.currentTimeMillis()));
        assertEquals("agent_received_call 11 ANSWERED client-9", seen.poll(5, TimeUnit.SECONDS));
        Intent screen = null;
        for (int i = 0; i < 50 && screen == null; i++) {
            Thread.sleep(100);
            screen = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ASTCordovaActivity.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void aSecondAnsweredCallIsReportedOnlyForItself() throws Exception {
        ASTIncomingCallHandler.getInstance().answerCall();
        assertEquals("client_time_sync", seen.poll(5, TimeUnit.SECONDS));
        client.sendEvent("server_time_sync", Map.of("t0", System.currentTimeMillis(), "t1", System.currentTimeMillis()));
        assertEquals("agent_received_call 11 ANSWERED client-9", seen.poll(5, TimeUnit.SECONDS));

        ASTIncomingCallHandler.getInstance().receivedSocketNotification(app, new JSONObject()
                .put("queueId", 5).put("queueName", "Sales").put("clientKey", "client-10")
                .put("callUniqueId", "call-2").put("mainCampaignId", "main-1").put("campaignId", 3));
        ASTIncomingCallHandler.getInstance().answerCall();
        assertEquals("client_time_sync", seen.poll(5, TimeUnit.SECONDS));
        client.sendEvent("server_time_sync", Map.of("t0", System.currentTimeMillis(), "t1", System.currentTimeMillis()));
        assertEquals("agent_received_call 11 ANSWERED client-10", seen.poll(5, TimeUnit.SECONDS));
        assertNull(seen.poll(1, TimeUnit.SECONDS));
    }
}
