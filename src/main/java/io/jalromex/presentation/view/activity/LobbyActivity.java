/*
 * Runs a pre-call lobby where the user previews the local camera, toggles camera and microphone,
 * and then joins the video call. onCreate asks LobbyViewModel to load the lobby; a true
 * lobbyResult runs initialize on the UI thread and a false one goes straight to VideoCallActivity.
 * initialize binds the views and, on its first run, prepares the shared WebRTC factory, camera
 * capture into the surface renderer, and an audio track. Changes go through updateCamera and
 * updateMicrophone, which post toggleCamera and toggleMicrophone only when the state differs; the
 * toggles request permissions, restyle the buttons, switch the media and report events. Toggle
 * states survive recreation by being parked in the view model.
 */
package io.jalromex.presentation.view.activity;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ASTEventManager;
import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.AstDialog;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.CallEvent;
import app.jalromex.core.CameraDeniedListener;
import app.jalromex.core.EglUtils;
import app.jalromex.core.LobbyCallbackAdapter;
import app.jalromex.core.LobbyCameraCallbacks;
import app.jalromex.core.LobbyViewModel;
import app.jalromex.core.LoggingRendererEvents;
import app.jalromex.core.MicrophoneDeniedListener;
import app.jalromex.core.NativeActionType;
import app.jalromex.core.PeerConnectionFactoryHolder;
import app.jalromex.core.SdkPermissionHelper;
import app.jalromex.core.PermissionType;
import app.jalromex.core.ProxyVideoSink;
import app.jalromex.core.RtcAudioManager;
import app.jalromex.core.RtcCameraManager;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.UiFeedbackManager;
import app.jalromex.core.ViewPanel;

import io.jalromex.R;
import io.jalromex.presentation.view.custom.JalromexSurfaceViewRenderer;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.util.log.LogService;

import org.webrtc.AudioSource;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

public class LobbyActivity extends BaseActivity {
    public static final int NO_FLAGS;
    public ActivityResultLauncher activityResultLauncher;
    public AppCompatImageButton cameraButton;
    /**
     * Null until the first toggleCamera call sets it; updateCamera treats null as a change and
     * always posts a toggle.
     */
    public Boolean cameraOn;
    public AppCompatImageButton microphoneButton;
    /**
     * Same null-until-first-toggle rule for the microphone, checked by updateMicrophone.
     */
    public Boolean microphoneOn;
    public LobbyViewModel viewModel;
    /**
     * Passed to RtcCameraManager.initialize in startVideo and dropped from this field in
     * onDestroy.
     */
    public LobbyCameraCallbacks rtcListener = new LobbyCameraCallbacks(this);
    /**
     * Non-null once startVideo has run on this instance, which makes later initialize calls skip
     * the media setup.
     */
    public ProxyVideoSink localVideoSink;
    public ASTButton joinButton;
    public AppCompatImageView logoImage;
    public JalromexSurfaceViewRenderer videoView;

