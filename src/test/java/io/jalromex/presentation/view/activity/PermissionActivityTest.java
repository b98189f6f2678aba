package io.jalromex.presentation.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.jalromex.core.SdkPermissionHelper;
import app.jalromex.core.SessionConfig;

import io.jalromex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MICROPHONE = Manifest.permission.RECORD_AUDIO;

    private PermissionActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        SessionConfig.cameraEnabled = true;
        SdkPermissionHelper.cameraPermissionRequested = false;
        SdkPermissionHelper.microphonePermissionRequested = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(CAMERA, MICROPHONE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    private static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    @Test
    public void continueAsksForTheCameraFirst() {
        activity.findViewById(R.id.permission_continue_button).performClick();

        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
    }

    @Test
    public void deniedCameraMovesOnToTheMicrophone() {
        activity.onRequestPermissionsResult(6, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{MICROPHONE}, request.requestedPermissions);
    }

    @Test
    public void cameraPromptIsShownOnlyOnce() {
        SdkPermissionHelper.cameraPermissionRequested = true;

        activity.findViewById(R.id.permission_continue_button).performClick();

        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedMicrophoneWithTheRestGrantedGoesToTheUpdateCheck() {
        grant(MICROPHONE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);

        activity.onRequestPermissionsResult(7, new String[]{MICROPHONE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent next = shadow.getNextStartedActivity();
        assertNotNull(next);
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
    }
}
