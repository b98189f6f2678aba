/*
 * Runs one participant's side of a video call: it reads the signed-in user and company
 * configuration, connects to the signalling server, joins the room, prepares local audio and video
 * on shared singleton managers, and reports each outcome to the UI through its MutableLiveData
 * fields. Blocking network calls run on backgroundExecutor, and CompletableFuture callbacks chain
 * the steps, so goOnline leads to joinRoom and then to onJoinRoomComplete. connectToSignalServer
 * fills tenantId, userId and appointmentId, which the later steps read. The listeners it registers
 * receive this view model, so their callbacks reach these methods, and onMeetingEnd undoes the
 * setup and saves the meeting result.
 */
package app.jalromex.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;

public final class CallViewModel extends BaseViewModel {

    private static final String TAG = "VideoCallViewModel";
    public final MutableLiveData<ApiResponse> signalServerConfigResult = new MutableLiveData<>();
    public final MutableLiveData<ApiResponse> meetingResultLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> localCallStatus = new MutableLiveData<>();
    public final MutableLiveData<CallReconnectState> mediaState = new MutableLiveData<>();
    public final MutableLiveData<SignallingUser> queueStatus = new MutableLiveData<>();
    public final MutableLiveData<Boolean> queueInfoLiveData = new MutableLiveData<>();

    /**
     * The state is kept twice. postValue reaches observers only later, on the main thread, so
     * onMeetingEnd also sets the plain meetingState field, which saveMeetingResultIfNeeded reads
     * right away.
     */
    public final MutableLiveData<MeetingState> meetingStateLiveData = new MutableLiveData<>(MeetingState.INITIAL);
    public MeetingState meetingState = MeetingState.INITIAL;
    /**
     * Holds a string resource id and a show flag; onJoinRoomComplete posts
     * R.string.jalromex_will_connect_call with true.
     */
    public final MutableLiveData<Pair<Integer, Boolean>> waitingMessageLiveData = new MutableLiveData<>();


    public final MutableLiveData<String> joinRoomLiveData = new MutableLiveData<>();
    public final MutableLiveData<Pair<RtcSession, org.webrtc.VideoTrack>> connectionStateLiveData = new MutableLiveData<>();

    public final MutableLiveData<Pair<Long, Boolean>> meetingStartedLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> cameraEventLiveData = new MutableLiveData<>();
    public final MutableLiveData<RemoteActionRequest> cameraSwitchStatus = new MutableLiveData<>();
    public final MutableLiveData<Boolean> showPoweredByLabel = new MutableLiveData<>();

    public final MutableLiveData<SignallingUser> signalUrlLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> turnConfigLiveData = new MutableLiveData<>();

    public final MutableLiveData<java.util.UUID> recordingStatusLiveData = new MutableLiveData<>();
    /**
     * Stays 0 until onJoinRoomComplete reads the id of the posted device info, and goes back to 0
     * if that response can't be parsed. createMeetingResult copies it into the meeting result.
     */
    public Long deviceInfoId = 0L;
    /**
     * Replaced by createMeetingResult, then again by the server's copy once
     * saveMeetingResultWhenMeetingStarted succeeds. saveMeetingResult stamps and sends whatever
     * object is here.
     */
    public ParticipantSession meetingResult = new ParticipantSession();
    public final MutableLiveData<Boolean> meetingEnded = new MutableLiveData<>();
    public final MutableLiveData<Integer> appStatusUpdates = new MutableLiveData<>();
    public final CallRole participantRole = CallRole.PARTICIPANT;

    /**
     * These are null until connectToSignalServer fills them.
     */
    public Long tenantId;
    public Long userId;
    public Long appointmentId;
    public final MutableLiveData<Boolean> connectionState = new MutableLiveData<>();
    /**
     * Built with no Looper argument, so it posts to the thread that constructed the view model;
     * meetingStartedTask runs there.
     */
    public final Handler handler = new Handler();
    /**
     * Posted after the meeting start is saved, and removed in onMeetingEnd.
     */
    public final PeriodicRefreshTask meetingStartedTask = new PeriodicRefreshTask(this);
    public boolean recordAgentMediaWhenMuted;
    public boolean cameraEnabled = false;
    public boolean microphoneEnabled;
    public boolean waitingForRoom = false;
    /**
     * Copied from SessionConfig once, in the constructor; later changes to SessionConfig.useModule
     * aren't seen through this field.
     */
    public final int useModule;
    /**
     * Kept so onCleared can tell whether the call manager still points at this view model's
     * listener.
     */
    private final VideoCallListener callListener;

