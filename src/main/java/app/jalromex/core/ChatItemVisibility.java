package app.jalromex.core;

import android.view.View;

/**
 * The visibility of the name and timestamp parts of chat rows, for the user's own messages and
 * for the others'. Every part is shown until ChatMessageListAdapter.applyVisibilityFlags hides it.
 */
public final class ChatItemVisibility {
    public int firstNameMe = View.VISIBLE;
    public int lastNameMe = View.VISIBLE;
    public int firstNameOther = View.VISIBLE;
    public int lastNameOther = View.VISIBLE;
    public int timestampMe = View.VISIBLE;
    public int timestampOther = View.VISIBLE;

    /**
     * GONE and INVISIBLE are passed on; any other value shows the view.
     */
    public static int toVisibility(int visibility) {
        return visibility == View.GONE || visibility == View.INVISIBLE ? visibility : View.VISIBLE;
    }
}
