/*
 * Shows short or long messages in one of two ways. From Android 12 (Build.VERSION_CODES.S) it
 * queues a ToastFragment over the activity's content view, so only one is shown at a time through
 * ToastFragment's static queue. On older versions it uses a system Toast placed at the top or
 * bottom. showToast parses string arguments and logs any exception instead of throwing, while
 * showToastForSdk takes the enum and uses top placement on older versions.
 */
package app.jalromex.core;

import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import io.jalromex.util.log.LogService;

public abstract class ToastUtil {
  
  public static void showToast(AppCompatActivity activity, String text, String durationStr, String gravity) {
    try {
      ToastDuration toastDuration;
      // Only "short", in any letter case, selects SHORT; null, empty or any other text gives LONG.
      if ("short".equalsIgnoreCase(durationStr)) {
        toastDuration = ToastDuration.SHORT;
      } else {
        toastDuration = ToastDuration.LONG;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ToastUtil.showCustomToast(activity, text, toastDuration);
      } else {
        ToastUtil.showDefaultToast(activity, text, toastDuration, gravity);
      }
    } catch (Exception ex) {
      LogService.error("ToastUtil", "Error", ex);
    }
  }
  
  public static void showToastForSdk(@NonNull AppCompatActivity context, @NonNull String message, @NonNull ToastDuration toastDuration) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      showCustomToast(context, message, toastDuration);
    } else {
      showDefaultToast(context, message, toastDuration, "top");
    }
  }
  
  public static void showCustomToast(@NonNull AppCompatActivity activity, @NonNull String message, @NonNull ToastDuration toastDuration) {
    LogService.debug("ToastUtil", "showCustomToast fired");
    ViewGroup contentView = activity.findViewById(android.R.id.content);
    // Without a content view nothing is queued and the message is dropped.
    if (contentView != null) {
      ToastFragment toast = new ToastFragment();
      
      int durationMillis = toastDuration.durationMs;
      // These statics are replaced on every call, so queued toasts are added through the most
      // recent activity's fragment manager.
      ToastFragment.fragmentManager = activity.getSupportFragmentManager();
      ToastFragment.containerId = android.R.id.content;
      toast.message = message;
      toast.durationMillis = durationMillis;
      toast.initDismissTimer();
      // Queued before the check, so when nothing is showing this same toast is polled straight
      // back out and added; otherwise it waits until the visible one calls dismissAndShowNext.
      ToastFragment.pendingToasts.add(toast);
      if (ToastFragment.pendingToasts.size() > 0 && !ToastFragment.showing) {
        ToastFragment.showing = true;
        ToastFragment newToast = ToastFragment.pendingToasts.poll();
        if (newToast != null) {
          ToastFragment.fragmentManager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
            .add(ToastFragment.containerId, newToast).commitAllowingStateLoss();
        }
      }
    }
  }
  
  
  public static void showDefaultToast(@NonNull AppCompatActivity context, @NonNull String message, @NonNull ToastDuration toastDuration, @NonNull String gravity) {
    LogService.debug("ToastUtil", "showDefaultToast fired");
    int cy;
    int cx;
    // Any gravity other than "bottom", in any letter case, falls back to top with a 40 px offset;
    // bottom uses -160.
    if ("bottom".equalsIgnoreCase(gravity)) {
      cx = Gravity.BOTTOM;
      cy = (int)(-160.0F);
    } else {
      cx = Gravity.TOP;
      cy = (int)(40.0F);
    }
    // A durationMs of 0 maps to LENGTH_SHORT and any other value to LENGTH_LONG; the exact
    // millisecond value is not passed on.
    int duration = toastDuration.durationMs == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
    Toast toast = Toast.makeText(context, message, duration);
    toast.setGravity(cx, 0, cy);
    toast.show();
  }
  
}
