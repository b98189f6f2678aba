package io.jalromex.presentation.view.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedDispatcher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.jalromex.core.BackPressCallback;
import app.jalromex.core.ASTEventManager;
import app.jalromex.core.PictureInPictureManager;
import app.jalromex.core.ReceiverUtils;
import app.jalromex.core.RTCCameraManager;
import app.jalromex.core.RtcAudioManager;
import app.jalromex.core.RuntimeFlags;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.SignalService;
import org.apache.cordova.CordovaActivity;

import io.jalromex.CallbackListener;
import io.jalromex.R;
import io.jalromex.content.service.ASTActivationTrackerService;
import io.jalromex.content.service.OngoingCallForegroundService;
import io.jalromex.manager.notification.ASTNotificationManager;
import io.jalromex.util.log.LogService;

/**
 * Central activity responsible for managing the Cordova-based user interface.
 * This class extends {@link CordovaActivity} and coordinates interactions between
 * native Android logic and the web-based application.
 * <br>
 * It is responsible for:
 * <ul>
 *   <li>Handling configuration changes (e.g., screen rotation).</li>
 *   <li>Managing Picture-in-Picture mode lifecycle and layout adjustments.</li>
 *   <li>Configuring activity lifecycle events such as <code>onCreate</code>, <code>onResume</code>, and <code>onDestroy</code>.</li>
 *   <li>Adjusting video call layout based on screen orientation and PiP state.</li>
 *   <li>Triggering cleanup logic for foreground services (e.g., ongoing calls, notifications).</li>
 *   <li>Handling screen lock bypass and keeping the screen awake during active sessions.</li>
 *   <li>Broadcasting PiP events to the app layer via {@link ASTEventManager}.</li>
 * </ul>
 *
 * <p>This activity is the main host for the Cordova WebView and provides hooks for enhancing native capabilities
 * around it.</p>
 *
 * @see CordovaActivity
 * @see PictureInPictureManager
 * @see ASTEventManager
 * @see BackPressCallback
 */
public class ASTCordovaActivity extends CordovaActivity {

    /**
     * Invoked on every configuration change, before the video layout is adjusted.
     */
    public CallbackListener configurationListener;