    public CallViewModel(Application application) {
        super(application);
        VideoCallListener listener = new VideoCallListener(this);
        callListener = listener;
        final RTCCallManager callManager = RTCCallManager.getInstance();
        // RTCCallManager is a singleton, so the most recently built view model receives its
        // callbacks.
        callManager.callListener = listener;
        useModule = SessionConfig.useModule;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        final RTCCallManager callManager = RTCCallManager.getInstance();
        // Checked by identity: if a newer view model has already registered its own listener, that
        // one is left in place. Otherwise an empty anonymous VideoRoomListener replaces ours, so
        // the manager keeps a non-null listener that no longer reaches this cleared view model.
        if (callManager.callListener == callListener) {
            callManager.callListener = new VideoRoomListener() { };
        }
    }

    /**
     * Static because it works only on the RtcCameraManager singleton. A screencast reports an
     * error. A stopped capturer is started, and the switch still goes on in the same call. A
     * pending switch drops the request. Otherwise a camera capturer with at least two devices
     * flips cameraType and asks WebRTC to switch, and CameraSwitchListener receives the outcome.
     */
    public static void switchCamera() {
        LogService.debug(TAG, "switchCamera");
        final RtcCameraManager cameraManager = RtcCameraManager.getInstance();
        LogService.debug("RTCCameraManager2", "switchCamera current cameraFacing: ".concat(CameraTypeNames.typeName(cameraManager.cameraType)));
        if (cameraManager.screencast) {
            LogService.warning("RTCCameraManager2", "switchCamera dummy capturer is running, cannot switch camera");
            cameraManager.listener.onCameraSwitchError("Using dummy capturer, cannot switch camera");
        } else {
            if (!cameraManager.cameraCapturerRunning) {
                LogService.warning("RTCCameraManager2", "switchCamera capturer not running, will try to start capture");
                cameraManager.startCapture();
            }
            // Ignores a request while another is running. The flag is set only when a switch is
            // requested, before the camera facing is changed.
            if (cameraManager.dummyCaptureNeedsSwitching) {
                LogService.debug("RTCCameraManager2", "switchCamera already in progress, will not switch camera");
            } else {
                VideoCapturer videoCapturer = cameraManager.videoCapturer;
                // A capturer that isn't a CameraVideoCapturer ends the request here, and no error
                // is reported.
                if (videoCapturer instanceof CameraVideoCapturer) {
                    CameraVideoCapturer capturer = (CameraVideoCapturer) videoCapturer;
                    String[] deviceNames = cameraManager.cameraEnumerator.getDeviceNames();
                    LogService.debug("RTCCameraManager2",
                            "switchCamera cameraEnumerator.getDeviceNames(): " + Arrays.toString(deviceNames));
                    int length = deviceNames.length;
                    LogService.debug("RTCCameraManager2", "switchCamera Camera Device Count: " + length);
                    // Zero or one device leaves nothing to toggle to. The error goes to the
                    // listener if one is set, and the pending flag stays clear.
                    if (length < 2) {
                        LogService.error("RTCCameraManager2", "Nothing to switch to");
                        RtcCameraListener eventsHandler = cameraManager.listener;
                        if (eventsHandler != null) {
                            eventsHandler.onCameraSwitchError("Nothing to switch to");
                        }
                    } else {
                        // Set before the switch starts, so a second call that arrives while WebRTC
                        // is working is dropped by the check above. Nothing in this method clears
                        // it.
                        cameraManager.dummyCaptureNeedsSwitching = true;
                        // Toggle between the two camera facings
                        cameraManager.cameraType = AudioDeviceMapper.matches(1, cameraManager.cameraType) ? 2 : 1;
                        // The new type is resolved to a device name here. When
                        // AudioDeviceMapper.matches(1, cameraType) holds, the type becomes 2;
                        // otherwise it becomes 1.
                        capturer.switchCamera(new CameraSwitchListener(cameraManager), cameraManager.findCameraDeviceName(cameraManager.cameraType));
                    }
                }
            }
        }
    }

