/*
 * Abstract base activity for subclasses. onCreate registers a back-press callback, applies the
 * session language's layout direction and swaps in a fresh close-broadcast receiver, which
 * onDestroy unregisters. The barLayout view is looked up lazily and shown while
 * hideHiddenComponents has ComponentHider hide parts of a layout, then hidden again. Each
 * setContentView variant places the configured splash image, and showResultError turns a failed
 * ApiResponse into either a closure screen or an inline message.
 */
package app.jalromex.core;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Registered on the application context, which outlives the activity, so onDestroy unregisters
     * it explicitly.
     */
    public NativeCloseJalromexReceiver eventReceiver;

    public final AppViewModelFactory backPressedCallback = new AppViewModelFactory();

    /**
     * Cached result of findViewById for R.id.bar_layout; it stays null until a lookup finds the
     * view.
     */
    public View barLayout;

    public boolean started = false;

    /**
     * The returned future completes with null once hiding ends, whether or not it failed, because
     * a failure is shown on screen instead. It completes exceptionally only when the given view is
     * not a ViewGroup.
     */
    public final MainThreadSafeFuture<Void> hideHiddenComponents(View findViewById, NativeActionType pageName) {
        LogService.debug("BaseActivity", "hideHiddenComponents pageName: " + pageName);

        MainThreadSafeFuture<Void> future = new MainThreadSafeFuture<>();

        if (findViewById instanceof ViewGroup) {
            showBarLayoutOnUiThread();
            LogService.warning("BaseActivity", "hideHiddenComponents: " + this);

            // The shared ComponentHider is created on first use and reused by later activities.
            if (ComponentHider.instance == null) {
                ComponentHider.instance = new ComponentHider();
            }
            ComponentHider.instance.hideComponents(this, (ViewGroup) findViewById, pageName)
                    .whenComplete((v, e) -> {
                        runOnUiThread(() -> finishHidingComponents(e, findViewById));
                        // runOnUiThread posts the work when called off the UI thread, so the
                        // future can complete before that posted UI work runs.
                        future.complete(null);
                    });
        } else {
            LogService.error("BaseActivity", "Content view must be an instance of ViewGroup");
            future.completeExceptionally(new Exception("Content view must be an instance of ViewGroup"));
        }

        return future;
    }

    public final void hideBarLayout() {
        // While null, the lookup is retried on each call, so a layout set after onCreate is still
        // found.
        if (barLayout == null) {
            barLayout = findViewById(R.id.bar_layout);
        }

        if (barLayout != null) {
            barLayout.setVisibility(View.INVISIBLE);
        }
    }

    public final void showBarLayout() {
        if (barLayout == null) {
            barLayout = findViewById(R.id.bar_layout);
        }

        if (barLayout != null) {
            barLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Thread-switching wrappers, so background callbacks such as the hide completion can toggle
     * the bar.
     */
    public final void hideBarLayoutOnUiThread() {
        runOnUiThread(this::hideBarLayout);
    }

    public final void showBarLayoutOnUiThread() {
        runOnUiThread(this::showBarLayout);
    }

    public final void finishHidingComponents(Throwable e, View rootView) {
        // A failure shows the exception's message, with the unknown-error string as fallback, but
        // the root view is made visible either way.
        if (e != null) {
            UiFeedbackManager.showText(
                this,
                ErrorUtil.getErrorMessage(this, e.getMessage(), R.string.jalromex_unknown_error),
                0,
                0
            );
        }
        rootView.setVisibility(View.VISIBLE);
        hideBarLayoutOnUiThread();
    }

    @Override
    public final void finish() {
        // Zero resource ids turn off the transition animation; this must run before super.finish.
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is tied to this activity's lifecycle, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback());

        // Before a subclass sets its content view this lookup finds nothing; the show and hide
        // methods then retry it.
        if (barLayout == null) {
            barLayout = findViewById(R.id.bar_layout);
        }

        if (SessionConfig.language != null) {
            getWindow().getDecorView().setLayoutDirection(SessionConfig.language.layoutDirection());
        }

        // Any earlier receiver is unregistered first, so one activity never holds two; errors are
        // ignored, such as when none was registered yet. The lock is shared with
        // ActivityNavigator, so this swap does not interleave with other code that holds it.
        synchronized (ActivityNavigator.lock) {
            try {
                ReceiverUtils.unregisterReceiver(getApplicationContext(), eventReceiver);
            } catch (Exception ignore) { }
            eventReceiver = new NativeCloseJalromexReceiver(this);
            ReceiverUtils.registerReceiver(getApplicationContext(), eventReceiver, new IntentFilter("io.jalromex.CLOSE_JALROMEX"));
        }
    }

    @Override
    public void onDestroy() {
        synchronized (ActivityNavigator.lock) {
            try {
                ReceiverUtils.unregisterReceiver(getApplicationContext(), eventReceiver);
            } catch (Exception ignore) { }
        }
        super.onDestroy();
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        int splashScreenId = SessionConfig.splashScreenResourceId;
        AppCompatImageView splashScreenImageView = findViewById(R.id.splashscreen_image_view);

        // Zero means no splash image is configured; layouts without the image view are left
        // unchanged.
        if (splashScreenId != 0 && splashScreenImageView != null) {
            splashScreenImageView.setImageResource(splashScreenId);
        }
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        int splashScreenId = SessionConfig.splashScreenResourceId;
        AppCompatImageView splashScreenImageView = findViewById(R.id.splashscreen_image_view);

        if (splashScreenId != 0 && splashScreenImageView != null) {
            splashScreenImageView.setImageResource(splashScreenId);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        int splashScreenId = SessionConfig.splashScreenResourceId;
        AppCompatImageView splashScreenImageView = findViewById(R.id.splashscreen_image_view);

        if (splashScreenId != 0 && splashScreenImageView != null) {
            splashScreenImageView.setImageResource(splashScreenId);
        }
    }

    public final void showResultError(final ApiResponse apiResponse, boolean showDialog) {
        if (apiResponse.successful) {
            // nothing to do
            return;
        }

        if (showDialog) {
            // Example: a 401 with showDialog true opens the closure screen for unauthorized
            // access, while with false it only shows the session-expired message and the activity
            // stays open.
            if (apiResponse.statusCode == 401) {
                ActivityNavigator.showClosure(this, CallEvent.UNAUTHORIZED_ACCESS, null);
            } else if (apiResponse.statusCode == 403) {
                ActivityNavigator.showClosure(this, CallEvent.FORBIDDEN_ACCESS, null);
            } else {
                // The text comes from the response body, with the unknown-error string as
                // fallback.
                String errorTextString = ErrorUtil.getErrorMessage(this, apiResponse.responseBody, R.string.jalromex_unknown_error);
                ActivityNavigator.showClosureMessage(this, CallEvent.ERROR, errorTextString);
            }
        } else {
            if (apiResponse.statusCode == 401) {
                UiFeedbackManager.showMessage(this, R.string.jalromex_session_expired, 0, 0);
            } else if (apiResponse.statusCode == 403) {
                UiFeedbackManager.showMessage(this, R.string.jalromex_unauthorized_access, 0, 0);
            } else {
                UiFeedbackManager.showText(
                    this,
                    ErrorUtil.getErrorMessage(this, apiResponse.responseBody, R.string.jalromex_unknown_error),
                    0,
                    0
                );
            }
        }
    }
}
