package io.jalromex.presentation.view.activity;

import static org.junit.Assert.assertEquals;

import app.jalromex.core.EndpointPreferences;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.UpdateChecker;

import io.jalromex.BuildConfigHelper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /** The SDK's entry of the update check carries the SDK's version, not the host application's. */
    @Test
    public void theSdkIsCheckedWithItsOwnVersion() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("[{\"application\":\"io.jalromex\",\"updateRequired\":false,\"updateRecommended\":false}]"));
        server.start();
        SessionConfig.useModule = 1;
        EndpointPreferences.mobileServiceEndpoint = "http://" + server.getHostName() + ":" + server.getPort();
        try {
            UpdateChecker.checkSdkUpdate(Robolectric.buildActivity(UpdateActivity.class).create().get());
            JSONArray sent = new JSONArray(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
            assertEquals(BuildConfigHelper.SDK_VERSION_NAME, sent.getJSONObject(0).getString("installedVersion"));
        } finally {
            server.shutdown();
            EndpointPreferences.mobileServiceEndpoint = null;
            SessionConfig.useModule = 0;
            UpdateChecker.sdkUpdateRequired = null;
            UpdateChecker.sdkUpdateRecommended = null;
        }
    }
}
