/*
 * Animator listener bound to a file activity. When the animation it is attached to ends, it hides
 * that activity's sent layout.
 */
package app.jalromex.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import io.jalromex.presentation.view.activity.FileActivity;

/**
 * On animation end listener for file activity.
 */
public final class FileAnimationListener extends AnimatorListenerAdapter {

    public final FileActivity activity;

    public FileAnimationListener(FileActivity activity) {
        this.activity = activity;
    }

    //region AnimatorListenerAdapter
    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // GONE rather than INVISIBLE, so the hidden layout also gives up its space.
        activity.sentLayout.setVisibility(View.GONE);
    }
    //endregion
}
