package app.jalromex.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import java.util.LinkedList;

/**
 * Toasts shown as fragments. Only one is added at a time, and the others wait in FIFO order.
 */
public class ToastFragment extends Fragment {

    // duration time of showing toast
    public int durationMillis = 3000;
    // message for showing in a toast
    public String message;
    // handler to manage a runnable for toast dismiss timer
    public Handler dismissHandler;
    // runnable to manage the toast dismiss timer
    public Runnable dismissRunnable;
    // manages pending toasts
    public static final LinkedList<ToastFragment> pendingToasts = new LinkedList<>();
    // support manager of this fragment
    public static FragmentManager fragmentManager;
    // container id of this fragment
    public static int containerId;
    // shows is any toast showing
    public static boolean showing = false;

    /**
     * Removes this fragment from its container if it is added
     * and shows the next pending toast
     */
    public final void dismissAndShowNext() {
        if (isAdded()) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.remove(this).commitAllowingStateLoss();
        }
        showing = false;
        // Starts the next queued toast right after the current one is removed.
        if (pendingToasts.size() > 0 && !showing) {
            showing = true;
            ToastFragment toast = pendingToasts.poll();
            if (toast != null) {
                fragmentManager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .add(containerId, toast).commitAllowingStateLoss();
            }
        }
        // Clearing the handler and runnable stops later onCreateView or onResume calls from
        // scheduling another dismissal.
        if (dismissHandler != null && dismissRunnable != null) {
            dismissHandler.removeCallbacks(dismissRunnable);
            dismissHandler = null;
            dismissRunnable = null;
        }
    }

    /**
     * Initiates handler and runnable for toast dismiss timer
     */
    public final void initDismissTimer() {
        // Uses the main looper, so the dismissal runs on the UI thread whatever thread creates the
        // timer.
        this.dismissHandler = new Handler(Looper.getMainLooper());
        this.dismissRunnable = () -> dismissAndShowNext();
    }

    /**
     * Every time called, creates a view similar R.layout.fragment_toast.xml
     * and set up the message into it
     */
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogService.debug("ToastFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_toast, container, false);
        TextView toastText = view.findViewById(R.id.custom_toast_text);
        toastText.setText(this.message);
        toastText.setTextDirection(SessionConfig.language.textDirection());
        LogService.debug("ToastFragment", "closeFragmentAfterDelay");
        // A fragment recreated by the framework has no message and no timer, so it gets one here
        // and, as after onStop, goes almost at once; the queue then goes on in this activity.
        if (savedInstanceState != null && this.dismissHandler == null) {
            this.durationMillis = 1;
            fragmentManager = getParentFragmentManager();
            initDismissTimer();
        }
        // Both this and onResume post the dismissal. removeCallbacks clears every posted copy.
        if (this.dismissHandler != null && this.dismissRunnable != null) {
            this.dismissHandler.postDelayed(dismissRunnable, (long)this.durationMillis);
        }
        // Adjust the toast text size based on picture-in-picture mode
        boolean isPictureInPictureMode = getActivity() != null && getActivity().isInPictureInPictureMode();
        // In picture-in-picture the text is shrunk to 30% of its current size.
        if (isPictureInPictureMode) {
            float newTextSize = toastText.getTextSize() * 0.3f;
            toastText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        }
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        LogService.debug("ToastFragment", "onResume");
        LogService.debug("ToastFragment", "closeFragmentAfterDelay");
        if (this.dismissHandler != null && this.dismissRunnable != null) {
            this.dismissHandler.postDelayed(dismissRunnable, (long)this.durationMillis);
        }
    }

    /**
     * The timer stops while the fragment is not visible, so the remaining time is not used up
     * offscreen.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (this.dismissHandler != null && this.dismissRunnable != null) {
            this.dismissHandler.removeCallbacks(dismissRunnable);
            // dismiss almost immediately once resumed
            this.durationMillis = 1;
        }
    }

}
