package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStorageTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TokenStorage.authToken = null;
        TokenStorage.c2cAuthToken = null;
    }

    @After
    public void tearDown() {
        SessionConfig.useModule = 0;
        TokenStorage.authToken = null;
        TokenStorage.c2cAuthToken = null;
    }

    @Test
    public void eachModuleKeepsItsOwnTokenAcrossARestart() {
        TokenStorage.setAuthToken(context, "agent-token", 2);
        TokenStorage.setAuthToken(context, "video-token", 5);

        // a new process starts with empty memory and reads the preferences
        TokenStorage.authToken = null;
        TokenStorage.c2cAuthToken = null;

        assertEquals("agent-token", TokenStorage.getAuthToken(context, 6));
        assertEquals("video-token", TokenStorage.getAuthToken(context, 1));
        assertEquals("video-token", TokenStorage.getAuthToken(context, 4));
    }

    @Test
    public void clearingRemovesOnlyTheConfiguredModulesToken() {
        TokenStorage.setAuthToken(context, "agent-token", 6);
        TokenStorage.setAuthToken(context, "client-token", 3);
        SessionConfig.useModule = 2;

        TokenStorage.clearStoredAuthToken(context);
        TokenStorage.authToken = null;

        assertNull(TokenStorage.getAuthToken(context));
        assertEquals("client-token", TokenStorage.getAuthToken(context, 3));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingModuleIsRefused() {
        SessionConfig.useModule = 0;
        TokenStorage.getAuthToken(context);
    }
}
