/*
 * Shows a usage policy loaded by PolicyInfoViewModel and records whether the user accepts or
 * denies it. onCreate binds the views, sets the button listeners, subscribes to the view model's
 * LiveData, and only then starts loadPolicyConfigurations. When legalDetail arrives the HTML body
 * is rendered with custom link spans and the shown event is submitted. A true policyNotRequired or
 * a successful accept submission both lead to navigateToNextScreen, while deny first opens a
 * confirmation panel and a confirmed denial ends the meeting.
 */
package io.jalromex.presentation.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.textclassifier.TextLinks;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.ApiResponse;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.AudioDeviceMapper;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.CallEvent;
import app.jalromex.core.NativeActionType;
import app.jalromex.core.PolicyInfoViewModel;
import app.jalromex.core.PolicyLinkSpan;
import app.jalromex.core.PolicyTextSpan;
import app.jalromex.core.UrlClickableSpan;
import app.jalromex.core.UserProfile;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

public class PolicyInfoActivity extends BaseActivity {

    public PolicyInfoViewModel viewModel;

    public TextView legalTitle;
    public TextView legalText;

    public ConstraintLayout policyContainer;
    public ConstraintLayout confirmationContainer;

    public Button acceptButton;
    public Button denyButton;
    public Button confirmAcceptButton;
    public Button confirmDenyButton;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_info);

        viewModel = new ViewModelProvider(this).get(PolicyInfoViewModel.class);

        policyContainer = findViewById(R.id.policy_info_container);
        legalTitle = findViewById(R.id.legal_title);
        legalText = findViewById(R.id.legal_text);
        // Plain scrolling until details arrive; showPolicyDetails swaps in LinkMovementMethod,
        // which both scrolls and makes the spans clickable.
        legalText.setMovementMethod(new ScrollingMovementMethod());
        acceptButton = findViewById(R.id.policy_accept_button);
        denyButton = findViewById(R.id.policy_deny_button);
        confirmationContainer = findViewById(R.id.confirmation_container);
        confirmAcceptButton = findViewById(R.id.confirmation_accept_button);
        confirmDenyButton = findViewById(R.id.confirmation_deny_button);

        setClickListeners();
        observeViewModel();

        showBarLayoutOnUiThread();
        viewModel.loadPolicyConfigurations();
    }

    public final void observeViewModel() {
        // A null profile is ignored; a non-null one is rendered and then reported as shown through
        // submitShownPolicy.
        viewModel.legalDetail.observe(this, userProfile -> {
            LogService.debug("PolicyInfoActivity", "showing legal detail");
            if (userProfile != null) {
                hideHiddenComponents(findViewById(R.id.policy_info_container), NativeActionType.POLICY);
                showPolicyDetails(userProfile);
                viewModel.submitShownPolicy();
            }
        });

        // Only a true value navigates; false leaves the screen waiting for legalDetail.
        viewModel.policyNotRequired.observe(this, skip -> {
            if (skip) {
                LogService.debug("PolicyInfoActivity", "Will not show the legal details");
                postNavigateToNextScreen();
            }
        });

        viewModel.configResult.observe(this, apiResponse -> showResultError(apiResponse, true));
        viewModel.legalDetailsResult.observe(this, apiResponse -> showResultError(apiResponse, true));
        viewModel.shownLogResult.observe(this, apiResponse -> showResultError(apiResponse, true));
        // The accept result goes through onPolicyState so that only a successful submission moves
        // on, and a failed one is shown as an error.
        viewModel.acceptedLogResult.observe(this, this::onPolicyState);
        viewModel.errorLiveData.observe(this, event ->
                ActivityNavigator.showClosureMessage(PolicyInfoActivity.this, CallEvent.ERROR, event));
    }

    /**
     * lastName supplies the title, falling back to the localized default title when empty, and
     * firstName supplies the HTML body.
     */
    public final void showPolicyDetails(final UserProfile userProfile) {
        final String title;
        if (!TextUtils.isEmpty(userProfile.lastName)) {
            title = userProfile.lastName;
        } else {
            title = LocaleManager.getInstance()
                    .getLocalizedResources(this)
                    .getString(R.string.jalromex_usage_policy_info_title);
        }
        legalTitle.setText(title);
        legalText.setMovementMethod(LinkMovementMethod.getInstance());

        // Each URLSpan from the parsed HTML is swapped for a PolicyLinkSpan over the same range;
        // start and end come from the original text, which holds the same positions as the copy
        // being edited.
        final Spanned text = HtmlCompat.fromHtml(userProfile.firstName, 0);
        final SpannableString spanText = new SpannableString(text);
        final URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            final int start = text.getSpanStart(span);
            final int end = text.getSpanEnd(span);
            spanText.removeSpan(span);
            spanText.setSpan(new PolicyLinkSpan(this, span), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A second copy receives the links detected in plain text, on top of the spans that
        // replaced the HTML anchors.
        final SpannableString contentText = new SpannableString(spanText);
        // On Android 9+ the TextClassifier detects links; generateLinks can be slow and is not
        // meant for the main thread, so it runs on a new thread and only setText is posted back to
        // the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            new Thread(() -> {
                final TextLinks textLinks = legalText.getTextClassifier()
                        .generateLinks(new TextLinks.Request.Builder(contentText).build());
                for (final TextLinks.TextLink link : textLinks.getLinks()) {
                    final int start = link.getStart();
                    final int end = link.getEnd();
                    contentText.setSpan(new PolicyTextSpan(PolicyInfoActivity.this, contentText, start, end), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                runOnUiThread(() -> legalText.setText(new SpannableString(contentText)));
            }).start();
        } else {
            // Below Android 9, Linkify finds web, phone, email and map addresses, and each
            // resulting URLSpan is then replaced by a UrlClickableSpan that keeps the original
            // span flags.
            Linkify.addLinks(contentText, Linkify.WEB_URLS |
                    Linkify.PHONE_NUMBERS |
                    Linkify.EMAIL_ADDRESSES |
                    Linkify.MAP_ADDRESSES);
            final URLSpan[] urlSpans = contentText.getSpans(0, contentText.length(), URLSpan.class);
            for (final URLSpan span : urlSpans) {
                final int start = contentText.getSpanStart(span);
                final int end = contentText.getSpanEnd(span);
                final int flags = contentText.getSpanFlags(span);
                contentText.removeSpan(span);
                contentText.setSpan(new UrlClickableSpan(PolicyInfoActivity.this, span), start, end, flags);
            }
            runOnUiThread(() -> legalText.setText(new SpannableString(contentText)));
        }
    }

    public final void setClickListeners() {
        acceptButton.setOnClickListener(ignoredView -> {
            LogService.debug("PolicyInfoActivity", "accept button clicked");
            viewModel.submitAcceptedPolicy();
        });
        // Deny does not submit anything yet; it only swaps the policy panel for the confirmation
        // panel.
        denyButton.setOnClickListener(ignoredView -> {
            LogService.debug("PolicyInfoActivity", "deny button clicked");
            policyContainer.setVisibility(View.GONE);
            confirmationContainer.setVisibility(View.VISIBLE);
        });
        // Accepting in the confirmation panel is a cancel of the denial and returns to the policy
        // panel without submitting.
        confirmAcceptButton.setOnClickListener(ignoredView -> {
            LogService.debug("PolicyInfoActivity", "confirmation accept button clicked");
            policyContainer.setVisibility(View.VISIBLE);
            confirmationContainer.setVisibility(View.GONE);
        });
        // Unlike accept, a confirmed denial navigates right away through finishWithEndMeeting
        // instead of waiting for an observed result.
        confirmDenyButton.setOnClickListener(ignoredView -> {
            LogService.debug("PolicyInfoActivity", "confirmation deny button clicked");
            viewModel.submitDeniedPolicy();
            runOnUiThread(this::finishWithEndMeeting);
        });
    }

    public final void onPolicyState(final ApiResponse apiResponse) {
        if (!apiResponse.successful) {
            showResultError(apiResponse, true);
        } else {
            postNavigateToNextScreen();
        }
    }

    /**
     * Only URLs that start with "http" in any letter case, which includes https, are opened;
     * anything else is logged and ignored.
     */
    public final void openInAppBrowser(final String url) {
        if (!url.toLowerCase().startsWith("http")) {
            LogService.warning("PolicyInfoActivity", "openInAppBrowser url is not valid");
            return;
        }
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final CustomTabsIntent customTabsIntent = builder.build();
        // FLAG_ACTIVITY_NO_HISTORY keeps the browser tab out of the back stack once the user
        // leaves it.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    public final void finishWithEndMeeting() {
        ActivityNavigator.showClosure(this, CallEvent.END_MEETING, null);
    }

    /**
     * Posting to the UI thread lets observers and callbacks on any thread trigger navigation.
     */
    public final void postNavigateToNextScreen() {
        runOnUiThread(this::navigateToNextScreen);
    }

    public final void navigateToNextScreen() {
        // The next screen depends on whether AudioDeviceMapper.matches accepts
        // SessionConfig.useModule for 4: the lobby when it does, the link notification screen
        // otherwise.
        if (AudioDeviceMapper.matches(4, SessionConfig.useModule)) {
            ActivityNavigator.launchActivity(this, LobbyActivity.class);
        } else {
            ActivityNavigator.launchActivity(this, LinkNotificationActivity.class);
        }
    }
}
