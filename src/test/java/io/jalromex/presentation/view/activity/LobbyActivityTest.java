package io.jalromex.presentation.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import app.jalromex.core.SdkPermissionHelper;

import io.jalromex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LobbyActivityTest {
    private LobbyActivity activity;

    @Before
    public void setUp() {
        SdkPermissionHelper.microphonePermissionRequested = false;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(LobbyActivity.class).create().get();
    }

    /** Joins, then confirms the "microphone required" warning. */
    private void joinAndConfirmWarning() {
        activity.onJoinClick(null);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        warning.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void joiningWithoutMicrophoneAsksForIt() {
        joinAndConfirmWarning();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }

    /** The app went to the background (its state saved, the screen kept) and came back: the first tap turns the microphone off. */
    @Test
    public void afterComingBackTheFirstTapTogglesTheMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<LobbyActivity> controller = Robolectric.buildActivity(LobbyActivity.class).setup();
        LobbyActivity lobby = controller.get();
        lobby.viewModel.lobbyResult.setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lobby.microphoneOn);

        controller.pause().stop().saveInstanceState(new Bundle()).start().resume();
        lobby.microphoneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(lobby.microphoneOn);
    }

    @Test
    public void microphoneDeniedBeforeLeadsToTheSettingsPage() {
        SdkPermissionHelper.microphonePermissionRequested = true;
        joinAndConfirmWarning();

        Dialog settingsDialog = ShadowDialog.getLatestDialog();
        settingsDialog.findViewById(R.id.positive_button).performClick();

        Intent settings = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction())) {
                settings = next;
            }
        }
        assertNotNull(settings);
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
