/*
 * Finishes the slide-out of the substatus list by hiding it, showing the queue info in its place,
 * and putting the list back in its normal position and full opacity.
 */
package app.jalromex.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import io.jalromex.presentation.view.activity.QueueActivity;

public final class SubstatusSlideOutListener extends AnimatorListenerAdapter {
   public final QueueActivity activity;

   public SubstatusSlideOutListener(QueueActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onAnimationEnd(Animator animation) {
      super.onAnimationEnd(animation);
      activity.substatusListView.setVisibility(View.GONE);
      activity.queueInfoLayout.setVisibility(View.VISIBLE);

      // Reset position & opacity
      activity.substatusListView.setTranslationX(0f);
      activity.substatusListView.setAlpha(1f);
   }
}
