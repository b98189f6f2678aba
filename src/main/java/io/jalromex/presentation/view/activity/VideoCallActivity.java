/*
 * Runs the video call screen. It binds the layout and the two button bars, reads the current
 * camera and microphone state, checks permissions and asks CallViewModel to connect. It then
 * reacts to the view model's LiveData streams for meeting state, remote video, reconnection, hold,
 * errors and remote action requests. Camera and microphone changes go through setCameraState and
 * setMicrophoneState, which run toggleCamera or toggleMicrophone on the UI thread to update state,
 * media, icons and picture-in-picture actions. The meetingState field mirrors the view model and
 * gates connecting, ending, capture restarts and navigation after the call.
 */
package io.jalromex.presentation.view.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.RtcSession;
import app.jalromex.core.UiFeedbackManager;
import app.jalromex.core.ChatFragment;
import app.jalromex.core.User;
import app.jalromex.core.CurrentUserHolder;
import app.jalromex.core.RemoteActionTypes;
import app.jalromex.core.RtcAudioManager;
import app.jalromex.core.LocationBridge;
import app.jalromex.core.NativeActionType;
import app.jalromex.core.PermissionCallbacks;
import app.jalromex.core.VideoCallContext;
import app.jalromex.core.ReconnectCallbacks;
import app.jalromex.core.ReplaceUserListener;
import app.jalromex.core.PermissionType;
import app.jalromex.core.CapturePhotoActionListener;
import app.jalromex.core.AlertDialogUtil;
import app.jalromex.core.EndCallConfirmListener;
import app.jalromex.core.SdkPermissionHelper;
import app.jalromex.core.RTCCallManager;
import app.jalromex.core.PictureInPictureListener;
import app.jalromex.core.LogHelper;
import app.jalromex.core.MeetingState;
import app.jalromex.core.CallReconnectState;
import app.jalromex.core.CallEvent;
import app.jalromex.core.CallViewModel;
import app.jalromex.core.PictureInPictureManager;
import app.jalromex.core.RtcCameraManager;
import app.jalromex.core.ViewPanel;
import app.jalromex.core.VideoViewFragment;
import app.jalromex.core.AstDialog;
import app.jalromex.core.SessionManager;
import app.jalromex.core.ASTEventManager;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.ErrorUtil;
import app.jalromex.core.SignallingUser;
import app.jalromex.core.RemoteActionRequest;
import app.jalromex.core.SocketMessenger;
import app.jalromex.core.ReceiverUtils;
import app.jalromex.core.CallEndReason;
import app.jalromex.core.ApiResponse;
import app.jalromex.core.RuntimeFlags;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.LocationHelper;
import app.jalromex.core.MediaUploadManager;

import com.google.android.material.snackbar.Snackbar;

import io.jalromex.R;
import io.jalromex.content.service.OngoingCallForegroundService;
import io.jalromex.manager.notification.ASTNotificationManager;
import io.jalromex.presentation.view.component.MeetingButton;
import io.jalromex.presentation.view.component.MeetingMenuButton;
import io.jalromex.presentation.view.widget.ASTCheckBox;
import io.jalromex.presentation.view.widget.ASTTextView;
import io.jalromex.util.log.LogService;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.VideoTrack;

/**
 * Many helper objects below are built with this activity as an argument, such as
 * PermissionCallbacks, CapturePhotoActionListener, ReconnectCallbacks and EndCallConfirmListener.
 * The inherited helpers hideHiddenComponents, showResultError and the bar show/hide methods come
 * from BaseActivity.
 */
public class VideoCallActivity extends BaseActivity {

    // region Constants
    public static final int DEFAULT_VALUE = 0;
    // endregion

    // region Properties
    // Video call variables
    public View portraitButtons;
    /**
     * Both bars are inflated from their ViewStubs in onCreate and kept for the activity's life.
     * Only the bar matching the current orientation is visible, and getActiveButtonsView picks
     * between them.
     */
    public View landscapeButtons;

    // views in VIDEO_CALL_MENU
    public MeetingMenuButton pictureInPictureButton;

    /**
     * Scene root for the fade transition of the more-buttons menu in toggleMoreButtons.
     */
    public ConstraintLayout rootContainer;

    // Waiting state for remote video
    public View waitingMessageLayout;
    public ASTTextView waitingMessageText;
    /**
     * Waiting text size in pixels, read once in onCreate. Picture-in-picture shrinks the text to
     * 70% of this value, and leaving picture-in-picture restores it exactly.
     */
    public float defaultTextSize;
    public ProgressBar waitingProgressBar;

    /**
     * Created once in onCreate and reused. Most state changes below show, hide or dispose it.
     */
    public VideoViewFragment videoFragment;

    // state of the meeting
    public MeetingState meetingState;

    //ui components
    public LinearLayout moreButtonsContainer;
    //buttons in bottom
    public MeetingButton moreButton;
    /**
     * These point into the bar of the current orientation and are looked up again by
     * bindMeetingButtons on every layout change. They stay null until the first bind.
     */
    public MeetingButton microphoneButton;
    public MeetingButton cameraButton;
    /**
     * Unlike the bar buttons, the chat entry is looked up across the whole activity.
     */
    public MeetingMenuButton chatButton;


    /**
     * True between onStart and onStop. handleRemoteAction reads it to refuse photo capture
     * requests while the screen is not in the foreground.
     */
    public final AtomicBoolean isForeground = new AtomicBoolean(false);

    /**
     * Rewritten once per second by startCallTimer as minutes and seconds.
     */
    public ASTTextView meetingTimeText;

    /**
     * The capture-photo prompt, kept so that entering picture-in-picture can dismiss it and report
     * the pending request as refused.
     */
    public AstDialog rememberDecisionDialog;

    public CallViewModel viewModel;

    /**
     * Snapshots taken when a hold begins and restored when it ends. They stay null until the first
     * hold, and setHoldState uses that null to skip restoring.
     */
    public Boolean cameraOnBeforeHold;
    public Boolean microphoneOnBeforeHold;
    /**
     * Starts false. While it is true, the camera and microphone buttons refuse to toggle.
     */
    public Boolean onHold = false;

    /**
     * One listener instance is shared by the PiP button and the manager's auto-enter setup, so
     * both report to the same object.
     */
    public final PictureInPictureListener pictureInPictureListener = new PictureInPictureListener(this);

    public ActivityResultLauncher settingsLauncher;

    /**
     * Kept only so that entering picture-in-picture can dismiss it.
     */
    public AstDialog endCallDialog;

    public AstDialog permissionDeniedDialog;

    /**
     * Three states drive askToCapturePhoto. Null asks every time, true captures without asking,
     * and false rejects without asking.
     */
    public Boolean rememberDecision;

    // Current camera and microphone state.
    public Boolean cameraOn;
    /**
     * Both stay null until onCreate's first setCameraState and setMicrophoneState calls reach the
     * toggle methods. A null value makes the next set call always apply.
     */
    public Boolean microphoneOn;


    // region Activity Lifecycle
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Raised before anything else runs and lowered again in onDestroy, so it brackets this
        // screen's whole lifetime.
        RuntimeFlags.initialized = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        // The provider scopes the view model to this activity, so the same instance survives
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(CallViewModel.class);
        rootContainer = findViewById(R.id.video_call_activity_container);
        waitingMessageLayout = findViewById(R.id.waiting_message_layout);
        waitingMessageText = waitingMessageLayout.findViewById(R.id.waiting_message_text);
        // Captured before any picture-in-picture scaling, so it holds the layout's original size
        // in pixels.
        defaultTextSize = waitingMessageText.getTextSize();
        waitingProgressBar = waitingMessageLayout.findViewById(R.id.waiting_message_progress_bar);
        moreButtonsContainer = findViewById(R.id.more_buttons_container);
        meetingTimeText = findViewById(R.id.meeting_time_text);
        // On a fresh instance the field is always null here, so each created activity gets its own
        // fragment.
        if (videoFragment == null) {
            videoFragment = new VideoViewFragment();
        }

