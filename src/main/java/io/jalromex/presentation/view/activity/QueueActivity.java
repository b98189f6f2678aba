/*
 * Drives an agent's queue screen: it lists the logged-in user's queues, switches the agent between
 * available and unavailable with sliding and colour animations, and can offer an optional paged
 * substatus picker. onCreate binds the views, registers click listeners and LiveData observers,
 * then asks the view model for agent configuration, queues and a signal connection. Results come
 * back through the observers to handlers such as onQueuesLoaded and onSubstatusChanged. Those
 * handlers, and the click handlers, share the isAvailable and useAgentSubstatus flags, the static
 * pageIndex counter, and a substatus adapter whose last row may be the moreItem sentinel.
 */
package io.jalromex.presentation.view.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.AstDialog;
import app.jalromex.core.ViewPanel;
import app.jalromex.core.AvailabilityStatus;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.CallEvent;
import app.jalromex.core.LogoutListener;
import app.jalromex.core.NoOpAnimatorListener;
import app.jalromex.core.NoOpAnimatorListener2;
import app.jalromex.core.SubstatusAdapter;
import app.jalromex.core.QueueAdapter;
import app.jalromex.core.SubstatusSlideOutListener;
import app.jalromex.core.QueueInfoSlideInListener;
import app.jalromex.core.QueueUserCallbacks;
import app.jalromex.core.QueueViewModel;
import app.jalromex.core.SignallingUser;
import app.jalromex.core.StringPair;
import app.jalromex.core.SubStatusPage;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.presentation.view.widget.ASTTextView;
import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.List;

public class QueueActivity extends BaseActivity {
    public QueueViewModel viewModel;
    public ListView queueListView;
    public ASTButton logoutButton;
    public ASTButton goBackButton;
    public ConstraintLayout queueInfoLayout;
    public ASTTextView callerQueueNameView;
    public ASTTextView callerNameView;
    public ASTTextView callingNowText;
    public LinearLayout answerButton;
    public LinearLayout rejectButton;
    public LinearLayout statusLayout;
    public ImageView statusEmojiView;
    public ASTTextView statusTextView;
    public ASTButton availableButton;
    public ASTButton unavailableButton;
    public View availabilityBackground;
    public ConstraintLayout availabilityButtonsLayout;
    public LinearLayout agentSubstatusContainer;
    public ConstraintLayout pageContainer;
    public ListView substatusListView;
    public ASTTextView substatusPlaceholderText;

