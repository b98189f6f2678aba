/*
 * Animator listener that overrides nothing, so every callback keeps the empty behaviour of
 * AnimatorListenerAdapter.
 */
package app.jalromex.core;

import android.animation.AnimatorListenerAdapter;

public final class NoOpAnimatorListener2 extends AnimatorListenerAdapter {
  
  public NoOpAnimatorListener2() {
    super();
  }
}
