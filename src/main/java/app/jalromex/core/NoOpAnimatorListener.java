/*
 * Animator listener whose callbacks all do nothing.
 */
package app.jalromex.core;

import android.animation.AnimatorListenerAdapter;

public final class NoOpAnimatorListener extends AnimatorListenerAdapter {}