    /**
     * Sentinel row appended after a substatus page when more pages follow. Its first value
     * "more_button" is what onQueueItemClicked checks to request the next page instead of
     * selecting a status.
     */
    public StringPair moreItem;
    /**
     * Current availability shown on screen. It starts false, is set true only by
     * showAvailableState, and is set false by the two paths that switch to unavailable.
     */
    public boolean isAvailable = false;
    /**
     * Static, so one counter is shared by every instance of this activity. It is post-incremented
     * on each substatus request: the first request asks for page 0 and leaves the counter at 1.
     */
    public static int pageIndex = 0;
    /**
     * Stays null until a first substatus page arrives. While it is null, later pages are dropped
     * by onSubstatusChanged.
     */
    public SubstatusAdapter substatusAdapter;
    /**
     * Set true by the agentConfigurations observer. Set false when a null substatus result or an
     * empty first page arrives, and then the availability buttons switch state directly without
     * opening the picker.
     */
    public boolean useAgentSubstatus = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);

        // The provider is keyed to this activity, so the same QueueViewModel instance is returned
        // while the activity's ViewModelStore lives.
        viewModel = new ViewModelProvider(this).get(QueueViewModel.class);

        queueListView = findViewById(R.id.queue_list);
        logoutButton = findViewById(R.id.logout_button);
        goBackButton = findViewById(R.id.go_back_button);
        queueInfoLayout = findViewById(R.id.queue_info_component);
        callerQueueNameView = findViewById(R.id.caller_queue_name);
        callerNameView = findViewById(R.id.caller_name);
        callingNowText = findViewById(R.id.queue_calling_now_text);
        answerButton = findViewById(R.id.queue_answer_button);
        rejectButton = findViewById(R.id.queue_reject_button);
        statusLayout = findViewById(R.id.queue_status_layout);
        statusEmojiView = findViewById(R.id.queue_status_emoji);
        statusTextView = findViewById(R.id.queue_status_text);
        availableButton = findViewById(R.id.queue_available_button);
        unavailableButton = findViewById(R.id.queue_unavailable_button);
        availabilityBackground = findViewById(R.id.availability_buttons_background);
        availabilityButtonsLayout = findViewById(R.id.availability_buttons_layout);
        agentSubstatusContainer = findViewById(R.id.agent_substatus_container);
        pageContainer = findViewById(R.id.queue_page_container);
        substatusListView = findViewById(R.id.substatus_listview);
        substatusPlaceholderText = findViewById(R.id.substatus_placeholder_text);

        // The field is static and could still hold a value from an earlier instance, so paging
        // restarts from page 0 for each new screen.
        pageIndex = 0;

        if (SessionConfig.redirectToMainApplication) {
            goBackButton.setVisibility(View.VISIBLE);
        }

        // The label comes from LocaleManager's localized resources, so it follows the session
        // language rather than the device locale.
        String more = LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_more);
        moreItem = new StringPair("more_button", more);

        // In right-to-left layouts the answer and reject buttons swap their rounded-corner
        // backgrounds, and the emoji is mirrored horizontally.
        if (SessionConfig.language.layoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            answerButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.background_left_rounded_corners));
            rejectButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.background_right_rounded_corners));
            statusEmojiView.setScaleX(-1);
        }

        // Listeners and observers are set up before the loads below are started.
        bindClickListeners();
        observeViewModel();

        viewModel.loadAgentConfigurations();
        viewModel.loadQueuesOfLoggedInUser();

        // Once a signal connection exists, the signalStates, onlineStatus and socketReplaced
        // observers react to what it reports.
        viewModel.startSignalConnection();
    }

    /**
     * Hides the incoming-call views and restores the neutral grey tint. Each caller then sets its
     * own status text, colour and emoji on top.
     */
    public final void resetStatusViews() {
        answerButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
        callerQueueNameView.setVisibility(View.GONE);
        callerNameView.setVisibility(View.GONE);
        callingNowText.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);

        ViewCompat.setBackgroundTintList(queueInfoLayout, getColorStateList(R.color.jalromex_light_gray_with_alpha));
    }

    /**
     * Any emission from signalStates leads to the closure screen with a LOGOUT event. The value
     * itself is not used.
     */
    public final void onLogoutRequested(Void unused) {
        ActivityNavigator.showClosure(this, CallEvent.LOGOUT, null);
    }

    /**
     * Handles onlineStatus emissions. A null user does nothing. A non-null user raises a
     * confirmation dialog, and the QueueUserCallbacks listener receives that user to act on the
     * answer.
     */
    public final void onSocketInUse(SignallingUser replaceableUser) {
        LogService.debug("QueueActivity", "userExistInSignal");
        if (replaceableUser != null) {
            ViewPanel builder = new ViewPanel(this);
            builder.titleResId = R.string.jalromex_confirmation;
            builder.descriptionResId = R.string.jalromex_replace_socket_confirm_message;
            builder.listener = new QueueUserCallbacks(this, replaceableUser);
            AstDialog dialog = new AstDialog(this, builder);
            dialog.show();
        }
    }

    /**
     * Three outcomes. A null list shows a "fetching queues failed" message on a pale pink tint. An
     * empty list shows "not assigned to a queue" and makes the info panel visible. Any other list
     * fills the queue list and switches the agent to available.
     */
    public final void onQueuesLoaded(List queues) {
        if (queues == null) {
            statusTextView.setText(LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_fetching_queues_failed));
            statusTextView.setTextColor(getColor(R.color.jalromex_red));
            statusEmojiView.setImageResource(R.drawable.image_emoji_unavailable);
            statusLayout.setVisibility(View.VISIBLE);
            statusTextView.setVisibility(View.VISIBLE);
            statusEmojiView.setVisibility(View.VISIBLE);
            ViewCompat.setBackgroundTintList(queueInfoLayout, getColorStateList(R.color.jalromex_very_pale_pink));
        } else if (queues.isEmpty()) {
            LogService.debug("QueueActivity", "No queues found for the logged in user");
            resetStatusViews();
            statusTextView.setText(LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_agent_not_assigned_to_queue));
            statusTextView.setTextColor(getColor(R.color.jalromex_red));
            statusEmojiView.setImageResource(R.drawable.image_emoji_unavailable);
            statusLayout.setVisibility(View.VISIBLE);
            statusTextView.setVisibility(View.VISIBLE);
            statusEmojiView.setVisibility(View.VISIBLE);
            ViewCompat.setBackgroundTintList(queueInfoLayout, getColorStateList(R.color.jalromex_very_pale_pink));
            queueInfoLayout.setVisibility(View.VISIBLE);
        } else {
            QueueAdapter queueAdapter = new QueueAdapter(this, queues);
            queueListView.setAdapter(queueAdapter);
            showAvailableState();
        }
    }

    /**
     * Builds the picker from pages flagged isFirst and isLast, keeping moreItem as the last row
     * while more pages exist. Example with three pages: page 0 gives its items plus "more". Page 1
     * removes "more", appends its items, and adds "more" again. Page 2 removes "more" and appends
     * its items, so the sentinel is gone.
     */
    public final void onSubstatusChanged(SubStatusPage substatusList) {
        // A null result turns the substatus feature off without touching the adapter.
        if (substatusList == null) {
            useAgentSubstatus = false;
            return;
        }
        if (!substatusList.isFirst && substatusAdapter == null) return;
        // An empty first page means the agent has no substatuses, so the availability buttons fall
        // back to switching state directly.
        if (substatusList.isFirst && substatusList.isEmpty) {
            useAgentSubstatus = false;
        } else if (substatusList.isFirst && substatusList.isLast) {
            substatusAdapter = new SubstatusAdapter(this, substatusList.substatuses);
            substatusListView.setAdapter(substatusAdapter);
        } else if (substatusList.isFirst && !substatusList.isLast) {
            ArrayList<StringPair> items = new ArrayList<>(substatusList.substatuses);
            items.add(moreItem);
            substatusAdapter = new SubstatusAdapter(this, items);
            substatusListView.setAdapter(substatusAdapter);
        } else if (!substatusList.isFirst && substatusList.isLast) {
            // Later pages extend the adapter created by the first page. A later page that arrives
            // before any first page on this screen is ignored.
            substatusAdapter.remove(moreItem);
            substatusAdapter.addAll(substatusList.substatuses);
        } else {
            substatusAdapter.remove(moreItem);
            substatusAdapter.addAll(substatusList.substatuses);
            substatusAdapter.add(moreItem);
        }
    }

    /**
     * Marks the agent available and shows the "no incoming calls" state. It also runs the slide
     * and colour animations for AVAILABLE.
     */
    public final void showAvailableState() {
        isAvailable = true;
        resetStatusViews();
        animateAvailability(AvailabilityStatus.AVAILABLE);

        ViewCompat.setBackgroundTintList(queueInfoLayout, getColorStateList(R.color.jalromex_light_gray_with_alpha));
        statusTextView.setTextColor(getColor(R.color.jalromex_gray));
        statusTextView.setText(LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_no_incoming_calls));
        statusEmojiView.setImageResource(R.drawable.image_emoji_no_incoming_calls);
        statusEmojiView.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    public final void bindClickListeners() {
        logoutButton.setOnClickListener(this::onLogoutClicked);
        goBackButton.setOnClickListener(v -> {
        });
        availableButton.setOnClickListener(this::onAvailableClicked);
        unavailableButton.setOnClickListener(this::onUnavailableClicked);
        answerButton.setOnClickListener(v -> {
            LogService.debug("QueueActivity", "answer call button clicked");
        });
        rejectButton.setOnClickListener(v -> {
            LogService.debug("QueueActivity", "reject call button clicked");
        });
        // A tap on a substatus row goes to onQueueItemClicked, which handles both the "more"
        // sentinel and real substatus choices.
        substatusListView.setOnItemClickListener(this::onQueueItemClicked);
        // A tap on the substatus container either closes it or fades the list in and out,
        // depending on availability.
        agentSubstatusContainer.setOnClickListener(this::onSubstatusToggleClicked);
    }

    /**
     * With substatuses enabled, the placeholder first goes back to the "choose one" prompt. If the
     * list is open while the agent is already available, the picker is closed and the queue info
     * is shown, with no state change. Otherwise the picker is hidden, and the agent becomes
     * available only if not already.
     */
    public final void onAvailableClicked(View view) {
        if (useAgentSubstatus) {
            substatusPlaceholderText.setText(LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_choose_one_of_them));
            if (substatusListView.getVisibility() == View.VISIBLE && isAvailable) {
                agentSubstatusContainer.setVisibility(View.GONE);
                queueInfoLayout.setVisibility(View.VISIBLE);
                return;
            } else {
                agentSubstatusContainer.setVisibility(View.GONE);
            }
        }
        if (isAvailable) return;
        showAvailableState();
    }

    /**
     * Acts only when the agent is available. With substatuses enabled it just opens the picker,
     * and the switch to unavailable waits until a substatus is chosen in onQueueItemClicked.
     * Without substatuses it switches to unavailable at once.
     */
    public final void onUnavailableClicked(View view) {
        if (!isAvailable) return;
        if (useAgentSubstatus) {
            agentSubstatusContainer.setVisibility(View.VISIBLE);
            substatusListView.setVisibility(View.VISIBLE);
        } else {
            isAvailable = false;

            resetStatusViews();
            animateAvailability(AvailabilityStatus.UNAVAILABLE);

            statusTextView.setText(LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_unavailable_info));
            statusTextView.setTextColor(getColor(R.color.jalromex_red));
            statusEmojiView.setImageResource(R.drawable.image_emoji_unavailable);
            statusLayout.setVisibility(View.VISIBLE);

            ViewCompat.setBackgroundTintList(queueInfoLayout, getColorStateList(R.color.jalromex_very_pale_pink));
        }
    }

    /**
     * While the agent is available, a tap closes the picker. Otherwise the list toggles, visible
     * if it was gone and gone if it was visible, with a 400 ms fade limited to the list inside
     * pageContainer.
     */
    public final void onSubstatusToggleClicked(View view) {
        if (isAvailable) {
            agentSubstatusContainer.setVisibility(View.GONE);
        } else {
            boolean isVisible = substatusListView.getVisibility() == View.GONE;
            Transition transition = new Fade();
            transition.setDuration(400);
            transition.addTarget(substatusListView);
            TransitionManager.beginDelayedTransition(pageContainer, transition);
            substatusListView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rows that are null are ignored. The "more" sentinel requests the next page and returns,
     * leaving the placeholder text unchanged.
     */
    public final void onQueueItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getItemAtPosition(position) == null) return;

        if (((StringPair) parent.getItemAtPosition(position)).first.equals("more_button")) {
            viewModel.loadSubstatuses(pageIndex++);
            return;
        }

        if (isAvailable) {
            // The list slides out by its own width toward the start edge. For a 300 px wide list,
            // xMovement is -300 left-to-right and +300 right-to-left.
            int xDirection = SessionConfig.language.layoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
            int xMovement = xDirection * -substatusListView.getWidth();

            // Fade out and slide away the substatus list
            substatusListView.animate().translationX(xMovement).alpha(0f).setDuration(400).setListener(new SubstatusSlideOutListener(this));

            // Choosing a substatus while available is what actually switches the agent to
            // unavailable.
            isAvailable = false;

            resetStatusViews();
            animateAvailability(AvailabilityStatus.UNAVAILABLE);

            statusTextView.setText(LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_unavailable_info));
            statusTextView.setTextColor(getColor(R.color.jalromex_red));
            statusEmojiView.setImageResource(R.drawable.image_emoji_unavailable);
            statusLayout.setVisibility(View.VISIBLE);

            ViewCompat.setBackgroundTintList(queueInfoLayout, getColorStateList(R.color.jalromex_very_pale_pink));
        } else {
            substatusListView.setVisibility(View.GONE);
        }

        // The placeholder shows the chosen row's display text, which is the second value of its
        // pair.
        substatusPlaceholderText.setText(((StringPair) parent.getItemAtPosition(position)).second);
    }

    // Slide the availability indicator and the queue info panel for the given status
    public final void animateAvailability(AvailabilityStatus status) {
        float targetBackgroundTranslationX = 0.0f;
        float startX = 0.0f;

        // For AVAILABLE the indicator slides from 0 to half the buttons layout width, for example
        // 0 to 300 when the layout is 600 px wide. For UNAVAILABLE it slides from its own width
        // back to 0.
        if (status == AvailabilityStatus.AVAILABLE) {
            targetBackgroundTranslationX = availabilityButtonsLayout.getWidth() / 2f;
            startX = 0.0f;
        } else {
            targetBackgroundTranslationX = 0.0f;  // Move back to the original position
            startX = availabilityBackground.getWidth();  // Start from the right side
        }

        // Negating both ends mirrors the slide, so the indicator moves toward the same logical
        // button in right-to-left layouts.
        if (SessionConfig.language.layoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            startX = -startX;  // Mirror the start position for RTL
            targetBackgroundTranslationX = -targetBackgroundTranslationX;  // Invert Direction for RTL
        }

        // The start position is applied before animate(), so every call begins from a known place
        // whatever position the indicator had before.
        availabilityBackground.setTranslationX(startX);
        availabilityBackground.setAlpha(1.0f);
        availabilityBackground.animate().translationX(targetBackgroundTranslationX).alpha(1f).setDuration(400).setListener(new NoOpAnimatorListener());

        // Animate the button text color change and background color change
        int xMovement = 0;
        int initLayoutX = 0;

        // For AVAILABLE the available button's text fades to white and the unavailable button's to
        // black, and the indicator tint goes from red to blue. UNAVAILABLE runs the reverse.
        if (status == AvailabilityStatus.AVAILABLE) {
            xMovement = queueInfoLayout.getWidth();
            initLayoutX = -queueInfoLayout.getWidth();

            animateButtonTextColor(unavailableButton, getColor(R.color.white), getColor(R.color.black));
            animateButtonTextColor(availableButton, getColor(R.color.black), getColor(R.color.white));

            animateViewTint(availabilityBackground, getColor(R.color.jalromex_red), getColor(R.color.jalromex_blue_2));
        } else {
            xMovement = -queueInfoLayout.getWidth();
            initLayoutX = queueInfoLayout.getWidth();

            animateButtonTextColor(availableButton, getColor(R.color.white), getColor(R.color.black));
            animateButtonTextColor(unavailableButton, getColor(R.color.black), getColor(R.color.white));

            animateViewTint(availabilityBackground, getColor(R.color.jalromex_blue_2), getColor(R.color.jalromex_red));
        }

        if (SessionConfig.language.layoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            xMovement = -xMovement;
            initLayoutX = -initLayoutX;
        }

        // Animate the queue info layout
        queueInfoLayout.animate().translationX(xMovement).alpha(1f).setDuration(400).setListener(new NoOpAnimatorListener2());
        // The panel is placed at initLayoutX and made transparent, then animated to 0 and fully
        // opaque. For a 400 px panel, AVAILABLE makes it enter from -400 and UNAVAILABLE from
        // +400, with the sign flipped for right-to-left layouts.
        queueInfoLayout.setVisibility(View.VISIBLE);
        queueInfoLayout.setTranslationX(initLayoutX);
        queueInfoLayout.setAlpha(0f);
        queueInfoLayout.animate().translationX(0).alpha(1f).setDuration(400).setListener(new QueueInfoSlideInListener(this));
    }

    // Helper method to animate button text color
    public static void animateButtonTextColor(ASTButton button, int startColor, int endColor) {
        // ArgbEvaluator blends each colour channel separately, and each frame writes the blended
        // colour to the button. This runs 100 ms longer than the 400 ms slides.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        colorAnimation.setDuration(500); // 500 ms animation
        colorAnimation.addUpdateListener(animator -> button.setTextColor((Integer) animator.getAnimatedValue()));
        colorAnimation.start();
    }

    // Helper method to animate view background tint
    public static void animateViewTint(View view, int startTint, int endTint) {
        ValueAnimator anim = ValueAnimator.ofArgb(startTint, endTint);
        anim.setDuration(500);
        anim.addUpdateListener(animation -> {
            int color = (int) animation.getAnimatedValue();
            // This requires the view to have a background drawable, since the tint is applied to
            // that drawable on every frame.
            view.getBackground().setTint(color);
        });
        anim.start();
    }

    public final void observeViewModel() {
        // Each observer is tied to this activity's lifecycle, so its handler runs only while the
        // activity is at least started and is removed when the activity is destroyed.
        viewModel.queues.observe(this, this::onQueuesLoaded);
        viewModel.signalStates.observe(this, this::onLogoutRequested);
        // Server responses go to BaseActivity's showResultError, with true as its second argument.
        viewModel.signalServerResponse.observe(this, r -> showResultError(r, true));
        viewModel.onlineStatus.observe(this, this::onSocketInUse);
        viewModel.socketReplaced.observe(this, replaced -> ActivityNavigator.showClosure(this, CallEvent.SOCKET_REPLACED, null));
        viewModel.companyConfigStatus.observe(this, result -> {
        });
        viewModel.sessionStates.observe(this, result -> {
        });
        viewModel.callStates.observe(this, result -> {
        });
        viewModel.mediaStates.observe(this, mediaStatus -> {
        });
        viewModel.errorMessage.observe(this, e -> ActivityNavigator.showClosureMessage(this, CallEvent.ERROR, e));
        viewModel.substatuses.observe(this, this::onSubstatusChanged);
        // Only an explicit true enables substatuses and requests the first page, page 0. A null or
        // false value leaves the flag as it was.
        viewModel.agentConfigurations.observe(this, useSubstatuses -> {
            LogService.debug("QueueActivity", "useAgentSubstatus");
            if (useSubstatuses != null && useSubstatuses) {
                useAgentSubstatus = true;
                viewModel.loadSubstatuses(pageIndex++);
            }
        });
    }

    /**
     * Logout needs confirmation. The dialog offers cancel and logout, and LogoutListener receives
     * the choice.
     */
    public final void onLogoutClicked(View view) {
        LogService.debug("QueueActivity", "logout button clicked");
        ViewPanel builder = new ViewPanel(this);
        builder.titleResId = R.string.jalromex_confirmation;
        builder.descriptionResId = R.string.jalromex_log_out_confirmation;
        builder.negativeButtonResId = R.string.jalromex_cancel;
        builder.positiveButtonResId = R.string.jalromex_logout;
        builder.listener = new LogoutListener(this);
        AstDialog dialog = new AstDialog(this, builder);
        dialog.show();
    }
}
