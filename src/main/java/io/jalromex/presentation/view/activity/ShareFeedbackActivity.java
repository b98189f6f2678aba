/*
 * Runs a post-call feedback screen in up to two phases. onCreate reads the call role and ids from
 * the intent, asks the view model for the appointment summary and subscribes to its LiveData
 * streams. A successful summary triggers a configuration fetch, and the configuration result
 * either builds the views and binds listeners or jumps straight to the closure screen. Hosts rate
 * audio/video quality and submit from phase 1; other roles rate meeting satisfaction in phase 1,
 * then audio/video and agent ratings in phase 2 before submitting. Submit completion and the skip
 * button both end at the closure screen.
 */
package io.jalromex.presentation.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.UiFeedbackManager;
import app.jalromex.core.NativeActionType;
import app.jalromex.core.CallRole;
import app.jalromex.core.CommentLengthWatcher;
import app.jalromex.core.HideOnAnimationEnd;
import app.jalromex.core.ShowOnAnimationEnd;
import app.jalromex.core.ShowViewOnEndListener;
import app.jalromex.core.HideViewOnEndListener;
import app.jalromex.core.CallEvent;
import app.jalromex.core.ShareFeedbackViewModel;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.ApiResponse;

import io.jalromex.R;
import io.jalromex.presentation.view.component.EmojiRatingComponent;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.presentation.view.widget.ASTEditText;
import io.jalromex.presentation.view.widget.ASTTextView;
import io.jalromex.util.log.LogService;

public class ShareFeedbackActivity extends BaseActivity {

    private static final String TAG = "ShareFeedbackActivity";

    public ShareFeedbackViewModel viewModel;
    public EmojiRatingComponent audioVideoQualityRating, agentSatisfactionRating, meetingSatisfactionRating;
    public EmojiRatingComponent hostAudioVideoQualityRating;
    public ASTButton submitButton;
    public ASTEditText commentEditText;
    public ASTTextView commentErrorText, skipButton, secondPhaseTitle;
    public LinearLayout commentContainer, backButton;
    public ConstraintLayout firstPhaseContainer, secondPhaseContainer;
    /**
     * Filled from the intent with a default of 0, so after onCreate it is not null;
     * onMeetingLoaded treats 0 as a missing id.
     */
    public Long meetingResultId;
    /**
     * 1 is the first rating screen and 2 the follow-up ratings; only the non-host path of
     * onSubmitClick sets 2, and onBackClick sets 1 again.
     */
    public int currentPhase = 1;
    /**
     * onCreate replaces this default with the intent extra, which is null when that extra is
     * absent; a null role then follows the non-host paths.
     */
    public CallRole participationType = CallRole.PARTICIPANT;

    /**
     * On success, copies meetingResultId into the view model, or posts invalidAppointment when it
     * is 0 so that onEndMeetingSignal opens the closure screen. In both cases it still requests
     * the configuration for the current role.
     */
    public final void onMeetingLoaded(ApiResponse response) {
        if (response.successful) {
            if (meetingResultId != null && meetingResultId.longValue() != 0L) {
                viewModel.appointmentId = meetingResultId;
            } else {
                LogService.error("ShareFeedbackViewModel", "setMeetingResultId: meetingResultId is null or 0");
                viewModel.invalidAppointment.postValue(Boolean.TRUE);
            }
            viewModel.fetchConfigurationInBackground(participationType);
        } else {
            showResultError(response, true);
        }
    }

    /**
     * Shows a failed submit's error. The closure screen is opened by onFeedbackSubmitted (or
     * onHostFeedbackSubmitted), which the same submit completes, so it opens once.
     */
    public final void onEndMeetingResult(ApiResponse response) {
        showResultError(response, false);
    }

    /**
     * Goes back from phase 2 to phase 1. It restores the button label and hides the comment box
     * and back button. It then runs two 400 ms animations together: phase 2 slides out to the
     * right while phase 1 slides in from the left.
     */
    public final void onBackClick(View view) {
        currentPhase = 1;
        scrollToCurrentPhase();
        submitButton.setAstText(R.string.jalromex_rate_call_button_text);
        commentContainer.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        secondPhaseContainer.animate()
                            .translationX(secondPhaseContainer.getWidth())
                            .alpha(0f)
                            .setDuration(400)
                            .setListener(new HideViewOnEndListener(secondPhaseContainer));
        // Phase 1 is placed one width to the left and made fully transparent before animating, so
        // it enters from that side instead of jumping into place.
        firstPhaseContainer.setTranslationX(-firstPhaseContainer.getWidth());
        firstPhaseContainer.setAlpha(0f);
        firstPhaseContainer.animate()
                           .translationX(0)
                           .alpha(1f)
                           .setDuration(400)
                           .setListener(new ShowViewOnEndListener(firstPhaseContainer));
    }

