/*
 * Sets the given view to VISIBLE when the animation it listens to ends, then runs the adapter's
 * default end handling.
 */
package app.jalromex.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class ShowViewOnEndListener extends AnimatorListenerAdapter {
    public final View view;

    public ShowViewOnEndListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.view.setVisibility(View.VISIBLE);
        super.onAnimationEnd(animation);
    }
}