    /**
     * Blocking: fetches the queue by its code, parses it and asks the socket to join it, which is
     * why joinQueueByCode runs it on backgroundExecutor. A failed fetch, or a body that yields no
     * Queue, posts the localized queue-not-found text. The join's outcome arrives later in
     * onJoinClientQueueComplete.
     */
    public final void joinQueue(String queueCode) {
        ApiResponse response = QueueInfoFetcher.fetchQueueInfo(getApplication().getApplicationContext(), queueCode);
        if (!response.successful) {
            ErrorLogUtil.logError("getQueueInfo error: ", response, TAG);
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_queue_not_found));
            return;
        }
        try {
            // Malformed JSON is caught below and posts the exception's message instead of the
            // localized text.
            JSONObject json = new JSONObject(response.responseBody);
            final Queue queue = Queue.fromJson(json);
            if (queue == null) {
                LogService.error(TAG, "joinClientQueue error: queue is null");
                errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_queue_not_found));

                return;
            }
            SessionManager sessionManager = SessionManager.getInstance();
            Long queueId = queue.queueId;

            // The token is read with SessionConfig.useModule at call time, not with the useModule
            // field.
            String authToken = TokenStorage.getAuthToken(sessionManager.context, SessionConfig.useModule);
            CompletableFuture<Integer> integerCompletableFuture = SocketMessenger.getInstance().joinClientQueue(queueId, sessionManager.currentUser, authToken);
            // whenComplete runs the handler on the thread that completes the future, or at once on
            // this thread if the future is already done.
            integerCompletableFuture.whenComplete((result, error) -> onJoinClientQueueComplete(queue, result, error));
        } catch (JSONException e) {
            LogService.error(TAG, "joinClientQueue error: ", e);
            errorLiveData.postValue(e.getMessage());
        }
    }

    /**
     * Each step checks RtcAudioManager first. An existing audio source is reused, and a track with
     * the fixed id is created from the current source only when no track is held, so repeated
     * calls don't create duplicates.
     */
    public final void initializeLocalAudioTrack() {
        LogService.debug(TAG, "initializeLocalAudioTrack");
        PeerConnectionFactoryHolder instance2 = PeerConnectionFactoryHolder.getInstance();
        PeerConnectionFactory peerConnectionFactory = instance2.getFactory();
        RtcAudioManager instance = RtcAudioManager.getInstance(getApplication().getApplicationContext());
        MediaConstraints mediaConstraints = new MediaConstraints();
        LogService.debug("RTCAudioManager", "initializeAudioSource");
        if (instance.audioSource != null) {
            LogService.warning("RTCAudioManager", "audioSource is already initialized");
        } else {
            instance.audioSource = peerConnectionFactory.createAudioSource(mediaConstraints);
        }
        AudioSource audioSource = instance.audioSource;
        RtcAudioManager instance3 = RtcAudioManager.getInstance(getApplication().getApplicationContext());
        LogService.debug("RTCAudioManager", "initializeAudioTrack");
        if (instance3.audioTrack != null) {
            LogService.warning("RTCAudioManager", "audioTrack is already initialized");
        } else {
            instance3.audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
        }
    }


    /**
     * Blocking: reads the capture size from company configuration for tenantId, so
     * connectToSignalServer must have set tenantId first. A failed fetch keeps 1280x720; on
     * success optIntegerConfiguration is given those same values as defaults for keys 17 and 18.
     */
    public final void initializeLocalVideoTrack() {
        LogService.debug(TAG, "initializeLocalVideoTrack");
        final ApiResponse response = CompanyConfigApi.fetchConfigurations(getApplication().getApplicationContext(), 7, tenantId);
        int videoWidth = 1280;
        int videoHeight = 720;

        if (response.successful) {
            // 17 and 18 are the MOBILE_VIDEO_WIDTH and MOBILE_VIDEO_HEIGHT keys
            videoWidth = ConfigurationUtil.optIntegerConfiguration(response, 17, 1280);
            videoHeight = ConfigurationUtil.optIntegerConfiguration(response, 18, 720);

        }
        final Application application = (Application) getApplication().getApplicationContext();
        final RtcCameraManager cameraManager = RtcCameraManager.getInstance();
        // Capture starts with blank frames unless the camera is enabled.
        cameraManager.initialize(application, new CameraEventListener(this), !cameraEnabled, videoWidth, videoHeight);
    }

    /**
     * Checks the code on the calling thread, so a missing SessionConfig.queueCode posts the error
     * at once; only the blocking joinQueue moves to backgroundExecutor.
     */
    public final void joinQueueByCode() {
        final String queueCode = SessionConfig.queueCode;
        if (queueCode == null) {
            LogService.error(TAG, "queueCode is null");
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_queue_not_found));
            return;
        }
        backgroundExecutor.execute(() -> {
            joinQueue(queueCode);
        });

    }

    /**
     * Reads the room from SessionManager.currentUser, which must be non-null here. The completion
     * goes to onJoinRoomComplete on the completing thread, and that method makes blocking calls
     * there.
     */
    public final void joinRoom() {
        LogService.debug(TAG, "joinRoom");
        SessionManager sessionManager = SessionManager.getInstance();
        LogService.debug("SignallingManager", "joinRoom");
        CompletableFuture<Void> voidCompletableFuture = SocketMessenger.getInstance().joinRoom(sessionManager.currentUser.room);
        voidCompletableFuture.whenComplete(this::onJoinRoomComplete);
    }


    /**
     * Blocking, so it is run through connectAsync. It copies the participant, company and
     * appointment ids from CurrentUserHolder before any fetch, so they stay set even when a later
     * step fails. It then fetches the signal server URL and connects. An existing
     * SessionManager.currentUser is reused; otherwise a user is built from those ids, with the
     * appointment id as its room.
     */
    public final void connectToSignalServer() {
        LogService.debug(TAG, "connectToSignalServer");
        final Context applicationContext = getApplication().getApplicationContext();
        try {
            final User user = CurrentUserHolder.currentUser;
            if (user == null) {
                LogService.error(TAG, "Current User returned null");
                errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext())
                        .getString(R.string.jalromex_unknown_error));
                return;
            }
            LogService.info(TAG, "connectToSignalServer: " + user);
            final String fullName = user.fullName;
            userId = user.participantId;
            tenantId = user.companyId;
            appointmentId = user.appointmentId;
            final ApiResponse signalServerConfigResult = CompanyConfigApi.fetchConfigurations(applicationContext, 1, tenantId);
            // Posted whether or not the fetch succeeded, so observers see failures too. A failed
            // fetch below is only logged and posts nothing to errorLiveData.
            this.signalServerConfigResult.postValue(signalServerConfigResult);
            boolean signalConfigResultSuccessful = signalServerConfigResult.successful;
            if (!signalConfigResultSuccessful) {
                LogService.error(TAG, "connectToSignalServer failed to get signal server url response: " + signalServerConfigResult);
                return;
            }
            String signalServerUrl = ConfigurationUtil.getStringConfiguration(signalServerConfigResult);
            if (signalServerUrl == null) {
                // The missing key's name is formatted into the localized message.
                errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext())
                        .getString(R.string.jalromex_missing_configuration, "SIGNAL_SERVER_URL"));
                return;
            }
            SignallingUser signallingUser = SessionManager.getInstance().currentUser;
            if (signallingUser == null) {
                SignallingUserParser signallingUserParser = new SignallingUserParser();
                signallingUserParser.companyId = this.tenantId;
                signallingUserParser.fullName = fullName;
                signallingUserParser.participantId = this.userId;
                signallingUserParser.room = this.appointmentId;
                signallingUser = new SignallingUser(signallingUserParser);
            }
            // Registered before connect, so events raised while connecting reach this view model.
            SessionManager.getInstance().connectionListener = new VideoCallConnectionListener(this);
            SessionManager sessionManager = SessionManager.getInstance();
            final Application application = (Application) getApplication().getApplicationContext();
            sessionManager.connect(application, signallingUser, signalServerUrl, this.appointmentId);
        } catch (Exception e) {
            LogService.error(TAG, "connectToSignalServer error: ", e);
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext())
                    .getString(R.string.jalromex_unknown_error));

        }
    }

    /**
     * Blocking, so it runs on backgroundExecutor through saveMeetingResultIfNeeded. It stamps the
     * completion time from SessionManager's clock, then sends the result; a failure is only
     * logged.
     */
    public final void saveMeetingResult() {
        meetingResult.meetingCompletedDate = SessionManager.getInstance().getCurrentDate().getTime();
        ApiResponse response = MeetingResultSender.sendMeetingResult(getApplication().getApplicationContext(), meetingResult);
        if (!response.successful) {
            ErrorLogUtil.logError("saveMeetingResult error: ", response, TAG);
        }
    }

    /**
     * Blocking: sends the meeting start and posts the raw response. On success it replaces
     * meetingResult with the parsed server copy, then posts meetingStartedTask to handler. If
     * parsing fails, the local meetingResult stays and the task is still posted; a failed send
     * returns before either step.
     */
    public final void saveMeetingResultWhenMeetingStarted() {
        ApiResponse response = MeetingResultSender.sendMeetingResult(getApplication().getApplicationContext(), meetingResult);
        meetingResultLiveData.postValue(response);
        if (!response.successful) {
            ErrorLogUtil.logError("saveMeetingResultWhenMeetingStarted error: ", response, TAG);
            return;
        }

        try {
            meetingResult = ParticipantSession.fromJson(response.responseBody);
        } catch (JSONException e) {
            LogService.error(TAG, "saveMeetingResultWhenMeetingStarted error: ", e);
        }
        if (!response.successful) {
            ErrorLogUtil.logError("createMeetingResult error: ", response, TAG);
        } else {
            // Handler.post may be called from this background thread; the task itself runs on the
            // handler's thread.
            handler.post(meetingStartedTask);
        }
    }

    public final void fetchPoweredByFlag() {
        final Context context = getApplication().getApplicationContext();
        // Blocking. Whatever getBooleanConfiguration returns is posted, because a failed fetch is
        // not checked here.
        // The company of the current user: tenantId may not be set yet, as connectAsync runs
        // alongside.
        final User user = CurrentUserHolder.currentUser;
        // A null current user sends a null company id.
        ApiResponse response = CompanyConfigApi.fetchConfigurations(context, 10, user != null ? user.companyId : null);
        // 19 is the SHOW_POWERED_BY_JALROMEX key
        final Boolean booleanConfiguration = ConfigurationUtil.getBooleanConfiguration(response, 19);
        showPoweredByLabel.postValue(booleanConfiguration);

    }

    /**
     * Chains going online to joining the room. A failure of the online future ends the meeting
     * with ERROR; success calls joinRoom on the completing thread.
     */
    public final void goOnline() {
        LogService.debug(TAG, "online");
        SessionManager sessionManager = SessionManager.getInstance();
        CompletableFuture<Void> voidCompletableFuture = sessionManager.online();
        voidCompletableFuture.whenComplete((aVoid, throwable) -> {
            if (throwable != null) {
                LogService.error(TAG, "online error: ", throwable);
                onMeetingEnd(MeetingState.ERROR);
                return;
            }
            joinRoom();
        });
    }

    /**
     * Nothing is saved when no appointment was set, when there is no result, or when the meeting
     * was canceled. meetingState can be checked here because onMeetingEnd sets it just before
     * calling this method. The send itself runs on backgroundExecutor.
     */
    public final void saveMeetingResultIfNeeded() {
        LogService.debug(TAG, "saveMeetingResult");
        if (appointmentId == null) {
            return;
        }
        if (meetingResult == null) {
            return;
        }
        if (meetingState == MeetingState.CANCELED) {
            return;
        }
        backgroundExecutor.execute(this::saveMeetingResult);
    }

    /**
     * Starts a new result with a null id, the appointment, device info and user ids, the fixed
     * PARTICIPANT role and the current time as the start. It then sends the result on
     * backgroundExecutor. deviceInfoId is 0 here unless onJoinRoomComplete has already read it.
     */
    public final void createMeetingResult() {
        LogService.debug(TAG, "saveMeetingResultWhenMeetingStarted");
        Long id = null;
        Long participantId = userId;
        CallRole participantRole = this.participantRole;
        Long meetingStartedDate = SessionManager.getInstance().getCurrentDate().getTime();
        meetingResult = new ParticipantSession(id, appointmentId, deviceInfoId, participantId, participantRole, meetingStartedDate);
        backgroundExecutor.execute(this::saveMeetingResultWhenMeetingStarted);
    }

    public final void initializeLoggingCallbacks() {
        final ChatManager chatManager = ChatManager.getInstance();
        // ChatManager's status integers are forwarded to appStatusUpdates with postValue, so they
        // may arrive from any thread.
        chatManager.chatState = appStatusUpdates::postValue;
        final SessionManager sessionManager = SessionManager.getInstance();
        final Context applicationContext = getApplication().getApplicationContext();
        sessionManager.messageHandler = new ChatMessageHandler(applicationContext);
    }

    /**
     * Runs the blocking fetchPoweredByFlag on backgroundExecutor; the result arrives in
     * showPoweredByLabel.
     */
    public final void checkShouldShowPoweredByLabel() {
        LogService.debug(TAG, "shouldShowPoweredByBrightdesk");
        backgroundExecutor.execute(this::fetchPoweredByFlag);
    }


    /**
     * Stops audio and capture, then releases the camera manager's video source and surface texture
     * helper, and disposes the shared PeerConnectionFactory last, after the objects created from
     * it. Each released field is set to null, so a second call skips what is already gone.
     */
    public final void disposeWebRtcResources() {
        LogService.debug(TAG, "disposeWebRTCRelatedResources");
        RtcAudioManager.getInstance(getApplication().getApplicationContext()).stop();
        final RtcCameraManager cameraManager = RtcCameraManager.getInstance();
        LogService.debug("RTCCameraManager2", "dispose state: ".concat(ManagerState.stateName(cameraManager.state)));
        cameraManager.stopCapture();
        try {
            cameraManager.state = 2;
            if (cameraManager.videoSource != null) {
                LogService.debug("RTCCameraManager2", "dispose videoSource");
                cameraManager.videoSource.dispose();
                cameraManager.videoSource = null;
            }
            if (cameraManager.surfaceTextureHelper != null) {
                LogService.debug("RTCCameraManager2", "dispose surfaceTextureHelper");
                cameraManager.surfaceTextureHelper.dispose();
                cameraManager.surfaceTextureHelper = null;
            }
            cameraManager.cameraEnumerator = null;
            cameraManager.cameraType = 1;
        } catch (Exception e) {
            LogService.error("RTCCameraManager2", "dispose error: ", e);
        }
        PeerConnectionFactoryHolder instance = PeerConnectionFactoryHolder.getInstance();
        PeerConnectionFactory factory = instance.factory;
        if (factory != null) {
            factory.dispose();
            instance.factory = null;
        }

    }


    /**
     * Entry point for connecting; the blocking work moves off the calling thread.
     */
    public final void connectAsync() {
        backgroundExecutor.execute(this::connectToSignalServer);
    }


    /**
     * Runs on the thread that completed the join future and makes blocking calls in sequence. A
     * failed join ends the meeting with ERROR. Otherwise it shows the waiting message, registers
     * device info, reads recordAgentMediaWhenMuted, initializes the factory, creates any missing
     * local tracks, starts capture and activates the user in the room.
     */
    public final void onJoinRoomComplete(Void ignoredVoid, Throwable throwable) {
        if (throwable != null) {
            LogService.error(TAG, "joinRoom error: ", throwable);
            onMeetingEnd(MeetingState.ERROR);
            return;
        }
        LogService.debug(TAG, "showWaitingMessageView: true");
        waitingMessageLiveData.postValue(new Pair<>(R.string.jalromex_will_connect_call, true));
        LogService.debug(TAG, "createAppointmentDeviceInfo");
        ApiResponse response = DeviceInfoRequester.postDeviceInfo(getApplication().getApplicationContext(), appointmentId);
        if (!response.successful) {
            ErrorLogUtil.logError("createAppointmentDeviceInfo error: ", response, TAG);
        } else {
            try {
                JSONObject json = new JSONObject(response.responseBody);
                // optLong gives 0 when "id" is absent, which matches the field's default.
                deviceInfoId = json.optLong("id");
            } catch (JSONException e) {
                deviceInfoId = 0L;
                LogService.error(TAG, "createAppointmentDeviceInfo error: ", e);
            }
        }
        LogService.debug(TAG, "initializeConfigurations");
        final ApiResponse response2 = CompanyConfigApi.fetchConfigurations(getApplication().getApplicationContext(), 3, tenantId);
        // On failure, recordAgentMediaWhenMuted keeps its previous value, which is false unless it
        // was set earlier.
        if (!response2.successful) {
            ErrorLogUtil.logError("initializeConfigurations error: ", response2, TAG);
        } else {
            // 16 is the RECORD_AGENT_MEDIA_WHEN_MUTED key
            recordAgentMediaWhenMuted = ConfigurationUtil.getBooleanConfiguration(response2, 16);
        }
        LogService.debug(TAG, "initializePeerConnectionFactory");
        PeerConnectionFactoryHolder peerConnectionFactoryHolder = PeerConnectionFactoryHolder.getInstance();
        peerConnectionFactoryHolder.initialize(getApplication().getApplicationContext());
        peerConnectionFactoryHolder.getFactory();
        LogService.debug(TAG, "initializeLocalTracks");
        // Each track is built only when it is missing, and each failure is caught separately, so
        // an audio failure doesn't stop video setup, capture or activation.
        if (RtcAudioManager.getInstance(getApplication().getApplicationContext()).audioTrack == null) {
            try {
                initializeLocalAudioTrack();
            } catch (Exception ce) {
                LogService.error(TAG, "initializeLocalAudioTrack catch: ", ce);
            }
        }
        if (LocalVideoManager.getInstance().track == null) {
            try {
                initializeLocalVideoTrack();
            } catch (Exception ce) {
                LogService.error(TAG, "initializeLocalVideoTrack catch: ", ce);
            }
        }
        // Capture starts even if video setup failed above.
        RtcCameraManager.getInstance().startCapture();
        LogService.debug(TAG, "joinMeeting");
        SessionManager sessionManager = SessionManager.getInstance();
        SocketMessenger.getInstance().activateUser(sessionManager.currentUser.room);
    }

    /**
     * Ends the call in a fixed order. It first publishes finishedState and stores it in
     * meetingState, so saveMeetingResultIfNeeded sees it. It then disconnects the session,
     * releases WebRTC objects, queues the result save (skipped for CANCELED), stops the periodic
     * task, and finally posts meetingEnded true.
     */
    public final void onMeetingEnd(MeetingState finishedState) {
        LogService.debug(TAG, "onMeetingEnd: " + finishedState);
        meetingStateLiveData.postValue(finishedState);
        meetingState = finishedState;
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.disconnect();
        disposeWebRtcResources();
        saveMeetingResultIfNeeded();
        handler.removeCallbacks(meetingStartedTask);
        meetingEnded.postValue(true);
    }

    /**
     * Completion of joinClientQueue. An error posts the localized queue-not-found text. On
     * success, ASTEventManager's handler is notified with the queue id, but only when a handler is
     * set.
     */
    public final void onJoinClientQueueComplete(Queue queue, Integer result, Throwable error) {
        if (error != null) {
            LogService.error(TAG, "joinClientQueue error: ", error);
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_queue_not_found));
            return;
        }
        LogService.debug(TAG, "joinClientQueue success");
        final ASTEventManager eventManager = ASTEventManager.getInstance();
        final Long queueId = queue.queueId;
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_JOIN_QUEUE event");
            eventManager.eventHandler.onJoinQueue(queueId);
            eventManager.eventHandler.onJoinQueue(Integer.valueOf(queueId.intValue()));
        }
    }
}
