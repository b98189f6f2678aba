/*
 * Animator listener that sets the given view to GONE when the animation ends, so the hidden view
 * stops taking layout space.
 */
package app.jalromex.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class HideOnAnimationEnd extends AnimatorListenerAdapter {
    public final View view;

    public HideOnAnimationEnd(View layoutPeriodicTimer) {
        super();
        this.view = layoutPeriodicTimer;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }
}
