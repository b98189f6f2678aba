package io.jalromex.presentation.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import app.jalromex.core.ApiResult;
import app.jalromex.core.CallEvent;
import app.jalromex.core.NavigationTarget;
import app.jalromex.core.ApiResponse;
import app.jalromex.core.RuntimeFlags;
import app.jalromex.core.SessionConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import io.jalromex.Jalromex;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Before
    public void setUp() {
        SessionConfig.redirectToMainApplication = false;
        // a launch without extras sets no use module
        SessionConfig.useModule = 0;
    }

    /** Opens the closure screen that was started and returns its main text. */
    private static String closureText(Intent closure) {
        return Robolectric.buildActivity(ClosureActivity.class, closure).setup().get().mainText.getText().toString();
    }

    /** Posts the target the way EntryViewModel does and returns the screen that was opened. */
    private Intent routeOf(NavigationTarget target) {
        // Without launch extras the entry screen closes with an error first; that start is dropped.
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) {
            // drop
        }
        activity.viewModel.navigationTarget.setValue(target);
        Intent next = shadow.getNextStartedActivity();
        assertNotNull(target + " opened no screen", next);
        return next;
    }

    @Test
    public void mainApplicationClosesWithAnError() {
        Intent next = routeOf(NavigationTarget.MainApplication);

        assertEquals(ClosureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CallEvent.ERROR, next.getSerializableExtra("CLOSURE_REASON"));
    }

    @Test
    public void cordovaTargetOpensTheWebViewScreen() {
        Intent next = routeOf(NavigationTarget.ASTCordova);

        assertEquals(ASTCordovaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Test
    public void nativeTargetsStartAtThePermissionScreen() {
        assertEquals(PermissionActivity.class.getName(),
                routeOf(NavigationTarget.VideoCall).getComponent().getClassName());
        assertEquals(PermissionActivity.class.getName(),
                routeOf(NavigationTarget.C2cAgent).getComponent().getClassName());
    }

    /** resumeSdk brings back the running call screen, web or native, instead of opening a second one beside it. */
    @Test
    public void resumeSdkBringsBackTheRunningScreen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RuntimeFlags.enabled = true;
        RuntimeFlags.initialized = false; // a call screen of another test may have set it
        try {
            for (Class<?> screen : new Class<?>[]{ASTCordovaActivity.class, VideoCallActivity.class}) {
                Jalromex.resumeSdk(host);
                Intent start = shadowOf(host).getNextStartedActivity();
                assertEquals(screen.getName(), start.getComponent().getClassName());
                assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                        host.getPackageManager().getActivityInfo(start.getComponent(), 0).launchMode);
                RuntimeFlags.initialized = true; // then the native call, which comes first
            }
        } finally {
            RuntimeFlags.enabled = false;
            RuntimeFlags.initialized = false;
        }
    }

    @Test
    public void aLaunchWithoutExtrasShowsTheErrorClosure() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();

        assertEquals("Something went wrong", closureText(shadowOf(activity).getNextStartedActivity()));
    }

    /** A host logo that is no bitmap (a drawable XML) is not copied: the start goes on, here to its error closure. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLogoThatIsNoBitmapDoesNotStopTheStart() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
                .putExtra("externalLogoResourceId", android.R.drawable.btn_default)
                .putExtra("redirectToMainApplication", false);
        try {
            EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, launch).setup().get();

            assertEquals(CallEvent.ERROR, shadowOf(activity).getNextStartedActivity().getSerializableExtra("CLOSURE_REASON"));
        } finally {
            SessionConfig.externalLogoResourceId = 0;
        }
    }

    @Test
    public void a401ClosesAsSessionExpiredAndA403AsUnauthorized() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.getNextStartedActivity();
        ApiResult result = new ApiResult();

        result.statusCode = 401;
        activity.showResultError(new ApiResponse(result), true);
        assertEquals("Session expired", closureText(shadow.getNextStartedActivity()));

        result.statusCode = 403;
        activity.showResultError(new ApiResponse(result), true);
        assertEquals("Unauthorized access", closureText(shadow.getNextStartedActivity()));
    }
}