    static {
        NO_FLAGS = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogService.debug("LobbyActivity", "onCreate");
        super.onCreate(savedInstanceState);
        this.viewModel = new ViewModelProvider(this, this.backPressedCallback).get(LobbyViewModel.class);
        setContentView(R.layout.activity_lobby);
        observeViewModel();
        this.viewModel.loadLobby();
        // registerForActivityResult must be called before the activity is started, which is why it
        // sits in onCreate; the callback only logs.
        this.activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> LogService.debug("LobbyActivity", "onActivityResult"));
    }

    @Override
    public final void onResume() {
        // Capture restarts on each resume, matching the stopCapture that onStop issues when the
        // lobby is shown.
        RtcCameraManager.getInstance().startCapture();
        // An instance whose toggles are already set was not recreated, so its parked values are
        // dropped.
        if (this.cameraOn != null) {
            this.viewModel.skipLobbyFlag = null;
        }
        if (this.microphoneOn != null) {
            this.viewModel.showLobbyFlag = null;
        }
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LobbyViewModel lobbyViewModel = this.viewModel;
        // The current toggle states are parked in the view model, which survives recreation. After
        // recreation, the next toggleCamera or toggleMicrophone uses the parked value in place of
        // the requested one, shows no toast or event for it, and then clears it. Without
        // recreation, onResume clears them. skipLobbyFlag holds the camera
        // state and showLobbyFlag holds the microphone state.
        lobbyViewModel.skipLobbyFlag = this.cameraOn;
        lobbyViewModel.showLobbyFlag = this.microphoneOn;
    }

    @Override
    public final void onStop() {
        LogService.debug("LobbyActivity", "onStop");
        // Capture stops only when lobbyResult holds true. Null (no result yet) or false (lobby
        // skipped for the call screen) leaves it running, and the null check guards the unboxing.
        if (this.viewModel.lobbyResult.getValue() != null && (Boolean) this.viewModel.lobbyResult.getValue()) {
            RtcCameraManager.getInstance().stopCapture();
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        LogService.debug("LobbyActivity", "onDestroy");
        // The track is null-checked because the camera manager may not have created one.
        VideoTrack localVideoTrack = RtcCameraManager.getInstance().videoTrack;
        this.rtcListener = null;
        if (localVideoTrack != null) {
            // Detaches this activity's sink so the shared track stops feeding frames into its
            // renderer.
            localVideoTrack.removeSink(this.localVideoSink);
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // The catch below expects handlePermissionResult to throw with the first permission
            // string of the denied type as its message.
            SdkPermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
            // Code 6 is the camera request made in toggleCamera and 7 the microphone request in
            // requestMicrophonePermission; a grant turns the device on without a toast or event.
            if (requestCode == 6) {
                updateCamera(true, false);
            } else if (requestCode == 7) {
                updateMicrophone(true, false);
            }
        } catch (Exception e) {
            // The camera settings hint is shown only when the message matches the camera
            // permission, and the microphone hint for any other message. The state change below
            // happens only on an exact match, so an unrelated message shows the microphone hint
            // and changes nothing.
            UiFeedbackManager.showMessage(this, PermissionType.CAMERA.permissions[0].equals(e.getMessage()) ? R.string.jalromex_permission_camera_settings : R.string.jalromex_permission_microphone_settings, 0, 0);
            if (PermissionType.CAMERA.permissions[0].equals(e.getMessage())) {
                updateCamera(false, false);
            } else if (PermissionType.MICROPHONE.permissions[0].equals(e.getMessage())) {
                updateMicrophone(false, false);
            }
        }
    }

    public final void observeViewModel() {
        this.viewModel.lobbyResult.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean shouldShowLobby) {
                if (shouldShowLobby.booleanValue()) {
                    LobbyActivity.this.scheduleInitialize();
                } else {
                    LobbyActivity.this.skipToVideoCall();
                }
            }
        });
        this.viewModel.errorLiveData.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String error) {
                ActivityNavigator.showClosureMessage(LobbyActivity.this, CallEvent.ERROR, error);
            }
        });
    }

    public final void scheduleInitialize() {
        // runOnUiThread runs the task at once when already on the UI thread, where LiveData
        // observers are called, and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                LobbyActivity.this.initialize();
            }
        });
    }

    public final void initialize() {
        LogService.debug("LobbyActivity", "initialize");
        this.cameraButton = (AppCompatImageButton) findViewById(R.id.lobby_camera);
        this.microphoneButton = (AppCompatImageButton) findViewById(R.id.lobby_microphone);
        this.joinButton = (ASTButton) findViewById(R.id.lobby_join_meeting);
        this.videoView = (JalromexSurfaceViewRenderer) findViewById(R.id.lobby_surface_view);
        this.logoImage = (AppCompatImageView) findViewById(R.id.lobby_logo_image);
        // Views are bound and click listeners set on every initialize call, before the early
        // return below.
        hideHiddenComponents(findViewById(R.id.lobby_activity_container), NativeActionType.LOBBY);
        bindClickListeners();
        updateLogo();
        // On a repeat initialize the existing video and audio setup is kept; only views, listeners
        // and logo are refreshed.
        if (this.localVideoSink != null) {
            return;
        }
        // The factory holder is prepared before startMicrophone, which takes its factory from it.
        PeerConnectionFactoryHolder.getInstance().initialize(getApplicationContext());
        PeerConnectionFactoryHolder.getInstance().getFactory();
        startVideo();
        startMicrophone();
    }

    public final void bindClickListeners() {
        this.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Inverts the current state with user feedback. This relies on startVideo's
                // initial updateCamera, which runs at once on the UI thread, having already set
                // cameraOn.
                LobbyActivity.this.updateCamera(!LobbyActivity.this.cameraOn.booleanValue(), true);
            }
        });
        this.microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LobbyActivity.this.updateMicrophone(!LobbyActivity.this.microphoneOn.booleanValue(), true);
            }
        });
        this.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LobbyActivity.this.onJoinClick(view);
            }
        });
    }

    private void updateLogo() {
        int logoPath = SessionConfig.externalLogoResourceId;
        LogService.debug("LobbyActivity", "updateLogo resource id: " + logoPath);
        // A resource id of 0 means no external logo was configured, so the bundled logo is used.
        if (logoPath != 0) {
            this.logoImage.setImageResource(logoPath);
        } else {
            this.logoImage.setImageResource(R.drawable.image_jalromex_logo);
        }
    }

    private void startMicrophone() {
        LogService.debug("LobbyActivity", "startMicrophone");
        // Without microphone permission no audio source or track is created, and the button is
        // shown off.
        if (SdkPermissionHelper.hasMicrophonePermission(this)) {
            RtcAudioManager sourceAudioManager = RtcAudioManager.getInstance(this);
            PeerConnectionFactory sourceFactory = PeerConnectionFactoryHolder.getInstance().getFactory();
            MediaConstraints audioConstraints = new MediaConstraints();
            LogService.debug("RTCAudioManager", "initializeAudioSource");
            // The source and the track live on the RtcAudioManager singleton and are each created
            // only when absent, so a later lobby reuses them and only logs a warning.
            if (sourceAudioManager.audioSource != null) {
                LogService.warning("RTCAudioManager", "audioSource is already initialized");
            } else {
                sourceAudioManager.audioSource = sourceFactory.createAudioSource(audioConstraints);
            }
            AudioSource audioSource = sourceAudioManager.audioSource;
            RtcAudioManager trackAudioManager = RtcAudioManager.getInstance(this);
            PeerConnectionFactory trackFactory = PeerConnectionFactoryHolder.getInstance().getFactory();
            LogService.debug("RTCAudioManager", "initializeAudioTrack");
            if (trackAudioManager.audioTrack != null) {
                LogService.warning("RTCAudioManager", "audioTrack is already initialized");
            } else {
                trackAudioManager.audioTrack = trackFactory.createAudioTrack("ARDAMSa0", audioSource);
            }
            // The initial state is applied without a toast or toggle event.
            updateMicrophone(true, false);
            return;
        }
        updateMicrophone(false, false);
    }

    private void startVideo() {
        LogService.debug("LobbyActivity", "startVideo");
        boolean shouldShowLobby = SessionConfig.cameraEnabled;
        boolean permissionGranted = SdkPermissionHelper.hasCameraPermission(this);
        // The third argument is true when the session disables the camera or camera permission is
        // missing; e.g. camera enabled with no permission passes true and the lobby starts with
        // the camera off.
        RtcCameraManager.getInstance().initialize(getApplication(), this.rtcListener, !shouldShowLobby || !permissionGranted, 1280, 720);
        RtcCameraManager.getInstance().startCapture();
        ProxyVideoSink proxyVideoSink = new ProxyVideoSink();
        this.localVideoSink = proxyVideoSink;
        synchronized (proxyVideoSink) {
            proxyVideoSink.delegate = this.videoView;
        }
        // Attached to the camera manager's track; onDestroy removes this same sink.
        RtcCameraManager.getInstance().videoTrack.addSink(this.localVideoSink);
        EglBase.Context eglBaseContext = EglUtils.getSharedEglContext();
        LoggingRendererEvents rendererEvents = new LoggingRendererEvents();
        // Mirroring is on only when the camera manager's cameraType equals 1, and it is set before
        // the renderer is initialized.
        this.videoView.setMirror(RtcCameraManager.getInstance().cameraType == 1);
        this.videoView.init(eglBaseContext, rendererEvents);
        this.videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // The camera starts on only if both the session setting and the permission allow it, again
        // without feedback.
        updateCamera(shouldShowLobby && permissionGranted, false);
    }

    public final void skipToVideoCall() {
        // Posted through runOnUiThread so both the lobbyResult observer and the join button can
        // call it.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                LogService.debug("LobbyActivity", "skipToVideoCall");
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
                ActivityNavigator.launchActivity(LobbyActivity.this, VideoCallActivity.class, null, 335544320);
            }
        });
    }

    public final void onJoinClick(View view) {
        // Joining requires only microphone permission; without it a warning dialog is shown and
        // nothing is launched. Camera permission is not checked here.
        if (!SdkPermissionHelper.hasMicrophonePermission(this)) {
            LogService.error("LobbyActivity", "Microphone permission is required to join the meeting");
            LobbyCallbackAdapter lobbyCallbackAdapter = new LobbyCallbackAdapter(this);
            ViewPanel viewPanel = new ViewPanel(this);
            viewPanel.titleResId = R.string.jalromex_warning;
            viewPanel.descriptionResId = R.string.jalromex_permission_microphone_required;
            viewPanel.positiveButtonResId = R.string.jalromex_ok;
            viewPanel.negativeButtonResId = R.string.jalromex_cancel;
            viewPanel.listener = lobbyCallbackAdapter;
            new AstDialog(this, viewPanel).show();
            return;
        }
        skipToVideoCall();
    }

    public final void requestMicrophonePermission() {
        LogService.debug("LobbyActivity", "requestMicrophonePermission");
        try {
            // The flag is static, so it lasts for the process. The first call requests permission
            // with code 7 and sets it, and every later call goes straight to the dialog pointing
            // to settings.
            if (SdkPermissionHelper.microphonePermissionRequested) {
                throw new Exception(PermissionType.MICROPHONE.permissions[0]);
            }
            ActivityCompat.requestPermissions(this, PermissionType.MICROPHONE.permissions, 7);
            SdkPermissionHelper.microphonePermissionRequested = true;
        } catch (Exception e) {
            LogService.error("LobbyActivity", "microphone permission was denied before", e);
            MicrophoneDeniedListener microphoneDeniedListener = new MicrophoneDeniedListener(this);
            ViewPanel viewPanel = new ViewPanel(this);
            viewPanel.titleResId = R.string.jalromex_microphone_access_denied;
            viewPanel.descriptionResId = R.string.jalromex_permission_microphone_settings;
            viewPanel.positiveButtonResId = R.string.jalromex_settings;
            viewPanel.negativeButtonResId = R.string.jalromex_cancel;
            viewPanel.listener = microphoneDeniedListener;
            new AstDialog(this, viewPanel).show();
        }
    }

    public final void toggleMicrophone(boolean microphoneOn, boolean showUserFeedback) {
        LogService.debug("LobbyActivity", "toggleMicrophone microphoneOn: " + microphoneOn);
        // Turning the microphone on without permission only starts the request and returns,
        // leaving state and button unchanged; the result comes back through
        // onRequestPermissionsResult. Turning it off never needs permission.
        if (microphoneOn && !SdkPermissionHelper.hasMicrophonePermission(this)) {
            requestMicrophonePermission();
            return;
        }
        // A parked value from before recreation wins over the request; e.g. parked false with a
        // requested true leaves the microphone off.
        this.microphoneOn = this.viewModel.showLobbyFlag != null ? this.viewModel.showLobbyFlag : Boolean.valueOf(microphoneOn);
        if (this.microphoneOn.booleanValue()) {
            this.microphoneButton.setBackgroundResource(R.drawable.button_round_primary);
            this.microphoneButton.setForeground(AppCompatResources.getDrawable(this, R.drawable.ic_microphone_new));
            this.microphoneButton.setForegroundTintList(AppCompatResources.getColorStateList(this, R.color.white));
        } else {
            this.microphoneButton.setBackgroundResource(R.drawable.button_round_secondary);
            this.microphoneButton.setForeground(AppCompatResources.getDrawable(this, R.drawable.ic_no_microphone_new));
            this.microphoneButton.setForegroundTintList(AppCompatResources.getColorStateList(this, R.color.jalromex_blue));
        }
        // The track can be null, e.g. when permission was missing at startup, and then only the
        // button changes.
        if (RtcAudioManager.getInstance(this).audioTrack != null) {
            RtcAudioManager.getInstance(this).audioTrack.setEnabled(this.microphoneOn.booleanValue());
        }
        // A toast and the ON_MICROPHONE_TOGGLE event go out only for unparked changes that asked
        // for feedback; the event also needs a registered handler.
        if (this.viewModel.showLobbyFlag == null && showUserFeedback) {
            UiFeedbackManager.showMessage(this, this.microphoneOn.booleanValue() ? R.string.jalromex_microphone_on : R.string.jalromex_microphone_off, 0, 0);
            ASTEventManager eventManager = ASTEventManager.getInstance();
            boolean microphoneState = this.microphoneOn.booleanValue();
            if (eventManager.eventHandler != null) {
                LogService.debug("ASTEventManager", "sending ON_MICROPHONE_TOGGLE event");
                eventManager.eventHandler.onMicrophoneToggle(microphoneState);
            }
        }
        this.viewModel.showLobbyFlag = null;
    }

    public final void toggleCamera(boolean cameraOn, boolean showUserFeedback) {
        LogService.debug("LobbyActivity", "toggleCamera cameraOn: " + cameraOn);
        // Turning the camera on without permission first requests it with code 6. If it was
        // already requested in this process, the settings dialog is shown instead. Either way the
        // state stays unchanged.
        if (cameraOn && !SdkPermissionHelper.hasCameraPermission(this)) {
            LogService.debug("LobbyActivity", "requestCameraPermission");
            try {
                if (SdkPermissionHelper.cameraPermissionRequested) {
                    throw new Exception(PermissionType.CAMERA.permissions[0]);
                }
                ActivityCompat.requestPermissions(this, PermissionType.CAMERA.permissions, 6);
                SdkPermissionHelper.cameraPermissionRequested = true;
                return;
            } catch (Exception e) {
                LogService.error("LobbyActivity", "camera permission was denied before", e);
                CameraDeniedListener cameraDeniedListener = new CameraDeniedListener(this);
                ViewPanel viewPanel = new ViewPanel(this);
                viewPanel.titleResId = R.string.jalromex_camera_access_denied;
                viewPanel.descriptionResId = R.string.jalromex_permission_camera_settings;
                viewPanel.positiveButtonResId = R.string.jalromex_settings;
                viewPanel.negativeButtonResId = R.string.jalromex_cancel;
                viewPanel.listener = cameraDeniedListener;
                new AstDialog(this, viewPanel).show();
                return;
            }
        }
        // As for the microphone, a parked camera state from before recreation overrides the
        // requested one.
        this.cameraOn = this.viewModel.skipLobbyFlag != null ? this.viewModel.skipLobbyFlag : Boolean.valueOf(cameraOn);
        if (this.cameraOn.booleanValue()) {
            this.cameraButton.setBackgroundResource(R.drawable.button_round_primary);
            this.cameraButton.setForeground(AppCompatResources.getDrawable(this, R.drawable.ic_camera_new));
            this.cameraButton.setForegroundTintList(AppCompatResources.getColorStateList(this, R.color.white));
        } else {
            this.cameraButton.setBackgroundResource(R.drawable.button_round_secondary);
            this.cameraButton.setForeground(AppCompatResources.getDrawable(this, R.drawable.ic_no_camera_new));
            this.cameraButton.setForegroundTintList(AppCompatResources.getColorStateList(this, R.color.jalromex_blue));
        }
        // The capturer is rebuilt on every toggle. screencast is set, the old capturer is
        // disposed, and a new one is created and initialized with the existing surface helper and
        // source observer. Capture then restarts.
        RtcCameraManager cameraManager = RtcCameraManager.getInstance();
        Application application = getApplication();
        cameraManager.screencast = !this.cameraOn.booleanValue();
        cameraManager.disposeVideoCapturer();
        cameraManager.createVideoCapturer();
        LogService.debug("RTCCameraManager2", "initializeVideoCapturer");
        cameraManager.videoCapturer.initialize(cameraManager.surfaceTextureHelper, application, cameraManager.videoSource.getCapturerObserver());
        cameraManager.startCapture();
        // Feedback and ON_CAMERA_TOGGLE follow the same rule as for the microphone.
        if (this.viewModel.skipLobbyFlag == null && showUserFeedback) {
            UiFeedbackManager.showMessage(this, this.cameraOn.booleanValue() ? R.string.jalromex_camera_on : R.string.jalromex_camera_off, 0, 0);
            ASTEventManager eventManager = ASTEventManager.getInstance();
            boolean cameraState = this.cameraOn.booleanValue();
            if (eventManager.eventHandler != null) {
                LogService.debug("ASTEventManager", "sending ON_CAMERA_TOGGLE event");
                eventManager.eventHandler.onCameraToggle(cameraState);
            }
        }
        this.viewModel.skipLobbyFlag = null;
    }

    public final void updateMicrophone(final boolean microphoneOn, final boolean showUserFeedback) {
        // Posts a toggle only on a real change: with microphoneOn true, updateMicrophone(true, …)
        // does nothing, while a null microphoneOn always posts.
        if (this.microphoneOn == null || this.microphoneOn.booleanValue() != microphoneOn) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    LobbyActivity.this.toggleMicrophone(microphoneOn, showUserFeedback);
                }
            });
        }
    }

    public final void updateCamera(final boolean cameraOn, final boolean showUserFeedback) {
        // Same change check for the camera, so a repeated permission grant with the camera already
        // on does not rebuild the capturer.
        if (this.cameraOn == null || this.cameraOn.booleanValue() != cameraOn) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    LobbyActivity.this.toggleCamera(cameraOn, showUserFeedback);
                }
            });
        }
    }
}
