package app.jalromex.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import io.jalromex.presentation.view.activity.ClosureActivity;

/**
 * Static navigation helpers that open the next screen and finish the current one, or close the
 * flow when SessionConfig.redirectToMainApplication is set.
 */
public abstract class ActivityNavigator {

    public static final Object lock = new Object();

    public static void launchActivity(Activity fromActivity, Class<?> to) {
        launchActivity(fromActivity, to, null, null);
    }

    /**
     * Opens `to` and finishes fromActivity, so the caller leaves the back stack. It does nothing
     * when fromActivity is a BaseActivity with started set. Any given flag is added, and the
     * transition is never animated.
     */
    public static void launchActivity(Activity fromActivity, Class<?> to, Bundle extras, Integer flag) {
        if(!(fromActivity instanceof BaseActivity && ((BaseActivity) fromActivity).started)) {
            Intent intent = new Intent(fromActivity, to);
            if (extras != null) {
                intent.putExtras(extras);
            }
            if (flag != null) {
                intent.addFlags(flag);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            fromActivity.startActivity(intent);
            fromActivity.finish();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK makes ClosureActivity the only activity in a fresh task when it is
     * launched.
     */
    public static void logout(AppCompatActivity fromActivity) {
        showClosure(fromActivity, CallEvent.LOGOUT,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * In redirect mode the activity is finished and ASTEventManager is told to close, so
     * ClosureActivity is never opened. Otherwise ClosureActivity receives the reason under
     * "CLOSURE_REASON", and flag is passed on to launchActivity.
     */
    public static void showClosure(Activity fromActivity, CallEvent reason, Integer flag) {
        var message = "";

        if(SessionConfig.redirectToMainApplication) {
            if(TextUtils.isEmpty(message)) {
                fromActivity.finish();
                ASTEventManager.getInstance().notifyClose();
            } else {
                UiFeedbackManager.showText(fromActivity, message, 0, 0);
                // The 2000 ms delay keeps the message on screen before the whole task is removed.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    fromActivity.finishAndRemoveTask();
                    ASTEventManager.getInstance().notifyClose();
                }, 2000L);
            }
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("CLOSURE_REASON", reason);
            Intent intent = new Intent(fromActivity, ClosureActivity.class);
            if (flag != null) {
                intent.addFlags(flag);
            }
            launchActivity(fromActivity, ClosureActivity.class, extras, flag);
        }
    }

    /**
     * Works like showClosure but carries a message. In redirect mode a null or empty message
     * closes at once. Otherwise the message shows for 2 s first. "MESSAGE" is put only when the
     * message is non-null.
     */
    public static void showClosureMessage(FragmentActivity fromActivity,
                                          CallEvent reason,
                                          String message) {
        if(SessionConfig.redirectToMainApplication) {
            if(TextUtils.isEmpty(message)) {
                fromActivity.finish();
                ASTEventManager.getInstance().notifyClose();
            } else {
                UiFeedbackManager.showText(fromActivity, message, 0, 0);
                var activity = fromActivity;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    activity.finishAndRemoveTask();
                    ASTEventManager.getInstance().notifyClose();
                }, 2000L);
            }
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("CLOSURE_REASON", reason);
            if (message != null) {
                extras.putString("MESSAGE", message);
            }
            Intent intent = new Intent(fromActivity, ClosureActivity.class);
            launchActivity(fromActivity, ClosureActivity.class, extras, null);
        }
    }
}
