package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilTest {
    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TokenStorage.authToken = null;
        TokenStorage.c2cAuthToken = null;
        server = new MockWebServer();
        // a request that the test did not expect gets a 404 at once instead of waiting
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        SessionConfig.useModule = 0;
        TokenStorage.authToken = null;
        TokenStorage.c2cAuthToken = null;
    }

    @Test
    public void authorizedRequestSendsTheModuleTokenAndAStableClientId() throws Exception {
        SessionConfig.useModule = 5;
        TokenStorage.setAuthToken(context, "video-token");
        server.enqueue(new MockResponse().setBody("{\"id\":1}"));
        server.enqueue(new MockResponse().setBody("{}"));
        String url = server.url("/rest/api/meetingResultService").toString();

        ApiResponse response = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.POST, null,
                new Headers.Builder().set("Content-Type", "application/json"),
                RequestBody.create(MediaType.parse("application/json"), "{\"a\":1}"));
        HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, null, null);

        RecordedRequest first = server.takeRequest();
        assertEquals("POST", first.getMethod());
        assertEquals("/rest/api/meetingResultService", first.getPath());
        assertEquals("Bearer video-token", first.getHeader("Authorization"));
        assertEquals("Bearer video-token", first.getHeader("Auth"));
        assertEquals("{\"a\":1}", first.getBody().readUtf8());
        String clientId = first.getHeader("x-client-id");
        assertNotNull(UUID.fromString(clientId));
        RecordedRequest second = server.takeRequest();
        assertEquals("GET", second.getMethod());
        assertEquals(clientId, second.getHeader("x-client-id"));

        assertTrue(response.successful);
        assertEquals(200, response.statusCode);
        assertEquals("{\"id\":1}", response.responseBody);
    }

    @Test
    public void agentModulesSendTheC2cTokenAndKeepARenewedOne() throws Exception {
        TokenStorage.setAuthToken(context, "client-token", 3);
        TokenStorage.setAuthToken(context, "agent-token", 6);
        SessionConfig.useModule = 6;
        server.enqueue(new MockResponse().setBody("[]").setHeader("Auth", "renewed-agent-token"));
        server.enqueue(new MockResponse().setBody("[]"));
        String url = server.url("/rest/api/agent-sub-statuses/search").toString();

        HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, null, null);
        HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, null, null);

        assertEquals("Bearer agent-token", server.takeRequest().getHeader("Authorization"));
        assertEquals("Bearer renewed-agent-token", server.takeRequest().getHeader("Authorization"));
        assertEquals("client-token", TokenStorage.getAuthToken(context, 3));
    }

    @Test
    public void failedRequestsComeBackAsUnsuccessfulResponses() throws Exception {
        SessionConfig.useModule = 1;
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"message\":\"expired\"}"));
        String url = server.url("/rest/api/tokenService/getDataFromJwtToken").toString();

        ApiResponse rejected = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.POST, null, null,
                RequestBody.create(MediaType.parse("text/plain"), "token"));
        assertFalse(rejected.successful);
        assertEquals(401, rejected.statusCode);
        assertEquals("{\"message\":\"expired\"}", rejected.responseBody);

        server.shutdown();
        ApiResponse unreachable = HttpRequestUtil.sendRequest(url, HttpMethod.GET, null, null);
        assertFalse(unreachable.successful);
        assertEquals(0, unreachable.statusCode);
        assertFalse(unreachable.responseBody.isEmpty());
        assertEquals(unreachable.responseBody, unreachable.errorMessage);
    }
}