        /* show Video Fragment first time initially. */
        videoFragment.showVideoFragment(this);
        /* Hide the video fragment till the meeting has started. */
        getSupportFragmentManager().beginTransaction().hide(videoFragment).commitAllowingStateLoss();
        // Local rendering is switched on while the fragment is still hidden, before any meeting
        // state arrives.
        videoFragment.localSinkEnabled = true;
        // Both stubs are inflated up front, so a rotation only swaps visibility and never inflates
        // again. A ViewStub can inflate only once, so this must stay in onCreate.
        ViewStub landscapeBarButtonStub = findViewById(R.id.buttons_container_land);
        landscapeButtons = landscapeBarButtonStub.inflate();
        ViewStub portraitBarButtonStub = findViewById(R.id.buttons_container);
        portraitButtons = portraitBarButtonStub.inflate();
        // This must run before the camera and microphone state below. It calls bindMeetingButtons,
        // and without bound buttons the first icon refresh would find nothing to draw.
        applyOrientationLayout(getResources().getConfiguration().orientation);
        updateButtonConstraints(getResources().getConfiguration().orientation);
        // The starting camera state follows what the shared camera manager is already doing. A
        // running real capturer means on, and a running dummy capturer means off. Only when
        // neither is running do SessionConfig.cameraEnabled and the camera permission decide.
        if (RtcCameraManager.getInstance().cameraCapturerRunning) {
            LogService.info("VideoCallActivity", "Camera is already started");
            setCameraState(true, false);
        } else if (RtcCameraManager.getInstance().dummyCapturerRunning) {
            LogService.info("VideoCallActivity", "Dummy capturer is already started");
            setCameraState(false, false);
        } else if (SessionConfig.cameraEnabled) {
            LogService.info("VideoCallActivity", "Camera is enabled");
            setCameraState(SdkPermissionHelper.hasCameraPermission(this), false);
        } else {
            LogService.info("VideoCallActivity", "Camera is disabled");
            setCameraState(false, false);
        }

