package io.jalromex.presentation.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.jalromex.core.MeetingState;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.UiFeedbackManager;

import io.jalromex.R;
import io.jalromex.content.service.OngoingCallForegroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {

    private final List<ActivityController<VideoCallActivity>> screens = new ArrayList<>();

    /** A call screen as the lobby starts it; it connects at once, and with no current user here that ends in an error. */
    private ActivityController<VideoCallActivity> callScreen() {
        SessionConfig.useModule = 5;
        ActivityController<VideoCallActivity> controller = Robolectric.buildActivity(VideoCallActivity.class).setup();
        screens.add(controller);
        return controller;
    }

    /** Each screen goes and its snackbars run out, so that none of them reaches the next test. */
    @After
    public void tearDown() {
        for (ActivityController<VideoCallActivity> controller : screens) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        SessionConfig.useModule = 0;
        UiFeedbackManager.activeSnackbars.clear();
    }

    /** A rotation (as a PiP change) reaches the call screen's own handler; the screen stays. */
    @Test
    public void aRotationKeepsTheCallScreen() {
        ActivityController<VideoCallActivity> controller = callScreen();
        VideoCallActivity screen = controller.get();
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertSame(screen, controller.get());
        assertFalse(screen.isDestroyed());
    }

    /** The call timer ends with its screen: a screen destroyed during the meeting gets no more updates. */
    @Test
    public void theCallTimerStopsWithTheScreen() throws Exception {
        ActivityController<VideoCallActivity> controller = callScreen();
        VideoCallActivity screen = controller.get();
        screen.meetingState = MeetingState.STARTED;
        screen.findViewById(R.id.meeting_time_container).setVisibility(View.VISIBLE);
        screen.startCallTimer(new Date());
        controller.pause().stop().destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        String shown = screen.meetingTimeText.getText().toString();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, screen.meetingTimeText.getText().toString());
    }

    /** A hold that begins and ends while the call screen is stopped: the screen comes back with its devices as they were. */
    @Test
    public void aHoldThatEndedWhileStoppedKeepsTheDevices() {
        ActivityController<VideoCallActivity> controller = callScreen();
        VideoCallActivity screen = controller.get();
        Boolean cameraOn = screen.cameraOn;
        controller.pause().stop();
        screen.viewModel.connectionState.setValue(true);
        screen.viewModel.connectionState.setValue(false);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cameraOn, screen.cameraOn);
    }

    /** Coming back from the app's settings during the meeting keeps its connection: no new connect starts. */
    @Test
    public void comingBackFromSettingsInTheMeetingDoesNotConnectAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VideoCallActivity screen = callScreen().get();
        // With no current user here, each connect ends at once in an error.
        for (int i = 0; i < 50 && screen.viewModel.errorLiveData.getValue() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.viewModel.errorLiveData.setValue(null);
        screen.meetingState = MeetingState.STARTED;
        screen.settingsLauncher.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.viewModel.errorLiveData.getValue());
    }

    /** From API 34 a service may go to the foreground only with a type that its manifest entry declares. */
    @Test
    public void theOngoingCallServiceRunsWithADeclaredType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, OngoingCallForegroundService.class)
                .putExtra("notificationText", "In a call").putExtra("notificationIconResourceId", R.drawable.ic_microphone_new);
        OngoingCallForegroundService service = Robolectric.buildService(OngoingCallForegroundService.class, intent)
                .create().startCommand(0, 1).get();
        int used = service.getForegroundServiceType();
        int declared = context.getPackageManager()
                .getServiceInfo(new ComponentName(context, OngoingCallForegroundService.class), 0).getForegroundServiceType();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, used);
        assertEquals(used, declared & used);
    }
}