    /**
     * Phase 1 scrolls to the bottom and phase 2 to the top. The scroll is posted to the view so it
     * runs later on the main loop, after the visibility and text changes made by the caller.
     */
    public final void scrollToCurrentPhase() {
        ScrollView scroll = findViewById(R.id.scroll_view);
        if (currentPhase == 1) {
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        } else {
            scroll.post(() -> scroll.fullScroll(View.FOCUS_UP));
        }
    }

    /**
     * Each stream is observed with this activity as lifecycle owner, so handlers only run while
     * the activity is active.
     */
    public final void observeViewModel() {
        viewModel.configurationLoaded.observe(this, this::initViews);
        viewModel.invalidAppointment.observe(this, this::onEndMeetingSignal);
        viewModel.summaryResult.observe(this, this::onMeetingLoaded);
        viewModel.submitResult.observe(this, this::onEndMeetingResult);
    }

    /**
     * Called only from initViews, after every view field has been looked up, so no listener here
     * can fire while those fields are null.
     */
    public final void bindListeners() {
        skipButton.setOnClickListener(this::onSkipClick);
        submitButton.setOnClickListener(this::onSubmitClick);
        backButton.setOnClickListener(this::onBackClick);
        commentEditText.addTextChangedListener(new CommentLengthWatcher(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_feedback);
        viewModel = new ViewModelProvider(this).get(ShareFeedbackViewModel.class);
        participationType = (CallRole) getIntent().getSerializableExtra("participationType");
        Long meetingId = getIntent().getLongExtra("appointmentId", 0L);
        meetingResultId = getIntent().getLongExtra("meetingResultId", 0L);
        viewModel.getAppointmentSummaryInBackground(meetingId);
        observeViewModel();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Only a non-null true opens the closure screen; false and null are ignored.
     */
    public final void onEndMeetingSignal(Boolean b) {
        if (b != null && b) {
            ActivityNavigator.showClosure(this, CallEvent.END_MEETING, null);
        }
    }

    /**
     * Validation depends on the phase. Whenever a needed rating is 0, the user gets an info
     * message and the method returns early, which also skips the final scroll.
     */
    public final void onSubmitClick(View view) {
        if (currentPhase == 1) {
            if (participationType == CallRole.HOST) {
                if (hostAudioVideoQualityRating.getRatingValue() == 0) {
                    UiFeedbackManager.showMessage(this, R.string.jalromex_rate_call_info_text, 0, 0);
                    LogService.debug(TAG, "Audio video quality rating is not selected");
                    return;
                }
                // A host submits audio/video quality only, with 0 for the agent and meeting
                // ratings, and finishes through onHostFeedbackSubmitted.
                viewModel.submitShareFeedback(hostAudioVideoQualityRating.getRatingValue(), 0, 0, commentEditText.getText()
                        .toString())
                        .whenComplete(this::onHostFeedbackSubmitted);
            } else {
                if (meetingSatisfactionRating.getRatingValue() == 0) {
                    UiFeedbackManager.showMessage(this, R.string.jalromex_rate_call_info_text, 0, 0);
                    LogService.debug(TAG, "Meeting satisfaction rating is not selected");
                    return;
                }
                // Ratings 4 and 5 get the glad title and 1 to 3 get the sorry title. For example,
                // tapping the third icon gives 3 and the sorry title.
                if (meetingSatisfactionRating.getRatingValue() > 3) {
                    secondPhaseTitle.setAstText(R.string.jalromex_share_feedback_title_glad);
                } else {
                    secondPhaseTitle.setAstText(R.string.jalromex_share_feedback_title_sorry);
                }
                submitButton.setAstText(R.string.jalromex_share_feedback);
                // The phase is set before the animations, so the scrollToCurrentPhase call at the
                // end of this method scrolls to the top.
                currentPhase = 2;
                firstPhaseContainer.animate()
                                   .translationX(-firstPhaseContainer.getWidth())
                                   .alpha(0f)
                                   .setDuration(400)
                                   .setListener(new HideOnAnimationEnd(firstPhaseContainer));
                secondPhaseContainer.setTranslationX(secondPhaseContainer.getWidth());
                secondPhaseContainer.setAlpha(0f);
                secondPhaseContainer.animate()
                                    .translationX(0)
                                    .alpha(1f)
                                    .setDuration(400)
                                    .setListener(new ShowOnAnimationEnd(this, secondPhaseContainer));
            }
        } else {
            // Only PARTICIPANT must fill both phase-2 ratings; any other role reaching this point
            // submits the current values, with 0 for anything unrated.
            if (participationType == CallRole.PARTICIPANT) {
                if (audioVideoQualityRating.getRatingValue() == 0 || agentSatisfactionRating.getRatingValue() == 0) {
                    UiFeedbackManager.showMessage(this, R.string.jalromex_rate_call_info_text, 0, 0);
                    LogService.debug(TAG, "Ratings is not selected");
                    return;
                }
            }
            // Sends all three ratings plus the comment text; onFeedbackSubmitted then opens the
            // closure screen whether or not the submit failed.
            viewModel.submitShareFeedback(audioVideoQualityRating.getRatingValue(), agentSatisfactionRating.getRatingValue(),
                    meetingSatisfactionRating.getRatingValue(), commentEditText.getText()
                            .toString())
                    .whenComplete(this::onFeedbackSubmitted);
        }
        scrollToCurrentPhase();
    }

    /**
     * Receives the configuration flag. When true, it looks up every view, adapts the layout for a
     * host and only then binds listeners. When false, it goes straight to the closure screen.
     */
    public final void initViews(Boolean isResizeAllowed) {
        if (isResizeAllowed) {
            LogService.debug(TAG, "show and initialize");
            hideHiddenComponents(findViewById(R.id.share_feedback_activity_container), NativeActionType.SHARE_FEEDBACK);
            skipButton = findViewById(R.id.skip_button);
            submitButton = findViewById(R.id.submit_button);
            commentContainer = findViewById(R.id.comment_container);
            commentEditText = findViewById(R.id.comment_edit_text);
            commentErrorText = findViewById(R.id.comment_error_text);
            firstPhaseContainer = findViewById(R.id.first_phase_container);
            ASTTextView firstPhaseTitle = findViewById(R.id.first_phase_title);
            scrollToCurrentPhase();
            secondPhaseTitle = findViewById(R.id.second_phase_title);
            secondPhaseContainer = findViewById(R.id.second_phase_container);
            backButton = findViewById(R.id.back_button);

            audioVideoQualityRating = findViewById(R.id.audio_video_quality_rating);
            agentSatisfactionRating = findViewById(R.id.agent_satisfaction_rating);
            meetingSatisfactionRating = findViewById(R.id.meeting_satisfaction_rating);

            hostAudioVideoQualityRating = findViewById(R.id.host_audio_video_quality_rating);

            // A host gets the comment box, the host audio/video rating and the final submit label
            // already in phase 1, because hosts submit without a second phase; the meeting
            // satisfaction rating is hidden.
            if (participationType == CallRole.HOST) {
                commentContainer.setVisibility(View.VISIBLE);
                meetingSatisfactionRating.setVisibility(View.GONE);
                firstPhaseTitle.setAstText(R.string.jalromex_lbl_ask_audio_video_quality_rating);
                hostAudioVideoQualityRating.setVisibility(View.VISIBLE);
                submitButton.setAstText(R.string.jalromex_share_feedback);
            }

            bindListeners();
        } else {
            LogService.debug(TAG, "skipToEndMeeting");
            ActivityNavigator.showClosure(this, CallEvent.END_MEETING, null);
        }
    }

    public final void onSkipClick(View view) {
        ActivityNavigator.showClosure(this, CallEvent.END_MEETING, null);
    }

    /**
     * A failed future is logged and shown as a generic error message, but the closure screen opens
     * in every case.
     */
    public final void onHostFeedbackSubmitted(Void response, Throwable throwable) {
        if (throwable != null) {
            LogService.error(TAG, throwable.getMessage(), throwable);
            UiFeedbackManager.showMessage(this, R.string.jalromex_unexpected_error, 0, 0);
        }
        ActivityNavigator.showClosure(this, CallEvent.SHARED_FEEDBACK, null);
    }

    /**
     * Same handling as onHostFeedbackSubmitted, used for the three-rating submit.
     */
    public final void onFeedbackSubmitted(Void response, Throwable throwable) {
        if (throwable != null) {
            LogService.error(TAG, throwable.getMessage(), throwable);
            UiFeedbackManager.showMessage(this, R.string.jalromex_unexpected_error, 0, 0);
        }
        ActivityNavigator.showClosure(this, CallEvent.SHARED_FEEDBACK, null);
    }
}
