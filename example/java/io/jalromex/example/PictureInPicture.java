package io.jalromex.example;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.app.WindowConfiguration;
import android.content.res.Configuration;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.Set;

/**
 * The example device's picture-in-picture windows, the system's part that Robolectric leaves out: an activity
 * that enters the mode (by its own call, or by auto-enter as the user leaves it) gets
 * onPictureInPictureModeChanged(true) with the pinned window's configuration and pauses, as on Android; the
 * window's actions are the RemoteActions of its parameters (DeviceActivity keeps them), and a tap on one sends
 * its PendingIntent; expanding the window gives onPictureInPictureModeChanged(false) and resumes the activity.
 */
final class PictureInPicture {
    /** The activities told that their window is in picture-in-picture. */
    private final Set<Activity> windows = new HashSet<>();

    private static DeviceActivity shadow(Activity activity) {
        return (DeviceActivity) Shadow.extract(activity);
    }

    /** Tells each activity that has entered picture-in-picture since the last step. */
    void step(Iterable<ActivityController<? extends Activity>> activities) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().isInPictureInPictureMode() && !windows.contains(c.get())) enter(c);
        }
    }

    private void enter(ActivityController<? extends Activity> c) {
        windows.add(c.get());
        changed(c.get(), true);
        if (c.get().isResumed()) c.pause();
    }

    /** The user leaves the activity in front (home): true when its window is, or now goes, in picture-in-picture. */
    boolean userLeaves(ActivityController<? extends Activity> c) {
        c.userLeaving();
        if (shadow(c.get()).params().isAutoEnterEnabled() && !windows.contains(c.get())) {
            shadow(c.get()).setInPictureInPicture(true);
            enter(c);
        }
        return windows.contains(c.get());
    }

    /** Brings the activity's window back to full screen; false when it isn't in picture-in-picture. */
    boolean expand(ActivityController<? extends Activity> c) {
        if (!windows.remove(c.get())) return false;
        shadow(c.get()).setInPictureInPicture(false);
        changed(c.get(), false);
        c.resume();
        return true;
    }

    /** A finished activity's window closes: the activity, paused there, stops; false when it had no window. */
    boolean close(ActivityController<? extends Activity> c) {
        if (!windows.remove(c.get())) return false;
        c.stop();
        return true;
    }

    /** The topmost activity whose window is in picture-in-picture, or null. */
    ActivityController<? extends Activity> window(Iterable<ActivityController<? extends Activity>> activities) {
        for (ActivityController<? extends Activity> c : activities) {
            if (windows.contains(c.get())) return c;
        }
        return null;
    }

    /** Taps the window's action whose title is the given one: its PendingIntent is sent. */
    void tap(Activity activity, String title) throws PendingIntent.CanceledException {
        for (RemoteAction action : shadow(activity).params().getActions()) {
            if (title.equalsIgnoreCase(String.valueOf(action.getTitle()))) {
                action.getActionIntent().send();
                System.out.println("pip: " + action.getTitle());
                return;
            }
        }
        System.out.println("the window offers no " + title);
    }

    /** A line for each window in picture-in-picture: its activity and its actions' titles. */
    void print(Iterable<ActivityController<? extends Activity>> activities, StringBuilder out) {
        for (ActivityController<? extends Activity> c : activities) {
            if (!windows.contains(c.get())) continue;
            out.append("picture-in-picture: ").append(c.get().getClass().getName());
            for (RemoteAction action : shadow(c.get()).params().getActions()) out.append(" [").append(action.getTitle()).append(']');
            out.append('\n');
        }
    }

    /** Android's mode change, as the activity thread delivers it: fragments, window, then the activity. */
    private static void changed(Activity activity, boolean inPictureInPicture) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.windowConfiguration.setWindowingMode(inPictureInPicture
                ? WindowConfiguration.WINDOWING_MODE_PINNED : WindowConfiguration.WINDOWING_MODE_FULLSCREEN);
        ReflectionHelpers.callInstanceMethod(activity, "dispatchPictureInPictureModeChanged",
                ClassParameter.from(boolean.class, inPictureInPicture), ClassParameter.from(Configuration.class, config));
    }
}
