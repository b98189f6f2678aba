/*
 * Turns every lifecycle callback that an Application delivers into one log line: the callback name
 * followed by the activity's toString. The log then shows the order in which activities move
 * through their states. It takes effect only once registered through
 * Application.registerActivityLifecycleCallbacks, and it ignores every Bundle argument.
 */
package app.jalromex.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.jalromex.util.log.LogService;

/**
 * Logs each activity lifecycle callback at info level under the "Jalromex" tag. It keeps no state
 * and changes nothing, so registering it only adds log lines.
 */
public final class ActivityLogger implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogService.info("Jalromex", "onActivityCreated: " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogService.info("Jalromex", "onActivityDestroyed: " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogService.info("Jalromex", "onActivityPaused: " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogService.info("Jalromex", "onActivityResumed: " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // outState is neither read nor written, so the saved state holds only what the activity
        // itself put there.
        LogService.info("Jalromex", "onActivitySaveInstanceState: " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogService.info("Jalromex", "onActivityStarted: " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogService.info("Jalromex", "onActivityStopped: " + activity);
    }
}
