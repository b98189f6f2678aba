package app.jalromex.core;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * KeyboardResizeHelper resizes the content view to the visible display frame,
 * e.g. when the keyboard is shown or hidden.
 * 
 */
public final class KeyboardResizeHelper {

    public final FrameLayout.LayoutParams childLayoutParams;
    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = this::adjustContentHeight;
    public View contentChild;
    public ViewTreeObserver treeObserver;
    public ViewGroup rootView;
    public final Rect visibleFrame = new Rect();
    public int lastHeight = 0;

    /**
     * The constructor
     *
     * @param activity the fragment activity
     */
    public KeyboardResizeHelper(FragmentActivity activity) {
        // The first child of the android.R.id.content frame is the activity's own layout. Its
        // params must be FrameLayout.LayoutParams or the cast throws.
        rootView = activity.findViewById(android.R.id.content);
        contentChild = rootView.getChildAt(0);
        childLayoutParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
    }

    /**
     * Detach the listener from the component
     */
    public final void detachListener() {
        // treeObserver must be assigned before this is called. Removing a listener from an
        // observer that is no longer alive throws IllegalStateException.
        if (treeObserver.isAlive()) {
            treeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Adjusts the content height to the visible display frame
     */
    public final void adjustContentHeight() {
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int newHeight = visibleFrame.height();

        // The view is only laid out again when the height changes, since each relayout fires
        // another global layout. lastHeight starts at 0, so the first nonzero frame always
        // applies.
        if (newHeight != lastHeight) {
            childLayoutParams.height = newHeight;
            contentChild.layout(
                    visibleFrame.left,
                    visibleFrame.top,
                    visibleFrame.right,
                    visibleFrame.bottom);
            contentChild.requestLayout();
            lastHeight = newHeight;
        }
    }

}