        // Audio follows the same idea. An existing local track's enabled flag wins. Without a
        // track, the microphone starts on exactly when the permission is granted.
        final RtcAudioManager recipientAudioManager = RtcAudioManager.getInstance(this);
        if (recipientAudioManager.audioTrack != null && !recipientAudioManager.audioTrack.enabled()) {
            LogService.info("VideoCallActivity", "Local audio track is initialized but disabled");
            setMicrophoneState(false, false);
        } else if (recipientAudioManager.audioTrack != null && recipientAudioManager.audioTrack.enabled()) {
            LogService.info("VideoCallActivity", "Local audio track is initialized and enabled");
            setMicrophoneState(true, false);
        } else if (!SdkPermissionHelper.hasMicrophonePermission(this)) {
            LogService.info("VideoCallActivity", "Microphone permission is not granted");
            setMicrophoneState(false, false);
        } else {
            LogService.debug("VideoCallActivity", "Microphone permission is granted");
            setMicrophoneState(true, false);
        }
        // Returning from the settings screen re-checks permissions and connects if they are now
        // granted. A started meeting is connected already: its buttons check again when tapped.
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (meetingState != MeetingState.STARTED) {
                        ensurePermissionsAndStart();
                    }
                }
        );

        // LiveData holds values for lifecycle-bound observers until the activity is at least
        // STARTED. Every handler below therefore runs after onCreate has bound the menu buttons it
        // uses.
        observeViewModel();

        // This either connects at once or asks for permissions. The answer comes back through
        // onRequestPermissionsResult.
        ensurePermissionsAndStart();

        // FLAG_SECURE follows SessionConfig.disableScreenCapture from the start of the call. Only
        // the ENDED state clears it again.
        setScreenCaptureEnabled(true);
        bindMenuButtons();

        // The future completes after the components hidden for VIDEO_CALL have been processed. If
        // the chat entry ended up GONE, the more buttons of both bars lose their badge. The
        // landscape bar is included even though it is not currently active.
        hideHiddenComponents(findViewById(R.id.video_call_activity_container), NativeActionType.VIDEO_CALL).whenComplete((data, error) -> {
            if (error != null) {
                LogService.error("VideoCallActivity", "Error while hiding hidden components: " + error.getMessage());
            } else {
                if (chatButton.getVisibility() == View.GONE) {
                    ((MeetingButton) portraitButtons.findViewById(R.id.more_button)).setNotificationBadge(false);
                    ((MeetingButton) landscapeButtons.findViewById(R.id.more_button)).setNotificationBadge(false);
                }
            }
        });
        viewModel.initializeLoggingCallbacks();
        // Runs after observeViewModel, so its result lands on the showPoweredByLabel observer,
        // which shows or removes the logo.
        viewModel.checkShouldShowPoweredByLabel();
    }

    /**
     * Wires every view model stream to its handler. Each observer is bound to this activity's
     * lifecycle, so it stops receiving after destruction and never needs manual removal.
     */
    public final void observeViewModel() {
        viewModel.meetingStateLiveData.observe(this, this::onMeetingStateChanged);
        viewModel.connectionStateLiveData.observe(this, this::updateRemoteVideo);
        viewModel.cameraEventLiveData.observe(this, event -> {
            // Camera events arrive as plain strings, and any name not listed here is ignored.
            switch (event) {
                case "onCameraError" ->
                        UiFeedbackManager.showMessage(this, R.string.jalromex_unexpected_camera_error, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
                case "onCameraFroze" -> {
                    // A frozen camera also forces the local camera state off, without a toast, so
                    // the button shows it as off.
                    UiFeedbackManager.showMessage(this, R.string.jalromex_unexpected_camera_stop_working_error, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
                    setCameraState(false, false);
                }
                // The message depends on cameraOn. With the camera on, a failed switch shows the
                // error text. With the camera off, the user is told that switching needs the
                // camera.
                case "onCameraSwitchError" ->
                        UiFeedbackManager.showMessage(this, cameraOn ? R.string.jalromex_change_camera_direction_error : R.string.jalromex_cannot_change_camera_direction_while_camera_is_off, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
                // Both a successful switch and a fresh start re-evaluate mirroring of the local
                // preview.
                case "onCameraSwitchSuccess" ->
                        videoFragment.updateLocalMirror();
                case "onCameraStarted" ->
                        videoFragment.updateLocalMirror();
                default -> {
                }
            }
        });

        viewModel.waitingMessageLiveData.observe(this, status -> {
            // The pair carries a string resource in first and the visibility flag in second. A
            // null flag skips the whole update, including hiding the bar. INVISIBLE, unlike GONE,
            // keeps the layout's space.
            Boolean showLayout = status.second;
            int waitingMessage = status.first;
            if (showLayout != null) {
                hideBarLayoutOnUiThread();
                waitingMessageText.setAstText(waitingMessage);
                waitingMessageLayout.setVisibility(showLayout ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // A non-empty room id replaces the waiting text, and the spinner is removed. Null or empty
        // ids are ignored.
        viewModel.joinRoomLiveData.observe(this, roomId -> {
            if (!TextUtils.isEmpty(roomId)) {
                waitingMessageText.setText(roomId);
                waitingMessageLayout.setVisibility(View.VISIBLE);
                waitingProgressBar.setVisibility(View.GONE);
            }
        });

        // The pair's two values go straight to setRemoteBlur, and null is ignored.
        viewModel.meetingStartedLiveData.observe(this, status -> {
            if (status != null) {
                videoFragment.setRemoteBlur(status.first, status.second);
            }
        });

        // A signalling user on queueStatus opens the replace-connection dialog. True on
        // queueInfoLiveData closes the screen as replaced.
        viewModel.queueStatus.observe(this, this::showReplaceSocketDialog);
        viewModel.queueInfoLiveData.observe(this, this::onSocketReplaced);

        // A signalling user arriving here gets this device's last location, after the location
        // permission is requested if needed.
        viewModel.signalUrlLiveData.observe(this, this::ensureLocationPermission);

        // Non-null values are shown as a text message anchored to the button bars.
        viewModel.turnConfigLiveData.observe(this, turnConfig -> {
            if (turnConfig != null) {
                UiFeedbackManager.showText(this, turnConfig, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
            }
        });
        // A non-null peer id removes that peer's remote view from the fragment.
        viewModel.recordingStatusLiveData.observe(this, peerId -> {
            if (peerId != null) {
                videoFragment.removeRemoteView(peerId);
            }
        });

        // Remote action requests arrive on cameraSwitchStatus, and handleRemoteAction dispatches
        // them on their action type.
        viewModel.cameraSwitchStatus.observe(this, this::handleRemoteAction);
        // connectionState carries the hold flag for this participant.
        viewModel.connectionState.observe(this, this::setHoldState);
        // The logo is removed with GONE, so it takes no space when hidden.
        viewModel.showPoweredByLabel.observe(this, showPoweredByJalromex -> {
            runOnUiThread(() -> {
                View jalromexLogo = findViewById(R.id.jalromex_logo);
                if (showPoweredByJalromex) {
                    jalromexLogo.setVisibility(View.VISIBLE);
                } else {
                    jalromexLogo.setVisibility(View.GONE);
                }
            });
        });
        viewModel.meetingResultLiveData.observe(this, response -> {
            showResultError(response, true);
        });
        // The message is shown first, and stopMeeting runs 2000 ms later on the main thread. This
        // puts the message on screen before the call ends.
        viewModel.errorLiveData.observe(this, errorMessage -> {
            UiFeedbackManager.showText(this, errorMessage, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::stopMeeting, 2000);
        });
        viewModel.signalServerConfigResult.observe(this, this::showUnknownError);
        viewModel.localCallStatus.observe(this, this::showConnectionError);
        viewModel.mediaState.observe(this, this::onReconnectionStatus);
        // Only an explicit true navigates, and null or false is ignored. In picture-in-picture
        // navigateAfterMeeting returns early, and the exit handler repeats this check.
        viewModel.meetingEnded.observe(this, enableNavigation -> {
            if (enableNavigation != null && enableNavigation) {
                navigateAfterMeeting();
            }
        });
        // The same unread count drives both badges, and the more button takes it as an int.
        viewModel.appStatusUpdates.observe(this, notification -> {
            moreButton.setNotificationBadge(notification.intValue());
            chatButton.setNotificationBadge(notification);
        });
    }

    /**
     * Tears down the PiP hooks, the ongoing-call notification and the WebRTC resources. For a
     * meeting still STARTED with a room, it first cancels the pending meetingStartedTask. It then
     * calls the session handler's onReconnected with the room id, followed by onDisconnected, in
     * that order.
     */
    @Override
    public final void onDestroy() {
        LogService.debug("VideoCallActivity", "onDestroy");
        super.onDestroy();
        PictureInPictureManager.getInstance().disableAutoEnter(VideoCallActivity.this);
        PictureInPictureManager.getInstance().clearRemoteActions(VideoCallActivity.this);
        RuntimeFlags.initialized = false;
        ASTNotificationManager.getInstance().stopOngoingCallNotification(this);
        CallViewModel callViewModel = viewModel;
        // This checks the view model's own meetingState, not this activity's copy. A null room
        // skips the session handler calls.
        if (callViewModel.meetingState == MeetingState.STARTED && SessionManager.getInstance().currentUser.room != null) {
            callViewModel.handler.removeCallbacks(callViewModel.meetingStartedTask);
            RTCCallManager callManager = RTCCallManager.getInstance();
            Long roomId = SessionManager.getInstance().currentUser.room;
            LogService.debug("RTCCallManager", "destroyVideoRoom");
            if (callManager.sessionHandler != null) {
                callManager.sessionHandler.onReconnected(roomId);
                callManager.sessionHandler.onDisconnected();
            }
        }
        // Runs whether or not the meeting started, so every destroy releases these resources.
        viewModel.disposeWebRtcResources();
    }


    @Override
    public final void onStart() {
        LogService.debug("VideoCallActivity", "onStart");
        // isForeground is raised both here and in onResume.
        isForeground.set(true);
        super.onStart();
    }

    @Override
    public final void onResume() {
        LogService.debug("VideoCallActivity", "onResume");
        isForeground.set(true);
        // screencast is true when cameraOn is null or false. This matches toggleCamera's rule that
        // a disabled camera runs with screencast on. Capture restarts below only for a STARTED
        // meeting.
        RtcCameraManager.getInstance().screencast = cameraOn == null || !cameraOn;
        if (meetingState == MeetingState.STARTED) {
            SessionManager.getInstance().setVideoPaused(false);
            RtcCameraManager.getInstance().startCapture();
        }
        super.onResume();
    }

    /**
     * Every stop pauses outgoing video and stops capture, whatever the meeting state. onResume
     * restarts capture only when the meeting is STARTED.
     */
    @Override
    public final void onStop() {
        LogService.debug("VideoCallActivity", "onStop");
        RtcCameraManager.getInstance().screencast = true;
        SessionManager.getInstance().setVideoPaused(true);
        RtcCameraManager.getInstance().stopCapture();
        isForeground.set(false);
        super.onStop();
    }

    /**
     * On rotation the visible bar is swapped, and the more menu and video container are
     * re-anchored to it. In picture-in-picture applyOrientationLayout changes nothing, but the
     * constraints are still updated.
     */
    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        LogService.debug("VideoCallActivity", "onConfigurationChanged: " + newConfig);
        super.onConfigurationChanged(newConfig);
        applyOrientationLayout(newConfig.orientation);
        updateButtonConstraints(newConfig.orientation);
    }
    // endregion

    public final ActivityResultLauncher<Intent> permissionResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // This launcher is registered as a field initializer, before the activity
                        // starts. Whatever the result code, the permission check runs again and
                        // connects if the permissions are now granted.
                        LogService.debug("VideoCallActivity", "onActivityResult: " + String.valueOf(result));
                        ensurePermissionsAndStart();
                    });

    /**
     * Connects only when the microphone is granted and the camera is either not required by
     * SessionConfig or granted. STARTING skips a second connect while one is under way. Example:
     * with cameraEnabled false and the microphone granted, it connects without asking for the
     * camera. With cameraEnabled true and the camera missing, the request goes to
     * SdkPermissionHelper with the camera flag set.
     */
    public final void ensurePermissionsAndStart() {
        try {
            if ((!SessionConfig.cameraEnabled || SdkPermissionHelper.hasCameraPermission(this))
                    && SdkPermissionHelper.hasMicrophonePermission(this)) {
                if (meetingState != MeetingState.STARTING) {
                    viewModel.connectAsync();
                    showBarLayoutOnUiThread();
                }
            } else {
                SdkPermissionHelper.requestPermissions(this, SessionConfig.cameraEnabled);
            }
        } catch (Exception e) {
            // SdkPermissionHelper reports a denial as an exception whose message is the denied
            // permission name. A microphone denial blocks the call and shows the settings dialog.
            // A camera denial still connects, with the camera forced off. Any other exception is
            // swallowed.
            if (PermissionType.MICROPHONE.permissions[0].equals(e.getMessage())) {
                LogService.error("VideoCallActivity", "Microphone permission denied");
                showPermissionDeniedDialog(PermissionType.MICROPHONE.permissions[0]);
            } else if (PermissionType.CAMERA.permissions[0].equals(e.getMessage())) {
                LogService.error("VideoCallActivity", "Camera permission denied");
                setCameraState(false, false);
                if (meetingState != MeetingState.STARTING) {
                    viewModel.connectAsync();
                    showBarLayoutOnUiThread();
                }
            }
        }
    }

    /**
     * handlePermissionResult reports a denial as an exception whose message is the permission
     * name, handled exactly as in ensurePermissionsAndStart. Only request code 1 connects here.
     * Location requests use code 0 and are answered through the pending callback.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            SdkPermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
            if (requestCode == 1 && meetingState != MeetingState.STARTING) {
                viewModel.connectAsync();
                showBarLayoutOnUiThread();
            }
        } catch (Exception e) {
            if (PermissionType.MICROPHONE.permissions[0].equals(e.getMessage())) {
                LogService.error("VideoCallActivity", "Microphone permission denied");
                showPermissionDeniedDialog(PermissionType.MICROPHONE.permissions[0]);
            } else if (PermissionType.CAMERA.permissions[0].equals(e.getMessage())) {
                LogService.error("VideoCallActivity", "Camera permission denied");
                setCameraState(false, false);
                if (meetingState != MeetingState.STARTING) {
                    viewModel.connectAsync();
                    showBarLayoutOnUiThread();
                }
            }
        }
    }

    /**
     * Either location permission maps to the location text, and camera and microphone each get
     * their own text. Any other name falls back to a general camera-and-microphone warning. The
     * dialog offers Settings and Cancel through PermissionCallbacks and is stored so that
     * picture-in-picture can dismiss it.
     */
    public final void showPermissionDeniedDialog(String permission) {
        int title;
        int message;
        LogService.debug("VideoCallActivity", "showDeniedPermissionDialog fired");
        if (PermissionType.LOCATION.permissions[0].equals(permission)
                || PermissionType.LOCATION.permissions[1].equals(permission)) {
            message = R.string.jalromex_enable_location;
            title = R.string.jalromex_location_access_denied;
        } else if (PermissionType.CAMERA.permissions[0].equals(permission)) {
            message = R.string.jalromex_video_call_cam_permission;
            title = R.string.jalromex_camera_access_denied;
        } else if (PermissionType.MICROPHONE.permissions[0].equals(permission)) {
            message = R.string.jalromex_permission_microphone_settings;
            title = R.string.jalromex_microphone_access_denied;
        } else {
            message = R.string.jalromex_permission_information_cam_mic;
            title = R.string.jalromex_warning;
        }
        PermissionCallbacks permissionCallbacks = new PermissionCallbacks(this, permission);
        ViewPanel panel = new ViewPanel(this);
        panel.titleResId = title;
        panel.descriptionResId = message;
        panel.positiveButtonResId = R.string.jalromex_settings;
        panel.negativeButtonResId = R.string.jalromex_cancel;
        panel.listener = permissionCallbacks;
        AstDialog astDialog = new AstDialog(this, panel);
        astDialog.show();
        permissionDeniedDialog = astDialog;
    }

    /**
     * Dispatches on the action type's index in RemoteActionTypes. Index 0 asks to capture a photo,
     * and 1 switches camera. Indexes 2 and 3 turn the microphone on and off without a toast. Index
     * 4 captures a frame through MediaUploadManager, and 5 sends the location to the requester.
     * Other indexes do nothing.
     */
    public final void handleRemoteAction(RemoteActionRequest remoteActionRequest) {
        switch (RemoteActionTypes.indexOf(remoteActionRequest.actionType)) {
            case 0 -> {
                // The background check comes first. A stopped screen therefore reports
                // application_in_background even when it is also in picture-in-picture.
                if (!isForeground.get()) {
                    SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, false, null, "application_in_background");
                } else if (isInPictureInPictureMode()) {
                    SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, false, null, "application_in_pip_mode");
                } else {
                    askToCapturePhoto(remoteActionRequest);
                }
            }
            case 1 -> viewModel.switchCamera();
            case 2 ->
                    setMicrophoneState(true, false);
            case 3 ->
                    setMicrophoneState(false, false);
            case 4 -> {
                // MediaUploadManager is created lazily here and in triggerCapturePhoto, and both
                // share one static instance.
                if (MediaUploadManager.instance == null) {
                    MediaUploadManager.instance = new MediaUploadManager();
                }
                MediaUploadManager.instance.triggerCaptureFrame(this, remoteActionRequest);
            }
            case 5 ->
                    ensureLocationPermission(remoteActionRequest.requester);
            default -> {
            }
        }
    }

    /**
     * Does nothing in picture-in-picture, and onPictureInPictureModeChanged calls it again on
     * exit. ENDED opens feedback with the role, the appointment id and, when known, the meeting
     * result id. CANCELED and ERROR open the closure screen with the matching event. Any other
     * state does nothing.
     */
    public final void navigateAfterMeeting() {
        if (isInPictureInPictureMode())
            return;

        if (meetingState == MeetingState.ENDED) {
            LogService.info("VideoCallActivity", "Meeting ended, navigating to the next page");

            Bundle bundle = new Bundle();
            bundle.putSerializable("participationType", viewModel.participantRole);
            bundle.putLong("appointmentId", viewModel.appointmentId);
            // Without a result or its id, the meetingResultId key is simply absent from the
            // bundle.
            if (viewModel.meetingResult != null && viewModel.meetingResult.id != null) {
                bundle.putLong("meetingResultId", viewModel.meetingResult.id);
            }
            ActivityNavigator.launchActivity(this, ShareFeedbackActivity.class, bundle, null);
        } else if (meetingState == MeetingState.CANCELED) {
            LogService.info("VideoCallActivity", "Meeting canceled, navigating to handleClosure");
            ActivityNavigator.showClosure(this, CallEvent.END_MEETING, (Integer) null);
        } else if (meetingState == MeetingState.ERROR) {
            LogService.info("VideoCallActivity", "Meeting error, navigating to handleClosure");
            ActivityNavigator.showClosure(this, CallEvent.ERROR, (Integer) null);
        }
    }

    /**
     * Forwards the change to the event handler first. On entering, it clears every overlay and
     * stretches the video over the whole window. On leaving, it restores the bar-anchored layout
     * and unregisters the PiP receivers. The final text scaling reads isInPictureInPictureMode()
     * for both directions.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
        LogService.debug("VideoCallActivity", "onPictureInPictureModeChanged: " + isInPictureInPictureMode);
        ASTEventManager eventManager = ASTEventManager.getInstance();
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_PICTURE_IN_PICTURE_MODE_CHANGED event");
            eventManager.eventHandler.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
        if (isInPictureInPictureMode) {
            // A pending capture-photo prompt is answered as refused with application_in_pip_mode,
            // using the request still held by cameraSwitchStatus. Its actionType is set to 1
            // before reporting.
            if (rememberDecisionDialog != null && rememberDecisionDialog.isShowing() && viewModel.cameraSwitchStatus.getValue() != null) {
                rememberDecisionDialog.dismiss();
                rememberDecisionDialog = null;
                RemoteActionRequest remoteActionRequest = viewModel.cameraSwitchStatus.getValue();
                remoteActionRequest.actionType = 1;
                SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, false, null, "application_in_pip_mode");
            }
            if (endCallDialog != null && endCallDialog.isShowing()) {
                endCallDialog.dismiss();
                endCallDialog = null;
            }
            if (permissionDeniedDialog != null && permissionDeniedDialog.isShowing()) {
                permissionDeniedDialog.dismiss();
                permissionDeniedDialog = null;
            }
            ChatFragment.getInstance().hideChat();
            // Each live snackbar is dismissed, and the shared list is cleared so it no longer
            // holds them.
            if (!UiFeedbackManager.activeSnackbars.isEmpty()) {
                for (Snackbar s : UiFeedbackManager.activeSnackbars) {
                    s.dismiss();
                }
                UiFeedbackManager.activeSnackbars.clear();
            }
            AlertDialogUtil.dismissDialog();
            // hide top and bottom bar and related containers.
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout constraintLayout = findViewById(R.id.video_call_activity_container);
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.applyTo(constraintLayout);
            ConstraintLayout.LayoutParams constraintLayoutParamsVideoFragmentContainer = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            findViewById(R.id.video_call_fragment_container).setLayoutParams(constraintLayoutParamsVideoFragmentContainer);
            getActiveButtonsView().setVisibility(View.INVISIBLE);
            findViewById(R.id.meeting_time_container).setVisibility(View.INVISIBLE);
            // If registering the PiP action receivers fails, the PiP button is removed for the
            // rest of the call and a not-supported message is shown.
            try {
                PictureInPictureManager.getInstance().registerActionReceivers(this);
            } catch (Exception e) {
                pictureInPictureButton.setVisibility(View.GONE);
                UiFeedbackManager.showMessage(this, R.string.jalromex_pip_not_supported, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
                LogService.error("VideoCallActivity", "PIP error: ", e);
            }
        } else {
            // Restoring runs in reverse. The bar and timer come back, then the container gets
            // height 0, which ConstraintLayout reads as match constraints. Its bottom is tied to
            // the active bar's top.
            getActiveButtonsView().setVisibility(View.VISIBLE);
            findViewById(R.id.meeting_time_container).setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams constraintLayoutParamsVideoFragmentContainer = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            findViewById(R.id.video_call_fragment_container).setLayoutParams(constraintLayoutParamsVideoFragmentContainer);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout constraintLayout = findViewById(R.id.video_call_activity_container);
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.BOTTOM, getActiveButtonsView().getId(), ConstraintSet.TOP);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.applyTo(constraintLayout);
            // Navigation that was skipped while in picture-in-picture happens here, once the full
            // window is back.
            if (viewModel.meetingEnded.getValue() != null && viewModel.meetingEnded.getValue()) {
                navigateAfterMeeting();
            }

            PictureInPictureManager pipManager = PictureInPictureManager.getInstance();
            LogService.debug("PictureInPictureManager", "onPictureInPictureExit");
            try {
                ReceiverUtils.unregisterReceiver(this, pipManager.actionReceiver);
            } catch (Exception e) {
                // failure to unregister is ignored
            }
        }
        // In picture-in-picture the text is scaled to 0.7 of defaultTextSize and the spinner is
        // hidden, so 40 px becomes 28 px. Outside picture-in-picture the original size and the
        // spinner return.
        if (isInPictureInPictureMode()) {
            float scaledTextSize = defaultTextSize * 0.7f;
            waitingMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
            waitingProgressBar.setVisibility(View.GONE);
        } else {
            waitingMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            waitingProgressBar.setVisibility(View.VISIBLE);
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    /**
     * Every entry in PermissionType.LOCATION must be granted, because the loop ANDs them. One
     * missing permission sends the flow to the request branch. With permission, the last known
     * location goes to a LocationBridge for the user. Otherwise a VideoCallContext is parked in
     * SdkPermissionHelper.pendingCallback, and the system request uses code 0.
     */
    public final void ensureLocationPermission(SignallingUser user) {
        boolean hasLocationPermission = true;
        for (String locationPermission : PermissionType.LOCATION.permissions) {
            hasLocationPermission = hasLocationPermission && SdkPermissionHelper.hasPermission(this, locationPermission);
        }
        if (hasLocationPermission) {
            LocationHelper.requestLastLocation(this, new LocationBridge(user));
        } else {
            SdkPermissionHelper.pendingCallback = new VideoCallContext(this, user);
            ActivityCompat.requestPermissions(this, PermissionType.LOCATION.permissions, 0); // result is delivered to the pending callback, not handled by this activity
        }
    }

    // region Local Video
    // Controls for local video

    public final void toggleCamera(boolean isCameraOn, boolean showFeedback) {
        // The new state is recorded in cameraOn and in the view model before the early return.
        // Later calls and onResume therefore see the intended state even when nothing was applied.
        cameraOn = isCameraOn;
        CallViewModel callViewModel = viewModel;
        LogService.debug("VideoCallViewModel", "toggleCamera: " + isCameraOn);
        callViewModel.cameraEnabled = isCameraOn;
        // Proceeds when the camera manager is initialized or the meeting is STARTED. It returns
        // only when both are false.
        if (!RtcCameraManager.getInstance().isInitialized() && callViewModel.meetingState != MeetingState.STARTED) {
            return;
        }
        RtcCameraManager cameraManager = RtcCameraManager.getInstance();
        Application application = callViewModel.getApplication();
        // The capturer is rebuilt rather than paused: dispose, create, initialize with the surface
        // helper and the video source's observer, then start. screencast is set first and is true
        // when the camera is off.
        cameraManager.screencast = !callViewModel.cameraEnabled;
        cameraManager.disposeVideoCapturer();
        cameraManager.createVideoCapturer();
        LogService.debug("RTCCameraManager2", "initializeVideoCapturer");
        cameraManager.videoCapturer.initialize(cameraManager.surfaceTextureHelper, application, cameraManager.videoSource.getCapturerObserver());
        cameraManager.startCapture();
        ASTEventManager eventManager = ASTEventManager.getInstance();
        boolean cameraEnabled = callViewModel.cameraEnabled;
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_CAMERA_TOGGLE event");
            eventManager.eventHandler.onCameraToggle(cameraEnabled);
        }
        // false selects the camera button in changeToggledIcon.
        changeToggledIcon(false);
        if (cameraOn != null && showFeedback) {
            UiFeedbackManager.showMessage(VideoCallActivity.this, isCameraOn ? R.string.jalromex_camera_on : R.string.jalromex_camera_off, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
        }
        LogService.debug("VideoCallActivity", "toggleCamera: " + isCameraOn);
        // The PiP remote actions are rebuilt with both current states, so the PiP controls match
        // the buttons.
        PictureInPictureManager.getInstance().buildRemoteActions(VideoCallActivity.this, microphoneOn, cameraOn);
    }

    public final void toggleMicrophone(boolean isMicrophoneOn, boolean showFeedback) {
        // Without a local audio track nothing else happens, but microphoneOn and the view model
        // keep the new value.
        microphoneOn = isMicrophoneOn;
        CallViewModel callViewModel = viewModel;
        LogService.debug("VideoCallViewModel", "toggleMicrophone: " + isMicrophoneOn);
        callViewModel.microphoneEnabled = isMicrophoneOn;
        if (RtcAudioManager.getInstance(callViewModel.getApplication().getApplicationContext()).audioTrack == null) {
            return;
        }
        RTCCallManager callManager = RTCCallManager.getInstance();
        callViewModel.getApplication().getApplicationContext();
        // Both the call manager and the audio track itself receive the new flag.
        callManager.setMicrophoneEnabled(callViewModel.microphoneEnabled);
        RtcAudioManager.getInstance(callViewModel.getApplication().getApplicationContext()).audioTrack.setEnabled(callViewModel.microphoneEnabled);
        ASTEventManager eventManager = ASTEventManager.getInstance();
        boolean microphoneEnabled = callViewModel.microphoneEnabled;
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_MICROPHONE_TOGGLE event");
            eventManager.eventHandler.onMicrophoneToggle(microphoneEnabled);
        }
        // When agent media is recorded while muted and the current user's role is AGENT, the new
        // microphone and camera state is sent to each participant. One failed send stops the loop
        // and is logged.
        if (callViewModel.recordAgentMediaWhenMuted) {
            User currentUser = CurrentUserHolder.currentUser;
            if (currentUser != null && "AGENT".equals(currentUser.userRole)) {
                SessionManager sessionManager = SessionManager.getInstance();
                boolean microphoneState = callViewModel.microphoneEnabled;
                boolean cameraState = callViewModel.cameraEnabled;
                try {
                    for (SignallingUser participant : sessionManager.participants) {
                        SocketMessenger.getInstance().sendMediaState(participant, microphoneState, cameraState);
                    }
                } catch (Exception e) {
                    LogService.error("SignallingManager", "sendMediaState.error: ", e);
                }
            }
        }

        // true selects the microphone button.
        changeToggledIcon(true);

        if (microphoneOn != null && showFeedback) {
            UiFeedbackManager.showMessage(VideoCallActivity.this, isMicrophoneOn ? R.string.jalromex_microphone_on : R.string.jalromex_microphone_off, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
        }
        LogService.debug("VideoCallActivity", "toggleMicrophone: " + isMicrophoneOn);
        PictureInPictureManager.getInstance().buildRemoteActions(VideoCallActivity.this, microphoneOn, cameraOn);
    }
    // endregion

    // region UI Logic
    public final void showConnectionError(String status) {
        // Shows the connection error in the waiting layout, then hides the whole video fragment
        // and its local views. The fragment transaction runs only while the fragment is attached
        // to an activity.
        LogHelper.logError("Connection error: ", status, "VideoCallActivity");
        waitingMessageText.setAstText(R.string.jalromex_connection_error);
        waitingMessageLayout.setVisibility(View.VISIBLE);
        VideoViewFragment fragment = videoFragment;
        LogService.debug("VideoViewFragment", "hideVideoFragment");
        if (fragment.getActivity() != null) {
            fragment.getActivity().getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
        LogService.debug("VideoViewFragment", "hideLocalView");
        fragment.localRenderer.setVisibility(View.GONE);
        fragment.localVideoLayout.setVisibility(View.GONE);
    }

    public final void showUnknownError(ApiResponse response) {
        // Successful responses are ignored. A failed one shows the message read from its body,
        // with the unknown-error text as fallback, and ends the meeting 2000 ms later.
        if (!response.successful) {
            UiFeedbackManager.showText(this, ErrorUtil.getErrorMessage(this, response.responseBody, R.string.jalromex_unknown_error), R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::stopMeeting, 2000);
        }
    }
    // endregion

    // region Callbacks
    public final void onMeetingStateChanged(MeetingState updatedMeetingState) {
        // The activity's copy is updated before acting, because the handlers below and the other
        // methods all read this field.
        meetingState = updatedMeetingState;
        switch (updatedMeetingState) {
            // STARTING and STARTED both prepare the local view and show the fragment that onCreate
            // hid.
            case STARTING -> {
                LogService.info("VideoCallActivity", "Call is starting");
                videoFragment.initLocalView(true);
                videoFragment.showVideoFragment(VideoCallActivity.this);
            }
            case STARTED -> {
                LogService.info("VideoCallActivity", "Call is started");
                videoFragment.initLocalView(true);
                videoFragment.showVideoFragment(VideoCallActivity.this);
                // PiP auto-enter and the PiP button depend on device support. The shared listener
                // is installed only when the manager has none yet.
                if (PictureInPictureManager.getInstance().isPipSupported(this)) {
                    PictureInPictureManager.getInstance().enableAutoEnter(VideoCallActivity.this);
                    PictureInPictureManager pipManager = PictureInPictureManager.getInstance();
                    if (pipManager.listener == null) {
                        pipManager.listener = pictureInPictureListener;
                    }
                    pictureInPictureButton.setVisibility(View.VISIBLE);
                } else {
                    pictureInPictureButton.setVisibility(View.GONE);
                }
                // The timer counts from the moment STARTED is observed. The ongoing-call
                // foreground service starts with localized text and the configured icon.
                startCallTimer(new Date());
                OngoingCallForegroundService.startOngoingCall(this, LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_ongoing_call_notification_text), SessionConfig.notificationIconResourceId, true);
            }
            // All three ending states dispose the fragment and close chat. Only ENDED also clears
            // FLAG_SECURE through setScreenCaptureEnabled(false).
            case ENDED -> {
                LogService.info("VideoCallActivity", "Call is ended");
                videoFragment.dispose();
                ChatFragment.getInstance().closeChat();
                setScreenCaptureEnabled(false);
            }
            case CANCELED -> {
                LogService.info("VideoCallActivity", "Call is canceled");
                videoFragment.dispose();
                ChatFragment.getInstance().closeChat();
            }
            case ERROR -> {
                LogService.info("VideoCallActivity", "Call has error");
                videoFragment.dispose();
                ChatFragment.getInstance().closeChat();
            }
            default -> {
            }
        }
    }

    /**
     * Each connection pairs an RTC session with its remote track. The fragment receives the
     * session key and the remote participant id alongside the track.
     */
    public final void updateRemoteVideo(Pair<RtcSession, VideoTrack> connectionInfo) {
        RtcSession session = connectionInfo.first;
        videoFragment.initializeRemoteVideoView(session.sessionKey, session.config.remoteParticipantId, connectionInfo.second);
    }

    public final void onSocketReplaced(Boolean socketReplaced) {
        // A true value closes the screen with SOCKET_REPLACED. The Boolean is unboxed, so the
        // stream is expected to carry true or false.
        if (socketReplaced) {
            ActivityNavigator.showClosure(this, CallEvent.SOCKET_REPLACED, (Integer) null);
        }
    }

    public final void showReplaceSocketDialog(SignallingUser replacedSocket) {
        // null values are ignored. The dialog's response is handled by a ReplaceUserListener
        // holding the replaced user.
        if (replacedSocket != null) {
            ViewPanel panel = new ViewPanel(VideoCallActivity.this);
            panel.titleResId = R.string.jalromex_confirmation;
            panel.listener = new ReplaceUserListener(VideoCallActivity.this, replacedSocket);
            panel.descriptionResId = R.string.jalromex_replace_socket_confirm_message;
            AstDialog astDialog = new AstDialog(VideoCallActivity.this, panel);
            astDialog.show();
        }
    }

    /**
     * ATTEMPTING shows a toast with DEFAULT_VALUE for both anchor ids. FAILED offers a reconnect
     * dialog. RECONNECTED hides the waiting message and shows the video again.
     */
    public final void onReconnectionStatus(CallReconnectState reconnectionStatus) {
        switch (reconnectionStatus) {
            case ATTEMPTING ->
                    UiFeedbackManager.showMessage(VideoCallActivity.this, R.string.jalromex_reconnecting, DEFAULT_VALUE, DEFAULT_VALUE);
            case FAILED -> {
                LogService.debug("VideoCallActivity", "reconnectionStatus FAILED");
                ViewPanel panel = new ViewPanel(VideoCallActivity.this);
                panel.titleResId = R.string.jalromex_warning;
                // ReconnectCallbacks receives the dialog's Reconnect and Cancel choices.
                panel.listener = new ReconnectCallbacks(VideoCallActivity.this);
                panel.positiveButtonResId = R.string.jalromex_reconnect;
                panel.negativeButtonResId = R.string.jalromex_cancel;
                panel.descriptionResId = R.string.jalromex_connection_error;
                AstDialog astDialog = new AstDialog(VideoCallActivity.this, panel);
                astDialog.show();
            }
            case RECONNECTED -> {
                waitingMessageLayout.setVisibility(View.GONE);
                videoFragment.showVideoFragment(VideoCallActivity.this);
            }
        }
    }

    public final void setScreenCaptureEnabled(boolean webRTCMode) {
        // FLAG_SECURE is set only when webRTCMode is true and SessionConfig.disableScreenCapture
        // is true. Example: config true and mode true sets it, while mode false clears it whatever
        // the config. The result is mirrored to the fragment's secureEnabled.
        boolean enabled = SessionConfig.disableScreenCapture;
        if (!webRTCMode) {
            enabled = false;
        }
        if (enabled)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LogService.info("VideoCallActivity", "Screen capture is disabled: " + enabled);
        videoFragment.secureEnabled = enabled;
    }
    // endregion

    public final void askToCapturePhoto(RemoteActionRequest remoteActionRequest) {
        LogService.debug("VideoCallActivity", "askToCapturePhoto");
        // A null rememberDecision shows a prompt with a remember-my-decision checkbox, handled by
        // CapturePhotoActionListener. The prompt is stored so that picture-in-picture can dismiss
        // it.
        if (rememberDecision == null) {
            View alertMessage = View.inflate(this, R.layout.dialog_checkbox, null);
            ASTCheckBox rememberMyDecision = alertMessage.findViewById(R.id.ast_dialog_checkbox);
            rememberMyDecision.setAstText(R.string.jalromex_remember_my_decision);
            CapturePhotoActionListener capturePhotoActionListener = new CapturePhotoActionListener(VideoCallActivity.this, rememberMyDecision, remoteActionRequest);
            ViewPanel panel = new ViewPanel(VideoCallActivity.this);
            panel.titleResId = R.string.jalromex_capture_photo_title;
            panel.descriptionResId = R.string.jalromex_capture_photo_description;
            panel.listener = capturePhotoActionListener;
            panel.panelView = alertMessage;
            AstDialog astDialog = new AstDialog(this, panel);
            astDialog.show();
            rememberDecisionDialog = astDialog;
        } else if (rememberDecision) {
            triggerCapturePhoto(remoteActionRequest);
        } else {
            SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, false, null, "remote_action_rejected");
        }
    }

    public final void triggerCapturePhoto(RemoteActionRequest remoteActionRequest) {
        LogService.debug("VideoCallActivity", "triggerCapturePhoto");
        // Outgoing video is paused and local capture stopped before CameraActivity opens, the same
        // steps as onStop. Capture is not restarted here. onResume restarts it when the meeting is
        // STARTED.
        RtcCameraManager.getInstance().screencast = true;
        SessionManager.getInstance().setVideoPaused(true);
        RtcCameraManager.getInstance().stopCapture();

        if (MediaUploadManager.instance == null) {
            MediaUploadManager.instance = new MediaUploadManager();
        }
        LogService.debug("MediaUploadManager", "triggerCapturePhoto");
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("isVideo", false);
        // The request travels with the intent, so a cancelled capture can report back on it.
        intent.putExtra("remoteActionRequest", remoteActionRequest);
        cameraCaptureLauncher.launch(intent);
    }

    /**
     * Results without data or extras are dropped. A cancel reads the request back, using the typed
     * getSerializable on API 33 and later, and reports failure with the returned errorMessage. Any
     * other result opens chat and leaves the result with it as pendingResult.
     */
    public final ActivityResultLauncher<Intent> cameraCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getData() != null && result.getData().getExtras() != null) {
            if (result.getResultCode() == Activity.RESULT_CANCELED) {
                LogService.debug("VideoCallActivity", "User cancelled the operation");
                RemoteActionRequest remoteActionRequest;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    remoteActionRequest = result.getData().getExtras().getSerializable("remoteActionRequest", RemoteActionRequest.class);
                } else {
                    remoteActionRequest = (RemoteActionRequest) result.getData().getExtras().getSerializable("remoteActionRequest");
                }

                String message = result.getData().getExtras().getString("errorMessage");
                if (remoteActionRequest != null) {
                    SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, false, null, message);
                }
            } else {
                ChatFragment.getInstance().showInActivity(this);
                ChatFragment.getInstance().pendingResult = result;
            }
        }
    });

    // region Methods to Control Buttons
    public final void bindMeetingButtons() {
        // Looks up the bar buttons in the active orientation's bar, so the listeners attach to
        // whichever bar is visible. applyOrientationLayout runs this on every layout change, so
        // both bars end up wired after a rotation.
        moreButton = getActiveButtonsView().findViewById(R.id.more_button);
        chatButton = findViewById(R.id.toggle_chat);
        microphoneButton = getActiveButtonsView().findViewById(R.id.toggle_microphone);
        cameraButton = getActiveButtonsView().findViewById(R.id.toggle_camera);
        MeetingButton switchCameraButton = getActiveButtonsView().findViewById(R.id.switch_camera);
        MeetingButton endCallButton = getActiveButtonsView().findViewById(R.id.end_call);

        microphoneButton.setOnClickListener(this::onMicrophoneButtonClick);
        moreButton.setOnClickListener(this::toggleMoreButtons);
        cameraButton.setOnClickListener(this::onCameraButtonClick);
        switchCameraButton.setOnClickListener(view -> viewModel.switchCamera());
        endCallButton.setOnClickListener(this::onEndCallClick);
    }

    /**
     * Menu buttons are bound once from onCreate and are searched across the activity rather than
     * in a bar.
     */
    public final void bindMenuButtons() {
        pictureInPictureButton = findViewById(R.id.toggle_picture_in_picture);
        MeetingMenuButton chatMenuButton = findViewById(R.id.toggle_chat);

        pictureInPictureButton.setOnClickListener(this::onPictureInPictureClick);
        chatMenuButton.setOnClickListener(view -> onChatMenuClick(chatMenuButton, view));
    }

    public final void onPictureInPictureClick(View ignored) {
        // The menu closes before the PiP request. On failure the PiP button is removed and a
        // not-supported message is shown.
        moreButtonsContainer.setVisibility(View.GONE);
        try {
            PictureInPictureManager.getInstance().enterPictureInPictureMode(this, pictureInPictureListener, microphoneOn, cameraOn);
        } catch (Exception e) {
            pictureInPictureButton.setVisibility(View.GONE);
            UiFeedbackManager.showMessage(this, R.string.jalromex_pip_not_supported, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
            LogService.error("VideoCallActivity", "PIP error: ", e);
        }
    }

    public final void onChatMenuClick(MeetingMenuButton chatMenuButton, View view) {
        // Opening chat clears the unread badge on the active more button and on the chat entry.
        moreButtonsContainer.setVisibility(View.GONE);
        moreButton.setNotificationBadge(0);
        chatMenuButton.setNotificationBadge(0);
        ChatFragment.getInstance().showInActivity(this);
    }

    public final void onCameraButtonClick(View ignored) {
        // Permission is checked first, so a missing permission shows the denied dialog even during
        // a hold. On hold the toggle is refused with a message. Otherwise the camera flips with a
        // toast.
        if (SdkPermissionHelper.hasCameraPermission(this)) {
            if (onHold != null && onHold) {
                UiFeedbackManager.showMessage(this, R.string.jalromex_msg_not_allowed_when_hold_participant, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
                return;
            }
            setCameraState(!cameraOn, true);
        } else {
            showPermissionDeniedDialog(PermissionType.CAMERA.permissions[0]);
        }
    }

    public final void onMicrophoneButtonClick(View ignored) {
        // Same order as the camera button: permission, then hold, then a flip with feedback.
        if (SdkPermissionHelper.hasMicrophonePermission(this)) {
            if (onHold != null && onHold) {
                UiFeedbackManager.showMessage(this, R.string.jalromex_msg_not_allowed_when_hold_participant, R.id.buttons_container_inflated, R.id.buttons_container_inflated_land);
                return;
            }
            setMicrophoneState(!microphoneOn, true);
        } else {
            showPermissionDeniedDialog(PermissionType.MICROPHONE.permissions[0]);
        }
    }

    public final void toggleMoreButtons(View view) {
        // Flips the menu between GONE and VISIBLE with a 400 ms fade. beginDelayedTransition must
        // come before the visibility change for the change to animate.
        int visibility = moreButtonsContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        Transition transition = new Fade();
        transition.setDuration(400);
        transition.addTarget(moreButtonsContainer);
        TransitionManager.beginDelayedTransition(rootContainer, transition);
        moreButtonsContainer.setVisibility(visibility);
    }

    public final void onEndCallClick(View view) {
        LogService.debug("VideoCallActivity", "End call button clicked");
        // Only a STARTED meeting asks for confirmation. In any other state, including null, the
        // meeting stops at once.
        if (meetingState == MeetingState.STARTED) {
            EndCallConfirmListener endCallConfirmListener = new EndCallConfirmListener(VideoCallActivity.this);
            ViewPanel panel = new ViewPanel(VideoCallActivity.this);
            panel.titleResId = R.string.jalromex_confirmation;
            panel.descriptionResId = R.string.jalromex_confirmation_end_meeting;
            panel.listener = endCallConfirmListener;
            panel.positiveButtonResId = R.string.jalromex_ok;
            panel.negativeButtonResId = R.string.jalromex_cancel;
            AstDialog astDialog = new AstDialog(VideoCallActivity.this, panel);
            astDialog.show();
            endCallDialog = astDialog;
        } else
            stopMeeting();
    }
    // endregion

    // region Hold Meeting
    public final void setHoldState(Boolean onHold) {
        // null carries no hold information and is ignored.
        if (onHold == null) {
            return;
        }
        // The forced changes below call setCameraState and setMicrophoneState directly. Only the
        // click handlers check onHold, so these changes are not blocked by it.
        this.onHold = onHold;
        LogService.debug("VideoCallActivity", "onHoldMeeting: " + onHold);
        ASTEventManager eventManager = ASTEventManager.getInstance();
        boolean holdMode = onHold;
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_HOLD_MODE event");
            eventManager.eventHandler.onHoldModeChanged(holdMode);
        }
        if (this.onHold) {
            // The snapshot is taken before both are forced off without toasts.
            cameraOnBeforeHold = cameraOn;
            microphoneOnBeforeHold = microphoneOn;
            setCameraState(false, false);
            setMicrophoneState(false, false);
            videoFragment.setHoldModeVisible(true);
        } else {
            // On release, camera and microphone go back to what they were when the hold began; a
            // hold that began while this screen was stopped never reached it and changed neither.
            if (cameraOnBeforeHold != null) {
                setCameraState(cameraOnBeforeHold, false);
                setMicrophoneState(microphoneOnBeforeHold, false);
            }
            videoFragment.setHoldModeVisible(false);
        }
    }
    // endregion

    // region Utils Methods

    public final void stopMeeting() {
        // With no sessions and no call being started, the call manager's listener gets onStarted
        // directly. Otherwise endRequested is set and endCall runs with ENDED_NORMALLY.
        LogService.debug("VideoCallViewModel", "stopMeeting");
        RTCCallManager callManager = RTCCallManager.getInstance();
        CallEndReason reason = CallEndReason.ENDED_NORMALLY;
        LogService.debug("RTCCallManager", "endCall: " + reason);
        if (callManager.sessions.isEmpty() && !callManager.startingCall) {
            callManager.callListener.onStarted();
        } else {
            callManager.endRequested = true;
            callManager.endCall(reason);
        }
    }

    /**
     * true updates the microphone button and false the camera button. Each is skipped while its
     * button is unbound or its state is still null. An active button clears the background and
     * uses white text. An inactive one gets the inactive background and the fixed inactive text
     * color.
     */
    public final void changeToggledIcon(boolean isMicrophone) {
        if (isMicrophone && microphoneButton != null && microphoneOn != null) {
            boolean isActive = microphoneOn;
            int iconResource = microphoneOn ? R.drawable.ic_microphone_new : R.drawable.ic_no_microphone_meeting;
            ((ConstraintLayout) microphoneButton.findViewById(R.id.meeting_button_container))
                    .setBackgroundResource(!isActive ? R.drawable.background_inactive_button : 0);
            ((ImageView) microphoneButton.findViewById(R.id.meeting_button_icon)).setImageResource(iconResource);
            microphoneButton.titleText.setTextColor(!isActive ? Color.parseColor("#7c7c7d") : Color.WHITE);
            LogService.debug("VideoCallActivity", "changeToggledIcon: isMicrophoneOn: " + microphoneOn);
        } else if (!isMicrophone && cameraButton != null && cameraOn != null) {
            boolean isActive = cameraOn;
            int iconResource = cameraOn ? R.drawable.ic_camera_new : R.drawable.ic_no_camera_meeting;
            ((ConstraintLayout) cameraButton.findViewById(R.id.meeting_button_container))
                    .setBackgroundResource(!isActive ? R.drawable.background_inactive_button : 0);
            ((ImageView) cameraButton.findViewById(R.id.meeting_button_icon)).setImageResource(iconResource);
            cameraButton.titleText.setTextColor(!isActive ? Color.parseColor("#7c7c7d") : Color.WHITE);
            LogService.debug("VideoCallActivity", "changeToggledIcon: isCameraOn: " + cameraOn);
        }
    }

    public final void applyOrientationLayout(int orientation) {
        LogService.debug("VideoCallActivity", "changeConstraintsForOrientation: " + orientation);
        // In picture-in-picture nothing changes, so the bar chosen before entering stays as it
        // was.
        if (isInPictureInPictureMode()) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitButtons.setVisibility(View.GONE);
            landscapeButtons.setVisibility(View.VISIBLE);
        } else {
            landscapeButtons.setVisibility(View.GONE);
            portraitButtons.setVisibility(View.VISIBLE);
        }
        // The buttons are rebound to the bar just made visible. The unread count is then copied
        // onto its badges, and both icons are redrawn from cameraOn and microphoneOn.
        bindMeetingButtons();
        if (viewModel.appStatusUpdates != null && viewModel.appStatusUpdates.getValue() != null) {
            moreButton.setNotificationBadge(viewModel.appStatusUpdates.getValue().intValue());
            chatButton.setNotificationBadge(viewModel.appStatusUpdates.getValue());
        }
        changeToggledIcon(true);
        changeToggledIcon(false);

    }

    /**
     * Reads the current configuration rather than taking an argument, so callers get the bar that
     * matches the screen at call time.
     */
    public final View getActiveButtonsView() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return (isLandscape) ? landscapeButtons : portraitButtons;
    }

    /**
     * Anchors the more menu and the video container's bottom to the top of the bar for the given
     * orientation.
     */
    public final void updateButtonConstraints(int orientation) {
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.video_call_activity_container);
        constraintSet.clone(constraintLayout);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            constraintSet.connect(R.id.more_buttons_container, ConstraintSet.BOTTOM, landscapeButtons.getId(), ConstraintSet.TOP);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.BOTTOM, landscapeButtons.getId(), ConstraintSet.TOP);
        } else {
            constraintSet.connect(R.id.more_buttons_container, ConstraintSet.BOTTOM, portraitButtons.getId(), ConstraintSet.TOP);
            constraintSet.connect(R.id.video_call_fragment_container, ConstraintSet.BOTTOM, portraitButtons.getId(), ConstraintSet.TOP);
        }
        constraintSet.applyTo(constraintLayout);
    }


    /**
     * An unchanged state returns before anything is posted, and while cameraOn is null the change
     * always goes through. runOnUiThread runs the toggle immediately on the UI thread and posts it
     * from any other thread.
     */
    public final void setCameraState(boolean cameraOn, boolean showToast) {
        if (this.cameraOn != null && this.cameraOn == cameraOn) {
            return;
        }

        runOnUiThread(() -> toggleCamera(cameraOn, showToast));
    }

    /**
     * Same rule as setCameraState, applied to the microphone.
     */
    public final void setMicrophoneState(boolean microphoneOn, boolean showToast) {
        if (this.microphoneOn != null && this.microphoneOn == microphoneOn) {
            return;
        }

        runOnUiThread(() -> toggleMicrophone(microphoneOn, showToast));
    }

    public final void startCallTimer(Date startDate) {
        // Starts only when the timer container is visible. A STARTED state observed in
        // picture-in-picture, where the container is INVISIBLE, therefore starts no timer.
        View timerContainer = findViewById(R.id.meeting_time_container);
        if (timerContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        // A single-thread executor ticks every second, starting with no delay. Each tick posts the
        // text update to the UI thread, and the tick that shuts it down still updates once.
        ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
        timer.scheduleWithFixedDelay(() -> {
            // The executor shuts itself down once the meeting is no longer STARTED or the screen is
            // gone.
            if (meetingState != MeetingState.STARTED || isDestroyed()) {
                timer.shutdown();
            }
            runOnUiThread(() -> {
                // Elapsed time is cut into whole minutes and seconds. For example, 125,400 ms is
                // 125 s and shows 02:05. Minutes are not capped, so 3,725 s shows 62:05.
                long diff = new Date().getTime() - startDate.getTime();
                long time = TimeUnit.MILLISECONDS.toSeconds(diff);
                long minutes = time / 60;
                long seconds = time % 60;
                meetingTimeText.setText(String.format("%02d:%02d", minutes, seconds));
            });
        }, 0, 1, TimeUnit.SECONDS);
    }
    // endregion
}
