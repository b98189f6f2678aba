package app.jalromex.core;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that does nothing.
 */
public final class IdleAnimatorListener extends AnimatorListenerAdapter {
}
