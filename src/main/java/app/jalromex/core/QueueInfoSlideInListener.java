/*
 * When an animation in QueueActivity ends and useAgentSubstatus is set, pins the top of the queue
 * info layout to the bottom of the agent substatus container. It does this by cloning the page
 * container's constraints, changing that one connection and applying them back.
 */
package app.jalromex.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.QueueActivity;

public final class QueueInfoSlideInListener extends AnimatorListenerAdapter {
  
  public final QueueActivity activity;
  
  public QueueInfoSlideInListener(QueueActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public final void onAnimationEnd(Animator animator) {
    super.onAnimationEnd(animator);
    if (activity.useAgentSubstatus) {
      final ConstraintSet constraintSet = new ConstraintSet();
      final ConstraintLayout layout = activity.findViewById(R.id.queue_page_container);
      // Cloning copies every current constraint, so applyTo changes only the connection edited
      // below.
      constraintSet.clone(layout);
      // The queue info's top is pinned to the container's bottom.
      constraintSet.connect(activity.queueInfoLayout.getId(), ConstraintSet.TOP, activity.agentSubstatusContainer.getId(), ConstraintSet.BOTTOM);
      constraintSet.applyTo(layout);
    }
  }
}
