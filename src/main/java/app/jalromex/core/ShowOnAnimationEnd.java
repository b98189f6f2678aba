/*
 * When the animation ends, shows the given view together with the feedback activity's comment
 * container and back button, then calls the adapter's base method.
 */
package app.jalromex.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import io.jalromex.presentation.view.activity.ShareFeedbackActivity;

public final class ShowOnAnimationEnd extends AnimatorListenerAdapter {
    public final ShareFeedbackActivity activity;
    public final View view;

    public ShowOnAnimationEnd(ShareFeedbackActivity shareFeedbackActivity, View successMessage) {
        super();
        this.activity = shareFeedbackActivity;
        this.view = successMessage;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.VISIBLE);
        activity.commentContainer.setVisibility(View.VISIBLE);
        activity.backButton.setVisibility(View.VISIBLE);
        super.onAnimationEnd(animation);
    }
}
