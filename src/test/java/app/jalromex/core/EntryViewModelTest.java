package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.jalromex.enums.Language;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EntryViewModelTest {
    private MockWebServer server;
    private Application app;
    private EntryViewModel viewModel;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // a request that the test did not expect gets a 404 at once instead of waiting
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        server.start();
        app = RuntimeEnvironment.getApplication();
        TokenStorage.authToken = null;
        TokenStorage.c2cAuthToken = null;
        SessionConfig.accessToken = null;
        SessionConfig.accessKey = null;
        SessionConfig.apiKey = null;
        EndpointPreferences.setMobileServiceEndpoint(app, "http://" + server.getHostName() + ":" + server.getPort());
        viewModel = new EntryViewModel(app);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        viewModel.backgroundExecutor.shutdownNow();
        SessionConfig.useModule = 0;
        SessionConfig.accessToken = null;
        TokenStorage.authToken = null;
        TokenStorage.c2cAuthToken = null;
        EndpointPreferences.mobileServiceEndpoint = null;
        CurrentUserHolder.currentUser = null;
        SessionConfig.mobileServiceEndpoint = null;
        SessionConfig.language = Language.ENGLISH;
    }

    @Test
    public void agentModuleResumesWithItsOwnStoredTokenIntoTheWebFlow() throws Exception {
        TokenStorage.setAuthToken(app, "agent-token", 2);
        TokenStorage.setAuthToken(app, "video-token", 1);
        SessionConfig.useModule = 2;
        server.enqueue(new MockResponse().setBody("{\"appointmentId\":7,\"participantId\":8,\"name\":\"Ada\"}"));

        viewModel.performTokenOperations();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/rest/api/tokenService/getDataFromJwtToken", request.getPath());
        assertEquals("agent-token", request.getBody().readUtf8());
        assertEquals("Bearer agent-token", request.getHeader("Authorization"));
        finishBackgroundWork();
        assertEquals(NavigationTarget.ASTCordova, viewModel.navigationTarget.getValue());
        assertEquals(Long.valueOf(7), CurrentUserHolder.currentUser.appointmentId);
    }

    @Test
    public void nativeAgentModuleStaysWhenItsUserCannotBeFetched() throws Exception {
        TokenStorage.setAuthToken(app, "expired-agent-token", 6);
        SessionConfig.useModule = 6;
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"message\":\"expired\"}"));

        viewModel.performTokenOperations();

        finishBackgroundWork();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("Bearer expired-agent-token", request.getHeader("Authorization"));
        assertFalse(viewModel.currentUserResult.getValue().successful);
        assertEquals(401, viewModel.currentUserResult.getValue().statusCode);
        assertNull(viewModel.navigationTarget.getValue());
        assertNull(CurrentUserHolder.currentUser);
    }

    @Test
    public void clientModuleStopsWhenItsApiKeyOrTokenIsRefused() throws Exception {
        SessionConfig.useModule = 4;
        SessionConfig.mobileServiceEndpoint = "http://" + server.getHostName() + ":" + server.getPort();
        SessionConfig.apiKey = "no-such-key";
        SessionConfig.queueCode = "SUPPORT";
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"errorMessage\":\"API key not found\"}"));
        viewModel.performTokenOperations();
        assertEquals("/rest/api/tokenService/getTokenWithApiKey/no-such-key", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertNull(SessionConfig.accessToken);
        assertNull(TokenStorage.getAuthToken(app, 4));

        SessionConfig.accessToken = "tampered.token.x";
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"message\":\"expired\"}"));
        viewModel.performTokenOperations();
        assertEquals("/rest/api/tokenService/getDataFromJwtToken", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        finishBackgroundWork();
        // no queue check follows either refusal
        assertEquals(2, server.getRequestCount());
        assertNull(TokenStorage.getAuthToken(app, 4));
        assertNull(viewModel.navigationTarget.getValue());
        assertNull(viewModel.errorLiveData.getValue());
    }

    @Test
    public void localeGoesToTheLaunchEndpointBeforeAnyIsSaved() throws Exception {
        // a fresh install: the launch's endpoint is not saved yet when the locale is sent
        EndpointPreferences.setMobileServiceEndpoint(app, null);
        SessionConfig.mobileServiceEndpoint = "http://" + server.getHostName() + ":" + server.getPort();
        SessionConfig.useModule = 1;
        SessionConfig.language = Language.TURKISH;
        server.enqueue(new MockResponse());

        viewModel.updateLocale();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/rest/api/runtimeConfigurationRestService/updateLocale", request.getPath());
        assertEquals("tr", request.getBody().readUtf8());
    }

    /** Lets the submitted request finish, then delivers what it posted to the main thread. */
    private void finishBackgroundWork() throws InterruptedException {
        viewModel.backgroundExecutor.shutdown();
        viewModel.backgroundExecutor.awaitTermination(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
