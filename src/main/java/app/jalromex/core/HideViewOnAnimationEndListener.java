/*
 * Animator listener that hides the given activity's inbox layout with View.GONE once the animation
 * ends, so the layout no longer takes up space.
 */
package app.jalromex.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import io.jalromex.presentation.view.activity.FileActivity;

public final class HideViewOnAnimationEndListener extends AnimatorListenerAdapter
{
  public final FileActivity activity;

  public HideViewOnAnimationEndListener(FileActivity activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public final void onAnimationEnd(Animator animator)
  {
    super.onAnimationEnd(animator);
    activity.inboxLayout.setVisibility(View.GONE);
  }
}
