package io.jalromex.presentation.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.jalromex.core.CallEvent;
import app.jalromex.core.CallRole;
import app.jalromex.core.CurrentUserHolder;
import app.jalromex.core.EndpointPreferences;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.User;

import io.jalromex.R;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareFeedbackActivityTest {
    private final MockWebServer mobileService = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        mobileService.shutdown();
    }

    /** A participant rates the call and shares the feedback: one closure screen opens, as SHARED_FEEDBACK. */
    @Test
    public void sharedFeedbackOpensOneClosureScreen() throws Exception {
        mobileService.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                return new MockResponse().setBody(path.endsWith("/summary") ? "{\"expertUserId\":11}"
                        : path.contains("getConfigurationsByTypeAndCompanyId") ? "{\"SHOW_RESULT_MODAL_FOR_PARTICIPANT\":\"T\"}"
                        : path.contains("hiddenComponents") ? "[]" : "{}");
            }
        });
        mobileService.start();
        EndpointPreferences.setMobileServiceEndpoint(RuntimeEnvironment.getApplication(), "http://localhost:" + mobileService.getPort());
        SessionConfig.useModule = 5;
        SessionConfig.redirectToMainApplication = false;
        CurrentUserHolder.currentUser = User.fromJson("{\"participantId\":201,\"companyId\":1,\"appointmentId\":101,\"fullName\":\"Ada Lovelace\",\"userRole\":\"CUSTOMER\",\"userRoleId\":3}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareFeedbackActivity.class)
                .putExtra("participationType", CallRole.PARTICIPANT).putExtra("appointmentId", 101L).putExtra("meetingResultId", 7L);
        ShareFeedbackActivity activity = Robolectric.buildActivity(ShareFeedbackActivity.class, intent).setup().get();
        idleUntil(() -> activity.submitButton != null);

        activity.findViewById(R.id.meeting_satisfaction_rating).findViewById(R.id.icon4).performClick();
        activity.submitButton.performClick();
        activity.findViewById(R.id.audio_video_quality_rating).findViewById(R.id.icon5).performClick();
        activity.findViewById(R.id.agent_satisfaction_rating).findViewById(R.id.icon4).performClick();
        activity.submitButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        Intent closure = shadow.getNextStartedActivity();
        assertEquals(ClosureActivity.class.getName(), closure.getComponent().getClassName());
        assertEquals(CallEvent.SHARED_FEEDBACK, closure.getSerializableExtra("CLOSURE_REASON"));
        assertNull(shadow.getNextStartedActivity());
    }

    /** Runs the main looper while background work posts to it, until the condition holds (5 s at most). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