    /**
     * Dynamically adjusts the layout constraints of the video call fragment
     * based on the current screen orientation and Picture-in-Picture mode.
     *
     * <p>This method:</p>
     * <ul>
     *   <li>Clones the current {@link ConstraintLayout} constraints</li>
     *   <li>Positions the video call view according to PiP mode or orientation (landscape/portrait)</li>
     *   <li>Applies the adjusted layout to the container view</li>
     * </ul>
     */
    public final void adjustVideoCallLayout() {
        // Cloning keeps every existing constraint, so only the bottom and end anchors of the video
        // container change.
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout astCordovaContainer = findViewById(R.id.ast_cordova_container);
        constraintSet.clone(astCordovaContainer);
        // In PiP the container reaches the parent's bottom-right corner. In landscape its end
        // stops at the vertical guideline. In portrait its bottom stops at the horizontal
        // guideline.
        if (isInPictureInPictureMode()) {
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.END, R.id.vertical_guideline_90, ConstraintSet.END);
        } else {
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.BOTTOM, R.id.horizontal_guideline_90, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        }
        constraintSet.applyTo(astCordovaContainer);
    }

    /**
     * Shows the web view as the first child of ast_cordova_container, beside the video call
     * fragment's container that adjustVideoCallLayout moves.
     */
    @Override
    protected void createViews() {
        setContentView(R.layout.activity_ast_cordova);
        View webView = appView.getView();
        webView.setId(100);
        ConstraintLayout astCordovaContainer = findViewById(R.id.ast_cordova_container);
        astCordovaContainer.addView(webView, 0, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        webView.requestFocusFromTouch();
    }

    /**
     * Called by the system when the device configuration changes (e.g., orientation).
     * Triggers listener callbacks and updates the video call layout accordingly.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        LogService.info("ASTCordovaActivity", "Orientation changed to " + newConfig.orientation);
        // The base class handles the change first, then the listener and layout react.
        super.onConfigurationChanged(newConfig);
        if (configurationListener != null) {
            configurationListener.onResponse();
        }
        adjustVideoCallLayout();
    }

    /**
     * Initializes the activity, setting up lifecycle callbacks, UI behavior for locked screens,
     * and initializing Cordova and app-specific services.
     *
     * @param savedInstanceState Bundle containing saved instance state data.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogService.info("ASTCordovaActivity", "onCreate");
        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        BackPressCallback backPressCallback = new BackPressCallback();
        // Bound to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        dispatcher.addCallback(this, backPressCallback);

        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older versions use window
        // flags, and only that path also dismisses the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }
        // Keep screen on during sessions
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        // Clean up any existing ongoing call
        SignalService.getInstance().onClosed();
        ASTNotificationManager.getInstance().cancelIncomingQueueCallNotification(this);
        ASTNotificationManager.getInstance().stopOngoingCallNotification(this);
        // Set before loadUrl so the value is already in preferences when the page starts loading.
        preferences.set("splashScreenResourceId", SessionConfig.splashScreenResourceId);
        loadUrl(launchUrl);
    }

    /**
     * Called just before the activity is destroyed.
     * Cleans up notifications, stops foreground services, releases camera and audio resources,
     * and resets a runtime flag.
     */
    @Override
    public final void onDestroy() {
        LogService.info("ASTCordovaActivity", "onDestroy");
        // All cleanup steps share one try. An exception skips the remaining steps, but
        // super.onDestroy still runs.
        try {
            ASTNotificationManager.getInstance().cancelAllNotifications();
            if (ASTActivationTrackerService.isServiceRunning()) {
                ASTActivationTrackerService.restartActivationTracker(this);
            }
            ASTNotificationManager.getInstance().stopOngoingCallNotification(this);
            RtcAudioManager audioManager = RtcAudioManager.getInstance(this.getApplicationContext());
            audioManager.stop();
            RTCCameraManager.dispose();
            // Reset here so the next session starts with the flag off.
            RuntimeFlags.enabled = false;
        } catch (Exception ignore) {
            // Intentionally ignored
        }
        super.onDestroy();
    }

    /**
     * Called when the activity is paused. Hides the Cordova container view if it exists.
     */
    @Override
    public final void onPause() {
        // Hidden on pause. onResume and PiP entry make it visible again.
        if (findViewById(R.id.ast_cordova_container) != null) {
            findViewById(R.id.ast_cordova_container).setVisibility(View.INVISIBLE);
        }
        LogService.info("ASTCordovaActivity", "onPause");
        super.onPause();
    }

    /**
     * Called when the activity enters or exits Picture-in-Picture mode.
     * Triggers PiP event callbacks, registers/unregisters action receivers and shows the container in PiP.
     *
     * @param isInPictureInPictureMode true if entering PiP mode, false if exiting
     * @param newConfig The new configuration
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        ASTEventManager eventManager = ASTEventManager.getInstance();
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_PICTURE_IN_PICTURE_MODE_CHANGED event");
            eventManager.eventHandler.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
        if (!isInPictureInPictureMode) {
            PictureInPictureManager pictureInPictureManager = PictureInPictureManager.getInstance();
            LogService.debug("PictureInPictureManager", "onPictureInPictureExit");
            try {
                // Failures are ignored so the event dispatch and the super call still run.
                ReceiverUtils.unregisterReceiver(this, pictureInPictureManager.actionReceiver);
            } catch (Exception ignored) {
                // Exception handled
            }
        } else {
            try {
                PictureInPictureManager.getInstance().registerActionReceivers(this);
            } catch (Exception ignored) {
                // Exception handled
            }
            // Entering PiP pauses the activity, and onPause hides the container. This shows it
            // again 250 ms later and re-checks the view in case it no longer exists by then.
            findViewById(R.id.ast_cordova_container).postDelayed(() -> {
                if (findViewById(R.id.ast_cordova_container) != null) {
                    findViewById(R.id.ast_cordova_container).setVisibility(View.VISIBLE);
                }
            }, 250);
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    /**
     * Called when the activity is resumed.
     * Cancels the incoming queue call notification and shows the Cordova UI.
     */
    @Override
    public final void onResume() {
        LogService.info("ASTCordovaActivity", "onResume");
        // Each resume repeats the onCreate cleanup: it closes the signal connection and cancels
        // the queue call notification.
        SignalService.getInstance().onClosed();
        ASTNotificationManager.getInstance().cancelIncomingQueueCallNotification(this);
        if (findViewById(R.id.ast_cordova_container) != null) {
            findViewById(R.id.ast_cordova_container).setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    /**
     * Called when the activity becomes visible.
     * Adjusts the layout of the video call view as necessary.
     */
    @Override
    public final void onStart() {
        LogService.info("ASTCordovaActivity", "onStart");
        // Runs before super.onStart every time the activity becomes visible, since the orientation
        // may have changed while it was stopped.
        adjustVideoCallLayout();
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public final void onStop() {
        LogService.info("ASTCordovaActivity", "onStop");
        super.onStop();
    }
}
