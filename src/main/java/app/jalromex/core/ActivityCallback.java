package app.jalromex.core;

/**
 * The actions behind an AstDialog's two buttons. AstDialog calls onPositiveClick or
 * onNegativeClick and then dismisses itself. A dialog whose cancel button only closes it needs no
 * negative action.
 */
public interface ActivityCallback {

    void onPositiveClick();

    default void onNegativeClick() {
    }
}
