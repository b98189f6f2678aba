/*
 * Bridges the page's JavaScript to native calling features: WebRTC sessions with local camera and
 * microphone media, runtime permission checks, media capture and picking, dialogs, stored tokens
 * and logging. Cordova calls execute with an action name. Each action either answers at once or
 * hands its work to a helper, and most helpers are posted to the UI thread because they touch
 * fragments and views. Shared state lives in fields: the sessions map keyed by UUID, the single
 * videoSource and videoViewFragment, and callback contexts parked until onActivityResult,
 * onRequestPermissionResult or a dialog answers them. initializeSdk must run before the peer
 * connection factory is used, and onSessionDisconnect tears the shared media down once the last
 * session leaves, resetting sdkInitialized so the next call starts over.
 */
package ast.com.dooble.phonertc;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.webkit.WebViewCompat;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.RtcSession;
import app.jalromex.core.CallPrefs;
import app.jalromex.core.CallbackUtils;
import app.jalromex.core.CallConfig;
import app.jalromex.core.InfoViewFragment;
import app.jalromex.core.PermissionFragment;
import app.jalromex.core.AudioDeviceMapper;
import app.jalromex.core.RtcAudioManager;
import app.jalromex.core.PeerConnectionFactoryHolder;
import app.jalromex.core.MessageDraft;
import app.jalromex.core.PermissionType;
import app.jalromex.core.AlertDialogUtil;
import app.jalromex.core.PermissionInfoFragment;
import app.jalromex.core.SdkPermissionHelper;
import app.jalromex.core.EventLogger;
import app.jalromex.core.PhoneRtcVideoProcessor;
import app.jalromex.core.PhoneRtcLocationCallback;
import app.jalromex.core.CameraSwitchCallback;
import app.jalromex.core.BitrateStatsCallback;
import app.jalromex.core.ManagerState;
import app.jalromex.core.StatsCollectorCallback;
import app.jalromex.core.CloseJalromexReceiver;
import app.jalromex.core.CordovaPluginHolder;
import app.jalromex.core.AppointmentBinaryClient;
import app.jalromex.core.CallEvent;
import app.jalromex.core.PhoneRtcObserver;
import app.jalromex.core.ErrorResponse;
import app.jalromex.core.VideoContainerConfig;
import app.jalromex.core.PictureInPictureManager;
import app.jalromex.core.VideoFrameSink;
import app.jalromex.core.PictureInPictureActionListener;
import app.jalromex.core.RTCCameraManager;
import app.jalromex.core.InstanceHolder;
import app.jalromex.core.DeviceDetailUtil;
import app.jalromex.core.EglUtils;
import app.jalromex.core.VideoViewFragment;
import app.jalromex.core.ASTEventManager;
import app.jalromex.core.FrameCaptureManager;
import app.jalromex.core.InputDialogHelper;
import app.jalromex.core.LinkNotificationService;
import app.jalromex.core.JanusCordovaCommunicator;
import app.jalromex.core.ReceiverUtils;
import app.jalromex.core.LoadingFragment;
import app.jalromex.core.StringUtils;
import app.jalromex.core.ProxyVideoSink;
import app.jalromex.core.FileService;
import app.jalromex.core.ApiResponse;
import app.jalromex.core.CameraErrorCode;
import app.jalromex.core.JanusVideoRoomHandler;
import app.jalromex.core.LocalVideoManager;
import app.jalromex.core.RuntimeFlags;
import app.jalromex.core.ToastDuration;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.EndpointPreferences;
import app.jalromex.core.LocationHelper;
import app.jalromex.core.ToastUtil;
import app.jalromex.core.LogSocketClient;
import app.jalromex.core.TokenStorage;
import app.jalromex.core.PipActionNames;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;

import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import io.jalromex.Jalromex;
import io.jalromex.CallbackListener;
import io.jalromex.R;
import io.jalromex.content.service.ASTActivationTrackerService;
import io.jalromex.content.service.OngoingCallForegroundService;
import io.jalromex.data.net.NotificationDeviceTokenService;
import io.jalromex.data.net.TokenService;
import io.jalromex.manager.ringtone.ASTRingtoneManagerService;
import io.jalromex.manager.update.ASTUpdateManager;
import io.jalromex.presentation.view.activity.ASTCordovaActivity;
import io.jalromex.presentation.view.activity.CameraActivity;
import io.jalromex.presentation.view.activity.ClosureActivity;
import io.jalromex.presentation.view.activity.MediaPickerActivity;
import io.jalromex.presentation.view.component.PolicyInfoComponent;
import io.jalromex.presentation.view.custom.JalromexSurfaceViewRenderer;
import io.jalromex.util.DeviceUtil;
import io.jalromex.util.log.LogService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Extends CordovaPluginHolder and also receives picture-in-picture button presses through
 * onChanged, but only after the isPictureInPictureSupported action has registered this instance
 * with PictureInPictureManager.
 */
public class PhoneRTCPlugin extends CordovaPluginHolder implements PictureInPictureActionListener {
    private static final String TAG = "PhoneRTCPlugin";
    /**
     * Static capture size shared by every plugin instance. It starts at 1280 by 720 until the
     * setCameraResolutions action overwrites both values through setCaptureWidth and
     * setCaptureHeight.
     */
    public static int captureWidth = 1280;
    public static int captureHeight = 720;
    /**
     * Static slot for the listener of a pending location permission request.
     * checkLocationPermissions fills it, onRequestPermissionResult calls it for request code 0,
     * and onLocationPermissionResult empties it again as its first step.
     */
    public static CallbackListener locationCallback;
    /**
     * Concurrent map because it is read on the UI thread and, by the receiveMessage action, on
     * Cordova's thread pool. Entries leave through onSessionDisconnect. An empty map is what
     * triggers the full media teardown there, and it is also what lets removeLocalViewAndTracks
     * dispose videoSource.
     */
    public final ConcurrentHashMap<UUID, RtcSession> sessions;
    /**
     * Holds the callback of the one outstanding runtime permission request;
     * onRequestPermissionResult answers it once and sets it to null. A new request made before
     * that answer arrives replaces it, so only the latest caller hears back.
     */
    public CallbackContext permissionCallback;
    /**
     * The one local video source. Every startCamera call disposes the old one and creates a new
     * one; removeLocalViewAndTracks disposes it only while no session exists, and
     * onSessionDisconnect disposes it with the last session. captureFrame and changeCapturer use
     * it as it is, so a camera must have been started first.
     */
    public VideoSource videoSource;
    /**
     * The callback of the most recent execute call, whatever its action. captureFrame copies it,
     * because at that moment it is that call's own callback.
     */
    public CallbackContext pendingCallback;
    /**
     * Callback that uploadCapturedFrame answers. It is set by captureFrame, so a newer
     * captureFrame call redirects the result of an older upload still in progress.
     */
    private CallbackContext frameCaptureCallback;
    /**
     * Answered in onActivityResult for request code 2, which captureMedia uses; it holds only the
     * latest pending capture.
     */
    public CallbackContext captureMediaCallback;
    /**
     * Answered in onActivityResult for request code 3, which pickMedia uses; it holds only the
     * latest pending pick.
     */
    public CallbackContext pickMediaCallback;
    /**
     * These flags turn true when a request is issued, not when the user denies it. Once set,
     * askVideoCallPermissions and checkBluetoothPermissions answer ERROR instead of asking again
     * while the permission is still missing. Nothing in this class sets them back to false, so
     * each prompt appears at most once per plugin instance.
     */
    public boolean cameraPermissionDenied = false;
    public boolean microphonePermissionDenied = false;
    public boolean bluetoothPermissionDenied = false;
    /**
     * Turns true both when a notification request is issued and when the permission is found
     * already granted, so checkNotificationPermissions prompts at most once per plugin instance.
     */
    public boolean notificationPermissionRequested = false;
    /**
     * Parsed by the setVideoView action. Its cameraId picks the camera direction in
     * initializeLocalVideoTrack, and it is set back to null when the last session disconnects.
     */
    public VideoContainerConfig videoViewConfig;
    /**
     * The latest permission explanation fragment built by checkAlarmPermissions or
     * checkFullScreenIntentPermissions; hideSettingsPopup looks here to remove it.
     */
    public PermissionFragment settingsPermissionFragment;
    /**
     * True after initializeSdk has run. setVideoView, checkCameraAvailability and
     * initializeLocalMedia check it so the factory is initialized before first use, and
     * onSessionDisconnect resets it with the last session so the next call initializes again.
     */
    public boolean sdkInitialized = false;
    /**
     * Broadcast receiver for the close action. initialize replaces it under
     * ActivityNavigator.lock, and onDestroy unregisters it.
     */
    public CloseJalromexReceiver closeReceiver;
    /**
     * Set by openInAppBrowser and cleared by closeInAppBrowser, which only brings the activity
     * back when a tab was opened.
     */
    public boolean inAppBrowserOpened = false;
    /**
     * Built in initialize and added hidden. Its renderer, layouts and state fields are read
     * directly by the view methods here, so those methods depend on initialize having run.
     */
    public VideoViewFragment videoViewFragment;
    /**
     * One instance reused for every showInfoView call; its contact fields are overwritten before
     * each transaction.
     */
    public final InfoViewFragment infoFragment = new InfoViewFragment();
    /**
     * Created on the UI thread by a task that initialize posts, so it stays null until that task
     * has run; the waiting screen actions reach it only through runOnUiThread.
     */
    public AppCompatImageView waitingScreenView;
    /**
     * Lobby flags read when the local view is initialized in setVideoView and startCamera; both
     * are reset to false when the last session disconnects.
     */
    public boolean meetingLobbyEnabled = false;
    public boolean lobbyBypassed = false;

    /**
     * Single spinner fragment; showLoadingSpinner and hideLoadingSpinner check isAdded, so
     * repeated show or hide calls do nothing.
     */
    public final LoadingFragment loadingSpinnerFragment = new LoadingFragment();

    public PhoneRTCPlugin() {
        LogService.debug(TAG, "PhoneRTCPlugin constructor");
        // The map exists from construction, so execute and getNetworkStats can read it before any
        // session has been created.
        this.sessions = new ConcurrentHashMap<>();
    }

    /**
     * The local track is disabled before the capturer stops. Completion is left to
     * RTCCameraManager through switchListener. Only an interrupted stop answers here, and a missing
     * capturer leaves the call unanswered.
     */
    public static void stopCameraCapture(final CallbackContext callbackContext) {
        VideoTrack video = LocalVideoManager.getInstance().track;
        if (video != null)
            video.setEnabled(false);
        // The listener ignores its arguments and reports plain success, the same whether the stop
        // completes normally or is interrupted.
        final CallbackListener listener = objects -> callbackContext.success();
        LogService.debug("RTCCameraManager", "stopCapture");
        VideoCapturer videoCapturer = RTCCameraManager.videoCapturer;
        if (videoCapturer == null) {
            LogService.error("RTCCameraManager", "stopCapture, videoCapturer cannot be null");
            return;
        }
        RTCCameraManager.switchListener = listener;
        try {
            videoCapturer.stopCapture();
        } catch (InterruptedException e) {
            listener.onResponse();
            LogService.error("RTCCameraManager", "stopCapture error: ", e);
        }
    }

    /**
     * Re-enables the local track before restarting capture, mirroring stopCameraCapture in reverse
     * order; no result goes back to the page from here.
     */
    public static void startCameraCapture() {
        VideoTrack video = LocalVideoManager.getInstance().track;
        if (video != null)
            video.setEnabled(true);
        RTCCameraManager.startCapture();
    }

    /**
     * Cordova calls this for every bridge call, and the first matching action wins. Returning true
     * means handled, even when the answer comes later from a posted task, a dialog or an activity
     * result. Work that touches views is wrapped in runOnUiThread, while the rest runs on the
     * calling thread. A JSONException from a missing or wrongly typed argument propagates to
     * Cordova.
     */
    @Override
    public final boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every action overwrites pendingCallback.
        this.pendingCallback = callbackContext;
        // args[0] requests audio and args[1] requests video. Nothing is sent back; the tracks
        // simply exist afterwards, and any failure while creating them is only logged.
        if (action.equals("initializeLocalTracks")) {
            LogService.debug(TAG, "initializeLocalTracks fired: " + args.toString() + ", existing sessions: " + sessions);
            boolean audioRequested = args.getBoolean(0);
            boolean videoRequested = args.getBoolean(1);
            cordova.getActivity().runOnUiThread(() -> initializeLocalMedia(audioRequested, videoRequested));
            return true;
        }
        // Only args[1] is parsed into the CallConfig. The callback is handed to the
        // PhoneRtcObserver given to the new RtcSession, and nothing else here answers it.
        if (action.equals("createSessionObject")) {
            LogService.info(TAG, "createSessionObject fired: " + args.toString() + ", existing sessions: " + sessions);
            CallConfig config = CallConfig.fromJson(args.getJSONObject(1));
            cordova.getActivity().runOnUiThread(() -> createSession(config, callbackContext));
            return true;
        }
        if (action.equals("isWebViewOutDated")) {
            // A major version below 70 shows the update popup and leaves the callback unanswered.
            // getWebViewVersion returns 0 when the version can't be read, which also shows the
            // popup. Example: "69.0.3497" gives 69 and the popup, while "96.0.4664" gives 96 and
            // the answer OK false.
            if (getWebViewVersion() < 70) {
                getCordovaActivity().runOnUiThread(this::showWebViewUpdatePopup);
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
            }
            return true;
        }
        if (action.equals("call")) {
            LogService.info(TAG, "call fired: " + args.toString() + ", existing sessions: " + sessions);
            JSONObject callData = args.getJSONObject(0);
            // UUID.fromString throws IllegalArgumentException for a malformed key, which leaves
            // execute before anything is posted. attachLocalMedia and attachRemoteMedia must both
            // be present as booleans, or getBoolean throws JSONException.
            UUID sessionKey = UUID.fromString(callData.getString("sessionKey"));
            boolean attachLocalMedia = callData.getBoolean("attachLocalMedia");
            boolean attachRemoteMedia = callData.getBoolean("attachRemoteMedia");
            cordova.getActivity().runOnUiThread(() -> callSession(sessionKey, attachLocalMedia, attachRemoteMedia, callbackContext));
            return true;
        }
        if (action.equals("receiveMessage")) {
            LogService.info(TAG, "receiveMessage fired: " + args.toString());
            JSONObject messageData = args.getJSONObject(0);
            UUID sessionKey = UUID.fromString(messageData.getString("sessionKey"));
            String message = messageData.getString("message");
            // Runs on Cordova's thread pool instead of the UI thread, which the concurrent map
            // allows. A key with no session is dropped and the callback is never answered.
            cordova.getThreadPool().execute(() -> {
                RtcSession session = sessions.get(sessionKey);
                if (session != null) {
                    session.receiveMessage(message);
                }
            });
            return true;
        }
        if (action.equals("renegotiate")) {
            LogService.info(TAG, "renegotiate fired: " + args.toString());
            JSONObject renegotiateData = args.getJSONObject(0);
            UUID sessionKey = UUID.fromString(renegotiateData.getString("sessionKey"));
            CallConfig config = CallConfig.fromJson(renegotiateData.getJSONObject("config"));
            // The new config replaces the session's config on the UI thread through
            // updateSessionConfig; the page receives no answer.
            cordova.getActivity().runOnUiThread(() -> updateSessionConfig(sessionKey, config));
            return true;
        }
        if (action.equals("disconnect")) {
            LogService.info(TAG, "disconnect fired: " + args.toString() + ", existing sessions: " + sessions);
            UUID sessionKey = UUID.fromString(args.getJSONObject(0).getString("sessionKey"));
            // The lookup happens on the UI thread at run time, so a session removed in the
            // meantime is simply skipped; disconnect(true) then runs inside the session itself and
            // no answer is sent.
            cordova.getActivity().runOnUiThread(() -> {
                RtcSession session = sessions.get(sessionKey);
                if (session != null) {
                    session.disconnect(true);
                }
            });
            return true;
        }
        if (action.equals("setVideoView")) {
            LogService.debug(TAG, "setVideoView fired: " + args.toString());
            videoViewConfig = VideoContainerConfig.fromJson(args.getJSONObject(0));
            // A zero width or height skips initialization and returns false, which Cordova reports
            // back to the page as an invalid action. Otherwise the SDK is initialized on first use
            // before the local view is built, both on the UI thread.
            if (videoViewConfig.containerSize.getWidth() != 0 && videoViewConfig.containerSize.getHeight() != 0) {
                cordova.getActivity().runOnUiThread(() -> {
                    if (!sdkInitialized)
                        initializeSdk();
                    // With meetingLobbyEnabled true and lobbyBypassed false this passes true to
                    // initLocalView; every other combination passes false.
                    boolean bypassLobby = meetingLobbyEnabled && !lobbyBypassed;
                    videoViewFragment.initLocalView(bypassLobby);
                });
                return true;
            }
            return false;
        }
        if (action.equals("hideLocalVideoView")) {
            LogService.debug(TAG, "hideLocalVideoView fired: " + args.toString());
            cordova.getActivity().runOnUiThread(this::hideLocalView);
            return true;
        }
        if (action.equals("showLocalVideoView")) {
            LogService.debug(TAG, "showLocalVideoView fired: " + args.toString());
            cordova.getActivity().runOnUiThread(this::showLocalView);
            return true;
        }
        if (action.equals("hideVideoView")) {
            LogService.debug(TAG, "hideVideoView fired: " + args.toString());
            cordova.getActivity().runOnUiThread(this::hideVideoView);
            return true;
        }
        if (action.equals("showVideoView")) {
            LogService.debug(TAG, "showVideoView fired: " + args.toString());
            // args[0] decides whether the local preview is shown along with the remote container;
            // showVideoView reads it on the UI thread.
            cordova.getActivity().runOnUiThread(() -> showVideoView(args));
            return true;
        }
        if (action.equals("removeLocalViewAndTracks")) {
            LogService.debug(TAG, "removeLocalViewAndTracks fired: " + args.toString());
            cordova.getActivity().runOnUiThread(this::removeLocalViewAndTracks);
            return true;
        }
        if (action.equals("setMeetingLobbyEnabled")) {
            LogService.debug(TAG, "setMeetingLobbyEnabled fired: " + args.toString());
            // Written on the UI thread, the same thread that reads the flag in setVideoView and
            // startCamera. A missing or non-boolean argument turns the lobby off.
            cordova.getActivity().runOnUiThread(() -> this.meetingLobbyEnabled = args.optBoolean(0, false));
            return true;
        }
        if (action.equals("checkVideoCallAuthorizationStatus")) {
            LogService.debug(TAG, "checkVideoCallAuthorizationStatus fired: " + args.toString());
            // Both flags default to true, so a call without arguments checks camera and microphone
            // together; the answer is sent synchronously.
            checkVideoCallAuthorizationStatus(callbackContext, args.optBoolean(0, true), args.optBoolean(1, true));
            return true;
        }
        if (action.equals("askVideoCallPermissions")) {
            LogService.debug(TAG, "askVideoCallPermissions fired: " + args.toString());
            askVideoCallPermissions(callbackContext, args.optBoolean(0, true), args.optBoolean(1, true));
            return true;
        }
        if (action.equals("checkStoragePermissions")) {
            LogService.debug(TAG, "checkStoragePermissions fired: " + args.toString());
            checkStoragePermissions(callbackContext);
            return true;
        }
        if (action.equals("checkBluetoothPermissions")) {
            LogService.debug(TAG, "checkBluetoothPermissions fired: " + args.toString());
            checkBluetoothPermissions(callbackContext);
            return true;
        }
        if (action.equals("checkNotificationPermissions")) {
            LogService.debug(TAG, "checkNotificationPermissions fired: " + args.toString());
            checkNotificationPermissions(callbackContext);
            return true;
        }
        if (action.equals("checkAlarmPermissions")) {
            checkAlarmPermissions(callbackContext);
            return true;
        }
        if (action.equals("checkFullScreenIntentPermissions")) {
            checkFullScreenIntentPermissions(callbackContext);
            return true;
        }
        if (action.equals("hideSettingsPopup")) {
            // Runs on the calling thread rather than being posted, and no result is sent to the
            // page.
            hideSettingsPopup();
            return true;
        }
        if (action.equals("showPermissionInfoPage")) {
            LogService.debug(TAG, "showPermissionInfoPage fired: " + args.toString());
            showPermissionInfoPage(callbackContext, args.optBoolean(0, true), args.optBoolean(1, true));
            return true;
        }
        if (action.equals("changeCameraDirection")) {
            LogService.debug(TAG, "changeCameraDirection fired: " + args.toString());
            // Lowercased before logging and switching, so "Front" and "front" pick the same
            // camera.
            String cameraDirection = args.getString(0).toLowerCase();
            EventLogger.log("changeCameraDirection, : ", cameraDirection, TAG);
            cordova.getActivity().runOnUiThread(() -> changeCameraDirection(callbackContext, cameraDirection));
            return true;
        }
        if (action.equals("startCapture")) {
            LogService.debug(TAG, "startCameraCapture fired: " + args.toString());
            cordova.getActivity().runOnUiThread(PhoneRTCPlugin::startCameraCapture);
            return true;
        }
        if (action.equals("stopCapture")) {
            LogService.debug(TAG, "stopCameraCapture fired: " + args.toString());
            cordova.getActivity().runOnUiThread(() -> stopCameraCapture(callbackContext));
            return true;
        }
        if (action.equals("initOrientationChangeListener")) {
            LogService.debug(TAG, "orientationChanged fired: " + args.toString());
            // Both results keep the callback open, so the page receives every later orientation
            // change on this same callback. The current orientation is sent at once; an undefined
            // orientation sends nothing until the listener fires.
            PluginResult orientationPortrait = new PluginResult(PluginResult.Status.OK, "portrait");
            orientationPortrait.setKeepCallback(true);
            PluginResult orientationLandscape = new PluginResult(PluginResult.Status.OK, "landscape");
            orientationLandscape.setKeepCallback(true);
            int orientation = getCordovaActivity().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                callbackContext.sendPluginResult(orientationPortrait);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                callbackContext.sendPluginResult(orientationLandscape);
            }
            // Replaces any earlier listener on the activity; see setOrientationListener for how
            // later changes are reported.
            setOrientationListener(callbackContext, orientationPortrait, orientationLandscape);
            return true;
        }
        if (action.equals("getNetworkStats")) {
            LogService.debug(TAG, "getNetworkStats fired: " + args.toString());
            try {
                CallbackListener listener = objects -> callbackContext.success(objects[0].toString());
                // Starts at the first session with zero previous packets. The listener sends
                // objects[0] as a string. With no session, getNetworkStats does nothing and the
                // callback stays unanswered.
                getNetworkStats(0, 0L, listener);
            } catch (Exception e) {
                callbackContext.error("Couldn't get network speed!");
                LogService.error(TAG, "action.equals(\"getNetworkStats\")", e);
            }
            return true;
        }
        if (action.equals("openInAppBrowser")) {
            LogService.debug(TAG, "openInAppBrowser fired: " + args.toString());
            openInAppBrowser(args.getString(0));
            return true;
        }
        if (action.equals("closeInAppBrowser")) {
            LogService.debug(TAG, "closeInAppBrowser fired: " + args.toString());
            closeInAppBrowser();
            return true;
        }
        if (action.equals("storeToken")) {
            LogService.debug(TAG, "storeToken fired");
            String token = args.getString(0);
            Context applicationContext = getCordovaActivity().getApplicationContext();
            // A useModule of 0 makes execute throw IllegalArgumentException to Cordova before
            // anything is stored or answered.
            int usageModule = SessionConfig.useModule;
            if (usageModule == 0) {
                throw new IllegalArgumentException("Jalromex Use Module parameter is empty. Please provide Usage Module.");
            }
            // When AudioDeviceMapper.matches holds for neither 2 nor 6, the token is kept as the
            // regular one under "auth_token"; otherwise it goes to the c2c slot under
            // "c2c_auth_token". Both are written to the private preferences file named after the
            // package, mode 0, and apply writes asynchronously.
            if (!AudioDeviceMapper.matches(2, usageModule) && !AudioDeviceMapper.matches(6, usageModule)) {
                TokenStorage.authToken = token;
                if (applicationContext != null) {
                    SharedPreferences.Editor editor = applicationContext.getSharedPreferences(
                            applicationContext.getPackageName() + "_jalromex_pref", 0).edit();
                    editor.putString("auth_token", TokenStorage.authToken);
                    editor.apply();
                }
            } else {
                TokenStorage.c2cAuthToken = token;
                if (applicationContext != null) {
                    SharedPreferences.Editor editor = applicationContext.getSharedPreferences(
                            applicationContext.getPackageName() + "_jalromex_pref", 0).edit();
                    editor.putString("c2c_auth_token", TokenStorage.c2cAuthToken);
                    editor.apply();
                }
            }
            // The reply is whatever getAuthToken resolves after the write, which need not be the
            // argument just stored, and that same value is copied into SessionConfig.accessToken.
            callbackContext.success(TokenStorage.getAuthToken(getCordovaActivity().getApplicationContext()));
            SessionConfig.accessToken = TokenStorage.getAuthToken(getCordovaActivity().getApplicationContext());
            return true;
        }
        if (action.equals("clearToken")) {
            LogService.debug(TAG, "clearToken fired: " + args.toString());
            TokenStorage.clearStoredAuthToken(getCordovaActivity().getApplicationContext());
            // After clearing, both the page and SessionConfig.accessToken receive whatever
            // getAuthToken now returns.
            callbackContext.success(TokenStorage.getAuthToken(getCordovaActivity().getApplicationContext()));
            SessionConfig.accessToken = TokenStorage.getAuthToken(getCordovaActivity().getApplicationContext());
            return true;
        }
        if (action.equals("retrieveToken")) {
            LogService.debug(TAG, "retrieveToken fired: " + args.toString());
            callbackContext.success(TokenStorage.getAuthToken(getCordovaActivity().getApplicationContext()));
            return true;
        }
        if (action.equals("createDeviceDetail")) {
            LogService.debug(TAG, "createDeviceDetail fired: " + args.toString());
            Integer deviceType = args.getInt(0);
            String first = args.getString(1);
            String second = args.getString(2);
            String third = args.getString(3);
            // Only the registration is guarded: an exception there becomes the error "Error
            // registering device detail", while a bad argument index throws JSONException earlier,
            // outside the try.
            try {
                getCordovaActivity().getApplicationContext();
                DeviceDetailUtil.registerDevice(deviceType, first, second, third);
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error("Error registering device detail");
                LogService.error(TAG, "action.equals(\"createDeviceDetail\")", e);
            }
            return true;
        }
        if (action.equals("retrieveIncomingCallData")) {
            LogService.debug(TAG, "retrieveIncomingCallData fired: " + args.toString());
            callbackContext.success(CallPrefs.getIncomingCallData(getCordovaActivity().getApplicationContext()));
            return true;
        }
        if (action.equals("clearIncomingCallData")) {
            LogService.debug(TAG, "clearIncomingCallData fired: " + args.toString());
            CallPrefs.clearIncomingCall(getCordovaActivity().getApplicationContext());
            return true;
        }
        if (action.equals("showInfoView")) {
            LogService.info(TAG, "showInfoView fired: " + args.toString());
            showInfoView(args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getString(4));
            return true;
        }
        if (action.equals("hideInfoView")) {
            LogService.info(TAG, "hideInfoView fired: " + args.toString());
            hideInfoView();
            return true;
        }
        if (action.equals("startBeepBoop")) {
            LogService.debug(TAG, "startBeepBoop fired: " + args.toString());
            // InstanceHolder is created on demand before the ringtone service starts, and the
            // service is started with the activity as context; no result is sent.
            if (InstanceHolder.instance == null) {
                InstanceHolder.instance = new InstanceHolder();
            }
            Context context = getCordovaActivity();
            LogService.debug("ASTCallRingtoneManager", "ringAndVibrate");
            context.startService(new Intent(context, ASTRingtoneManagerService.class));
            return true;
        }
        if (action.equals("stopBeepBoop")) {
            LogService.debug(TAG, "stopBeepBoop fired: " + args.toString());
            if (InstanceHolder.instance == null) {
                InstanceHolder.instance = new InstanceHolder();
            }
            Context context = getCordovaActivity();
            LogService.debug("ASTCallRingtoneManager", "stopRingingAndVibrating");
            // A missing activity skips the stop request; no result is sent either way.
            if (context != null) {
                context.stopService(new Intent(context, ASTRingtoneManagerService.class));
            }
            return true;
        }
        if (action.equals("removeViews")) {
            LogService.debug(TAG, "removeViews fired: " + args.toString());
            cordova.getActivity().runOnUiThread(() -> {
                try {
                    // Walks the WebView's children from last to first, so removing one never
                    // shifts the index of a child still to be visited. Only SurfaceViewRenderer
                    // children with a parent are removed. Any failure is logged, and the rest of
                    // the loop is abandoned.
                    int childCount = ((WebView) webView.getView()).getChildCount();
                    for (int i = childCount - 1; i >= 0; i--) {
                        View child = ((WebView) webView.getView()).getChildAt(i);
                        if (child instanceof SurfaceViewRenderer && child.getParent() != null) {
                            ((WebView) child.getParent()).removeView(child);
                        }
                    }
                } catch (Exception e) {
                    LogService.error(TAG, "action.equals(\"removeViews\")", e);
                }
            });
            return true;
        }
        if (action.equals("openSettings")) {
            LogService.debug(TAG, "openSettings fired: " + args.toString());
            // Opens the system app details screen for this package. FLAG_ACTIVITY_NEW_TASK is
            // needed because the activity is started from the application context rather than from
            // an activity.
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.fromParts("package", getCordovaActivity().getPackageName(), null));
            getCordovaActivity().getApplicationContext().startActivity(intent);
            return true;
        }
        if (action.equals("setLogParameters")) {
            // Argument order is two strings, then the appointment id, then the participant id; the
            // device id is looked up here and added as the fifth value.
            String first = args.getString(0);
            String second = args.getString(1);
            Integer appointmentId = args.getInt(2);
            Integer participantId = args.getInt(3);
            LogService.setLogParameters(first, second, appointmentId, participantId, DeviceUtil.getDeviceId(getCordovaActivity()));
            LogService.info(TAG, "setLogParameters fired appointmentId: " + appointmentId + ", participantId: "
                    + participantId + ", deviceId: " + DeviceUtil.getDeviceId(getCordovaActivity()));
            return true;
        }
        if (action.equals("setLogAppointmentId")) {
            Integer appointmentId = args.getInt(0);
            LogService.setAppointmentId(appointmentId);
            LogService.info(TAG, "setLogAppointmentId fired: " + appointmentId);
            return true;
        }
        if (action.equals("setLogParticipantId")) {
            Integer participantId = args.getInt(0);
            LogService.setParticipantId(participantId);
            LogService.info(TAG, "setLogParticipantId fired: " + participantId);
            return true;
        }
        if (action.equals("showPolicyPopup")) {
            LogService.debug(TAG, "showPolicyPopup fired");
            String policyId = args.getString(0);
            Integer participantId = args.getInt(1);
            // args[0] is the policy id and args[1] the participant id; args[2] and args[3] are
            // passed on as the remaining two strings. The answer comes later from the policy
            // dialog through displayPolicyInfo.
            showPolicyPopup(callbackContext, policyId, args.getString(2), args.getString(3), participantId);
            return true;
        }
        if (action.equals("showReconnectPopup")) {
            showReconnectPopup(callbackContext);
            LogService.debug(TAG, "showReconnectPopup fired");
            return true;
        }
        if (action.equals("checkLinkAndSendNotification")) {
            LogService.debug(TAG, "checkLinkAndSendNotification fired");
            JSONObject notificationData = args.getJSONObject(0);
            String appointmentId = notificationData.getString("appointmentId");
            // A non-empty stored value for this appointment id means a link was already sent, so
            // the page gets OK at once. Otherwise a kept NO_RESULT holds the callback open while
            // the input dialog runs, and onLinkNotificationResult sends the final answer.
            if (!CallPrefs.getPref(getCordovaActivity().getApplicationContext(), appointmentId).isEmpty()) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } else {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                showLinkNotificationPopup(callbackContext, notificationData);
            }
            return true;
        }
        if (action.equals("checkCameraAvailability")) {
            LogService.debug(TAG, "checkCameraAvailability fired: " + args.toString());
            // Without camera permission the call reports success without touching the camera. With
            // it, startCamera runs with video requested, and the page receives success or the
            // error "false" once the capturer reports.
            if (!SdkPermissionHelper.hasCameraPermission(getCordovaActivity())) {
                callbackContext.success();
            } else {
                String cameraDirection = args.getString(0);
                cordova.getActivity().runOnUiThread(() -> {
                    if (!sdkInitialized) {
                        initializeSdk();
                    }
                    startCamera(true, cameraDirection, callbackContext);
                });
            }
            return true;
        }
        if (action.equals("disposeCamera")) {
            LogService.debug(TAG, "disposeCamera fired");
            RTCCameraManager.dispose();
            return true;
        }
        if (action.equals("setServicePath")) {
            LogService.debug(TAG, "setServicePath fired");
            String servicePath = args.getString(0);
            EndpointPreferences.setApplicationEndpoint(getCordovaActivity().getApplicationContext(), servicePath);
            // The endpoint is stored and then echoed back as the OK payload.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, servicePath));
            return true;
        }
        if (action.equals("setMobileEndpoint")) {
            LogService.debug(TAG, "setMobileEndpoint fired");
            String endpoint = args.getString(0);
            // Persisted for later launches and also set in SessionConfig for the running process;
            // no result is sent.
            EndpointPreferences.setMobileServiceEndpoint(getCordovaActivity().getApplicationContext(), endpoint);
            SessionConfig.setMobileServiceEndpoint(endpoint);
            return true;
        }
        if (action.equals("changeRemoteStreamConstraints")) {
            LogService.debug(TAG, "changeRemoteStreamConstraints fired: " + args.toString());
            cordova.getActivity().runOnUiThread(() -> {
                try {
                    boolean first = args.getBoolean(0);
                    boolean second = args.getBoolean(1);
                    // The arguments reach changeRemoteStreamConstraints in a different order:
                    // args[2] first, then args[1], then args[0]. A JSONException is logged on the
                    // UI thread instead of reaching Cordova, and no result is sent.
                    int value = args.getInt(2);
                    this.videoViewFragment.changeRemoteStreamConstraints(value, second, first);
                } catch (JSONException e) {
                    LogService.error(TAG, "action.equals(\"changeRemoteStreamConstraints\")", e);
                }
            });
            return true;
        }
        if (action.equals("startOngoingCallNotification")) {
            LogService.debug(TAG, "startOngoingCallNotification fired");
            String message = args.getString(0);
            boolean android14Feature = args.optBoolean(1, false);
            // Two call paths, chosen by args[1]: a call flagged true proceeds only above API level
            // 31 (Build.VERSION_CODES.S), and an unflagged call only at 31 or below. Example: on
            // API level 34 an unflagged call returns at the second check, while a flagged call
            // starts the service.
            if (android14Feature && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                Log.d(TAG, "startOngoingCallNotification: Android 14 feature is not supported on this device");
                return true;
            }
            if (!android14Feature && Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                Log.d(TAG, "startOngoingCallNotification: Android 14 feature is not supported on this device");
                return true;
            }
            // The icon comes from the string config value "notificationIconResourceId"; a value
            // that is not a number throws NumberFormatException out of execute.
            OngoingCallForegroundService.startOngoingCall(getCordovaActivity(), message,
                    Integer.parseInt(SessionConfig.getConfigValue("notificationIconResourceId")), false);
            return true;
        }
        if (action.equals("stopOngoingCallNotification")) {
            LogService.debug(TAG, "stopOngoingCallNotification fired");
            boolean android14Feature = args.optBoolean(0, false);
            // Same API level split as startOngoingCallNotification, keyed on args[0]; calls on the
            // wrong path return without stopping anything.
            if (android14Feature && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                return true;
            }
            if (!android14Feature && Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                return true;
            }
            OngoingCallForegroundService.stopOngoingCall(getCordovaActivity());
            return true;
        }
        if (action.equals("getJalromexLaunchParameter")) {
            String parameterName = args.getString(0);
            LogService.debug(TAG, "getJalromexLaunchParameter fired: " + parameterName);
            // Returns the raw config string for the requested name, which may be null.
            String parameterValue = SessionConfig.getConfigValue(parameterName);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, parameterValue));
            return true;
        }
        if (action.equals("storeSessionId")) {
            LogService.debug(TAG, "storeSessionId fired");
            String sessionId = args.getString(0);
            Context applicationContext = getCordovaActivity().getApplicationContext();
            // Stored in the same private preferences file as the tokens, under "session_id"; no
            // result is sent.
            applicationContext.getSharedPreferences(applicationContext.getPackageName() + "_jalromex_pref", 0).edit()
                    .putString("session_id", sessionId).apply();
            return true;
        }
        if (action.equals("storeCallId")) {
            LogService.debug(TAG, "storeCallId fired");
            String callId = args.getString(0);
            CallPrefs.saveCallId(getCordovaActivity().getApplicationContext(), callId);
            return true;
        }
        if (action.equals("retrieveCallId")) {
            LogService.debug(TAG, "retrieveCallId fired");
            callbackContext.success(CallPrefs.getCallId(getCordovaActivity().getApplicationContext()));
            return true;
        }
        if (action.equals("clearCallId")) {
            LogService.debug(TAG, "clearCallId fired");
            CallPrefs.clearCallId(getCordovaActivity().getApplicationContext());
            return true;
        }
        if (action.equals("forwardToQueue")) {
            LogService.debug(TAG, "forwardToQueue fired");
            forwardToQueue(args.getString(0), callbackContext);
            return true;
        }
        if (action.equals("setSdkOpen")) {
            LogService.debug(TAG, "setSdkOpen fired");
            // A missing or non-boolean argument turns the flag off.
            RuntimeFlags.setEnabled(args.optBoolean(0, false));
            return true;
        }
        if (action.equals("setVirtualBackgroundStatus")) {
            LogService.debug(TAG, "setVirtualBackgroundStatus fired: " + args.toString());
            // Only true loads the segmentation class ahead of use; false does nothing.
            if (args.optBoolean(0, false)) {
                preloadSegmentation();
            }
            return true;
        }
        if (action.equals("setVirtualBackgroundImageBinary")) {
            LogService.debug(TAG, "setVirtualBackgroundImageBinary fired");
            args.getString(0);
            return true;
        }
        if (action.equals("setCameraResolutions")) {
            LogService.debug(TAG, "setCameraResolutions fired: " + args.toString());
            // Stored statically, so the new size applies to every plugin instance.
            setCaptureWidth(args.getInt(0));
            setCaptureHeight(args.getInt(1));
            return true;
        }
        if (action.equals("createNotificationDeviceToken")) {
            LogService.debug(TAG, "createNotificationDeviceToken fired");
            try {
                String first = args.getString(0);
                String second = args.getString(1);
                String accessToken = SessionConfig.accessToken;
                // Any failure is logged; this action sends no result on either path.
                NotificationDeviceTokenService.createNotificationDeviceToken(getCordovaActivity().getApplicationContext(),
                        first, second, SessionConfig.pushToken);
            } catch (Exception e) {
                LogService.error(TAG, e.getMessage(), e);
            }
            return true;
        }
        if (action.equals("checkForUpdates")) {
            LogService.debug(TAG, "checkForUpdates fired");
            checkForUpdates(args.getString(0), args.getString(1), callbackContext);
            return true;
        }
        if (action.equals("dispatchEvent")) {
            LogService.debug(TAG, "dispatchEvent fired");
            String eventName = args.getString(0);
            JSONObject eventData = args.getJSONObject(1);
            ASTEventManager.getInstance().dispatchEvent(eventName, eventData);
            return true;
        }
        if (action.equals("activationTracker")) {
            LogService.debug(TAG, "activationTracker fired " + args.getString(0));
            String trackerAction = args.getString(0);
            // Matched ignoring case, so "START" also works; any other value is only logged and no
            // result is sent.
            if (trackerAction.equalsIgnoreCase("start")) {
                startActivationTracker();
            } else if (trackerAction.equalsIgnoreCase("stop")) {
                stopActivationTracker();
            } else {
                LogService.debug(TAG, "Wrong action for activationTracker");
            }
            return true;
        }
        if (action.equals("janusActions")) {
            LogService.debug(TAG, "janusActions fired " + args);
            // Created on first use and kept in the static field, so later janusActions calls and
            // onDestroy share the same communicator.
            if (JanusCordovaCommunicator.instance == null) {
                JanusCordovaCommunicator.instance = new JanusCordovaCommunicator();
            }
            JanusCordovaCommunicator.instance.handleJanusActions(args, callbackContext);
            return true;
        }
        if (action.equals("showLoadingSpinner")) {
            LogService.debug(TAG, "showLoadingSpinner fired " + args);
            showLoadingSpinner();
            return true;
        }
        if (action.equals("hideLoadingSpinner")) {
            LogService.debug(TAG, "hideLoadingSpinner fired " + args);
            hideLoadingSpinner();
            return true;
        }
        if (action.equals("isPictureInPictureSupported")) {
            LogService.debug(TAG, "isPictureInPictureSupported fired ");
            AppCompatActivity activity = getCordovaActivity();
            // Registering only when supported means onChanged can receive picture-in-picture
            // actions only on devices that offer the mode.
            boolean supported = PictureInPictureManager.isPipSupported((Activity) activity);
            if (supported) {
                PictureInPictureManager.getInstance().setPhoneRtcPlugin(this);
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, supported));
            return true;
        }
        if (action.equals("enterPictureInPicture")) {
            LogService.debug(TAG, "enterPictureInPicture fired " + args);
            PluginResult pluginResult;
            try {
                boolean first = args.getBoolean(0);
                boolean second = args.getBoolean(1);
                // Any exception, including a JSONException from the arguments, becomes an ERROR
                // result with its message instead of escaping execute.
                PictureInPictureManager.getInstance().enterPictureInPictureMode(getCordovaActivity(), this, first, second);
                pluginResult = new PluginResult(PluginResult.Status.OK);
            } catch (Exception e) {
                pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            }
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }
        if (action.equals("changePictureInPictureButtons")) {
            LogService.debug(TAG, "changePictureInPictureButtons fired " + args);
            try {
                boolean first = args.getBoolean(0);
                boolean second = args.getBoolean(1);
                // Failures are only logged; no result is sent on either path.
                PictureInPictureManager.getInstance().buildRemoteActions(getCordovaActivity(),
                        Boolean.valueOf(first), Boolean.valueOf(second));
            } catch (Exception e) {
                LogService.error(TAG, "changePictureInPictureButtons", e);
            }
            return true;
        }
        if (action.equals("showToast")) {
            LogService.debug(TAG, "showToast fired ");
            String first = args.getString(0);
            String second = args.getString(1);
            String third = args.getString(2);
            ToastUtil.showToast(cordova.getActivity(), first, second, third);
            return true;
        }
        if (action.equals("showPopup")) {
            LogService.debug(TAG, "showPopup fired ");
            String title = args.getString(0);
            String message = args.getString(1);
            String positiveText = args.getString(2);
            // Entries 3 and 4 may be JSON null, which leaves those buttons without text. The page
            // receives the pressed button's index; since keepCallback is not set, only the first
            // press reaches it.
            String negativeText = args.isNull(3) ? null : args.getString(3);
            String neutralText = !args.isNull(4) ? args.getString(4) : null;
            MessageDraft textDto = new MessageDraft();
            textDto.title = title;
            textDto.setName(message);
            textDto.subtitle = positiveText;
            textDto.caption = negativeText;
            textDto.footer = neutralText;
            AlertDialogUtil.showTextDialog(textDto, (Context) cordova.getActivity(),
                    (dialog, which) -> callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, which)));
            return true;
        }
        if (action.equals("dismissPopup")) {
            LogService.debug(TAG, "dismissPopup fired ");
            AlertDialogUtil.dismissDialog();
            return true;
        }
        if (action.equals("toggleRemoteViewSoundsAndVideos")) {
            LogService.debug(TAG, "toggleRemoteViewSoundsAndVideos fired ");
            boolean audioEnabled = args.optBoolean(0, false);
            boolean videoEnabled = args.optBoolean(1, false);
            // Acts only when args[2] is true; otherwise nothing changes and no result is sent.
            // Missing flags mean disabled, so [true, false, true] enables remote audio and
            // disables remote video on every session.
            if (args.optBoolean(2, false)) {
                try {
                    for (Map.Entry<UUID, RtcSession> entry : sessions.entrySet()) {
                        RtcSession session = entry.getValue();
                        VideoTrack remoteVideoTrack = session.remoteVideoTrack;
                        if (remoteVideoTrack != null) {
                            remoteVideoTrack.setEnabled(videoEnabled);
                        }
                        AudioTrack remoteAudioTrack = session.remoteAudioTrack;
                        if (remoteAudioTrack != null) {
                            remoteAudioTrack.setEnabled(audioEnabled);
                        }
                    }
                    callbackContext.success();
                } catch (Exception e) {
                    LogService.error(TAG, "toggleRemoteViewSoundsAndVideos", e);
                    callbackContext.error(e.getMessage());
                }
            }
            return true;
        }
        if (action.equals("beep")) {
            LogService.debug(TAG, "beep fired ");
            ASTRingtoneManagerService.playBeep(getCordovaActivity());
            return true;
        }
        if (action.equals("changeCapturer")) {
            LogService.debug(TAG, "changeCapturer fired ");
            // Rebuilds the capturer on the current videoSource; success is sent without waiting
            // for the capturer to start.
            RTCCameraManager.initializeVideoCapturer(args.optBoolean(0, false), videoSource);
            callbackContext.success();
            return true;
        }
        if (action.equals("getLocation")) {
            LogService.debug(TAG, "getLocation fired ");
            checkLocationPermissions(cordova.getActivity(), callbackContext);
            return true;
        }
        if (action.equals("removePictureInPictureButtons")) {
            LogService.debug(TAG, "removePictureInPictureButtons fired ");
            PictureInPictureManager.getInstance().clearRemoteActions(getCordovaActivity());
            return true;
        }
        if (action.equals("captureFrame")) {
            LogService.debug(TAG, "captureFrame");
            // Read as a long appointment id; the result is sent later by uploadCapturedFrame
            // through frameCaptureCallback.
            captureFrame(args.getLong(0));
            return true;
        }
        if (action.equals("checkForDisableScreenCapture")) {
            LogService.debug(TAG, "checkForDisableScreenCapture fired");
            postDisableScreenCaptureIfNeeded(args.optBoolean(0, false));
            return true;
        }
        if (action.equals("holdMode")) {
            LogService.debug(TAG, "holdMode fired");
            boolean holdMode = args.optBoolean(0, false);
            boolean first = args.optBoolean(1, false);
            boolean second = args.optBoolean(2, false);
            boolean videoEnabled = args.optBoolean(3, false);
            boolean audioEnabled = args.optBoolean(4, false);
            // Remote tracks change only when args[1] is false and args[2] is true, using args[3]
            // for video and args[4] for audio. The hold event still goes to the native event
            // handler in every case, and no result is sent.
            if (!first && second) {
                for (Map.Entry<UUID, RtcSession> entry : sessions.entrySet()) {
                    RtcSession session = entry.getValue();
                    VideoTrack remoteVideoTrack = session.remoteVideoTrack;
                    if (remoteVideoTrack != null) {
                        remoteVideoTrack.setEnabled(videoEnabled);
                    }
                    AudioTrack remoteAudioTrack = session.remoteAudioTrack;
                    if (remoteAudioTrack != null) {
                        remoteAudioTrack.setEnabled(audioEnabled);
                    }
                }
            }
            ASTEventManager eventManager = ASTEventManager.getInstance();
            if (eventManager.eventHandler != null) {
                LogService.debug("ASTEventManager", "sending ON_HOLD_MODE event");
                eventManager.eventHandler.onHoldModeChanged(holdMode);
            }
            return true;
        }
        if (action.equals("captureMedia")) {
            LogService.debug(TAG, "captureMedia fired");
            captureMedia(args.getBoolean(0), callbackContext);
            return true;
        }
        if (action.equals("pickMedia")) {
            LogService.debug(TAG, "pickMedia fired");
            pickMedia(callbackContext);
            return true;
        }
        if (action.equals("isActivationTrackerRunning")) {
            LogService.debug(TAG, "isActivationTrackerRunning fired");
            if (ASTActivationTrackerService.isServiceRunning()) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
            }
            return true;
        }
        if (action.equals("disconnectLogSocket")) {
            LogService.debug(TAG, "disconnectLogSocket fired");
            LogSocketClient logSocketClient = LogSocketClient.getInstance();
            LogService.debug("LogSocketClient", "Disconnecting from log socket");
            WebSocket webSocket = logSocketClient.socket;
            // Close code 1000 is the WebSocket normal-closure code. With no open socket, or one
            // already closing, closed or failed, the log parameters and connection flags are
            // reset here directly.
            if (webSocket == null || !webSocket.close(1000, "Manually closed")) {
                LogService.resetLogParameters();
                logSocketClient.closed = false;
                logSocketClient.connecting = false;
                logSocketClient.stopped = false;
            }
            return true;
        }
        if (action.equals("substatusPopup")) {
            LogService.debug(TAG, "substatusPopup fired");
            JSONArray substatuses = args.getJSONArray(0);
            // Defaults are no preselected entry (-1), pages of 20 and the first page.
            int selectedIndex = args.optInt(1, -1);
            int pageSize = args.optInt(2, 20);
            int pageIndex = args.optInt(3, 0);
            MessageDraft textDto = new MessageDraft();
            int length = substatuses.length();
            String[] labels = new String[length];
            for (int i = 0; i < substatuses.length(); i++) {
                // Each entry must carry id, languageType, code, label and companyId, or getInt or
                // getString throws JSONException out of execute; only the label is shown.
                JSONObject substatus = substatuses.getJSONObject(i);
                substatus.getInt("id");
                substatus.getString("languageType");
                substatus.getString("code");
                String label = substatus.getString("label");
                substatus.getInt("companyId");
                labels[i] = label;
            }
            textDto.options = labels;
            textDto.subtitle = LocaleManager.getInstance().getLocalizedString(getCordovaActivity(), R.string.jalromex_ok);
            // Paging buttons appear when the list holds at least pageSize entries or a later page
            // is shown. Example with pageSize 20: 20 labels on page 0 gives 20 > 19, so Next and
            // Previous appear; 19 labels on page 0 shows only OK. The pressed index is sent as the
            // result.
            if (length > pageSize - 1 || pageIndex > 0) {
                textDto.caption = LocaleManager.getInstance().getLocalizedString(getCordovaActivity(), R.string.jalromex_next);
                textDto.footer = LocaleManager.getInstance().getLocalizedString(getCordovaActivity(), R.string.jalromex_prev);
            }
            textDto.setState(selectedIndex);
            AlertDialogUtil.showChoiceDialog(textDto, cordova.getActivity(),
                    (dialog, which) -> callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, which)));
            return true;
        }
        if (action.equals("appointmentEndReasonPopup")) {
            LogService.debug(TAG, "appointmentEndReasonPopup fired");
            JSONArray endReasons = args.optJSONArray(0);
            String title = args.optString(1);
            int pageSize = args.optInt(2, 20);
            int pageIndex = args.optInt(3, 0);
            MessageDraft textDto = new MessageDraft();
            int length = endReasons.length();
            String[] labels = new String[length];
            for (int i = 0; i < endReasons.length(); i++) {
                // Each element is itself a JSON string that ErrorResponse.fromJson parses; only
                // its reason is listed.
                labels[i] = ErrorResponse.fromJson(endReasons.getString(i)).getReason();
            }
            // Same paging rule as substatusPopup: with the default pageSize of 20, twenty reasons
            // or any page after the first add Next and Previous.
            if (length > pageSize - 1 || pageIndex > 0) {
                textDto.caption = LocaleManager.getInstance().getLocalizedString(getCordovaActivity(), R.string.jalromex_next);
                textDto.footer = LocaleManager.getInstance().getLocalizedString(getCordovaActivity(), R.string.jalromex_prev);
            }
            textDto.options = labels;
            textDto.title = title;
            textDto.setValue(LocaleManager.getInstance().getLocalizedString(getCordovaActivity(), R.string.jalromex_end_reason_error_text));
            textDto.subtitle = LocaleManager.getInstance().getLocalizedString(getCordovaActivity(), R.string.jalromex_save);
            textDto.disable();
            AlertDialogUtil.showCustomDialog(textDto, cordova.getActivity(),
                    (dialog, which) -> callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, which)));
            return true;
        }
        if (action.equals("cordovaLog")) {
            String message = args.optString(0);
            // Level 1 logs critical, 2 error, 3 warning, 4 info and 5 debug; 6, which is the
            // default, and any other value log at trace. Example: a message with level 3 is logged
            // as a warning under the "Cordova" tag.
            int level = args.optInt(1, 6);
            // An empty or missing message is reported as an error under this plugin's tag and the
            // action still counts as handled.
            if (TextUtils.isEmpty(message)) {
                LogService.error(TAG, "cordovaLog: message is empty");
                return true;
            }
            switch (level) {
                case 1:
                    LogService.critical("Cordova", message);
                    break;
                case 2:
                    LogService.error("Cordova", message);
                    break;
                case 3:
                    LogService.warning("Cordova", message);
                    break;
                case 4:
                    LogService.info("Cordova", message);
                    break;
                case 5:
                    LogService.debug("Cordova", message);
                    break;
                default:
                    LogService.trace("Cordova", message);
                    break;
            }
            return true;
        }
        if (action.equals("setLoggerPath")) {
            LogService.debug(TAG, "setLoggerPath fired");
            LogService.setLoggerPath(args.getString(0));
            return true;
        }
        if (action.equals("goBackToMainApplication")) {
            LogService.debug(TAG, "goBackToMainApplication fired");
            goBackToMainApplication();
            return true;
        }
        if (action.equals("showClosureActivity")) {
            // The logout event is sent before the reason is read, so it fires even for an
            // unrecognized reason, which then does nothing more.
            ASTEventManager eventManager = ASTEventManager.getInstance();
            if (eventManager.eventHandler != null) {
                LogService.debug("ASTEventManager", "sending ON_USER_LOGOUT event");
                eventManager.eventHandler.onUserLogout();
            }
            LogService.debug(TAG, "showClosureActivity fired");
            String closureReason = args.getString(0);
            Bundle bundle = new Bundle();
            // These flags start ClosureActivity in a fresh task and clear the existing one, so
            // back navigation cannot return to the previous screens.
            Integer flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            switch (closureReason) {
                case "logout":
                    LogService.debug(TAG, "showClosureActivity: logout");
                    ActivityNavigator.logout(cordova.getActivity());
                    break;
                case "unauthorized":
                    LogService.debug(TAG, "showClosureActivity: unauthorized");
                    bundle.putSerializable("CLOSURE_REASON", CallEvent.UNAUTHORIZED_ACCESS);
                    ActivityNavigator.launchActivity(cordova.getActivity(), ClosureActivity.class, bundle, flags);
                    break;
                case "forbiddenAccess":
                    LogService.debug(TAG, "showClosureActivity: forbiddenAccess");
                    bundle.putSerializable("CLOSURE_REASON", CallEvent.FORBIDDEN_ACCESS);
                    ActivityNavigator.launchActivity(cordova.getActivity(), ClosureActivity.class, bundle, flags);
                    break;
                default:
                    break;
            }
            return true;
        }
        if (action.equals("resetIsNotificationBased")) {
            LogService.debug(TAG, "resetIsNotificationBased fired");
            SessionConfig.clearNotificationBased();
            return true;
        }
        if (action.equals("getSupportedPlatform")) {
            AppCompatActivity activity = getCordovaActivity();
            // isGooglePlayServicesAvailable returns 0, ConnectionResult.SUCCESS, when the services
            // are usable. Google services are preferred and answer "FCM"; otherwise "HMS" is sent
            // when Huawei services answer 0, and when neither does the page receives success
            // without a message.
            boolean googleServicesAvailable = activity != null
                    && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == 0;
            LogService.info("SupportPlatformsUtil", "isGooglePlayServicesAvailable: " + googleServicesAvailable);
            if (googleServicesAvailable) {
                callbackContext.success("FCM");
            } else {
                AppCompatActivity huaweiActivity = getCordovaActivity();
                boolean huaweiServicesAvailable = huaweiActivity != null
                        && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(huaweiActivity) == 0;
                LogService.info("SupportPlatformsUtil", "isHuaweiMobileServicesAvailable: " + huaweiServicesAvailable);
                if (huaweiServicesAvailable) {
                    callbackContext.success("HMS");
                } else {
                    callbackContext.success();
                }
            }
            return true;
        }
        if (action.equals("blurRemoteVideoView")) {
            LogService.debug(TAG, "blurRemoteVideoView fired");
            Long remoteId = args.optLong(0, -1L);
            boolean blur = args.optBoolean(1, false);
            // Runs on the calling thread rather than the UI thread; -1 is the id used when args[0]
            // is missing.
            this.videoViewFragment.setRemoteBlur(remoteId, blur);
            return true;
        }
        if (action.equals("isCapturerRunning")) {
            LogService.debug(TAG, "isCapturerRunning fired");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, RTCCameraManager.isCapturerRunning()));
            return true;
        }
        if (action.equals("showCustomWaitingScreen")) {
            // waitingScreenView must have been created by addWaitingScreenView, which initialize
            // posts to the UI thread.
            cordova.getActivity().runOnUiThread(() -> waitingScreenView.setVisibility(View.VISIBLE));
            return true;
        }
        if (action.equals("hideCustomWaitingScreen")) {
            cordova.getActivity().runOnUiThread(() -> waitingScreenView.setVisibility(View.GONE));
            return true;
        }
        // An unknown action sends an explicit error and also returns false, which Cordova treats
        // as an invalid action.
        callbackContext.error("Invalid action: ".concat(action));
        LogService.error(TAG, "Invalid action: ".concat(action));
        return false;
    }

    public final void onWebViewUpdateClick(DialogInterface dialog, int which) {
        // Index 1 is the update button of the popup built in showWebViewUpdatePopup. The listing
        // is opened with the intent limited to the store app's package, so a device without that
        // app lands in the catch and shows a generic error toast.
        if (which == 1) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                browserIntent.setPackage("com.android.vending");
                cordova.getActivity().startActivity(browserIntent);

            } catch (Exception e) {
                LogService.error(TAG, "isWebViewOutDated.onClick exception: ", e);
                ToastUtil.showToastForSdk(cordova.getActivity(),
                        cordova.getActivity().getString(R.string.jalromex_unknown_error), ToastDuration.LONG);
            }
        }
    }

    public final void showWebViewUpdatePopup() {

        // Only the update button is set. Dismissing the dialog any other way does nothing, and the
        // page's isWebViewOutDated call is not answered from here.
        MessageDraft textDto = new MessageDraft();
        textDto.title = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_warning);
        textDto.firstName = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_webview_update_request);
        textDto.visible = false;
        textDto.subtitle = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_update);
        AlertDialogUtil.showTextDialog(textDto, (Context) cordova.getActivity(), this::onWebViewUpdateClick);

    }

    /**
     * The major version of the system WebView ("96.0.4664.104" gives 96), 0 when it can't be read.
     */
    public final int getWebViewVersion() {
        android.content.pm.PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(cordova.getActivity());
        if (webViewPackage == null || webViewPackage.versionName == null) {
            return 0;
        }
        try {
            return Integer.parseInt(webViewPackage.versionName.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public final void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        videoViewFragment = new VideoViewFragment();
        // The fragment is added hidden into the call container so it exists before setVideoView
        // and showVideoView need its views. commitAllowingStateLoss lets the transaction go
        // through even after the activity has saved its state.
        if ((this.cordova != null) && (this.cordova.getActivity() != null) && (!videoViewFragment.isAdded()))
            this.cordova.getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.video_call_fragment_container, videoViewFragment)
                    .hide(videoViewFragment)
                    .commitAllowingStateLoss();

        // Under ActivityNavigator.lock, any earlier receiver is removed before a new one is
        // registered, so repeated initialization leaves only one registration. An unregister
        // failure, as when none exists yet, is ignored.
        synchronized (ActivityNavigator.lock) {
            try {
                ReceiverUtils.unregisterReceiver(
                        this.cordova.getActivity().getApplicationContext(),
                        closeReceiver
                );
            } catch (Exception ignored) {
            }
            closeReceiver = new CloseJalromexReceiver(this);
            ReceiverUtils.registerReceiver(
                    this.cordova.getActivity().getApplicationContext(),
                    closeReceiver,
                    new IntentFilter("io.jalromex.CLOSE_JALROMEX")
            );
        }

        // Posted to the UI thread because it adds a view to the WebView.
        this.cordova.getActivity().runOnUiThread(() -> addWaitingScreenView(cordova, webView));
    }

    public final void addWaitingScreenView(CordovaInterface cordova, CordovaWebView webView) {
        // A full-size, center-cropped image view placed on top of the WebView's children and
        // hidden until showCustomWaitingScreen; the image is
        // SessionConfig.waitingScreenResourceId.
        waitingScreenView = new AppCompatImageView(cordova.getActivity());
        waitingScreenView.setImageResource(SessionConfig.waitingScreenResourceId);
        waitingScreenView.setVisibility(View.GONE);
        waitingScreenView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        waitingScreenView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebView webViewContainer = (WebView) webView.getView();
        webViewContainer.addView(waitingScreenView);
        waitingScreenView.bringToFront();
    }

    public final void showInfoView(String name, String email, String phone, String productName, String platform) {
        LogService.info(TAG, "showInfoView fired");
        // The fields are set before the transaction, so the fragment already holds them when it
        // builds its view.
        infoFragment.name = name;
        infoFragment.email = email;
        infoFragment.phone = phone;
        infoFragment.productName = productName;
        infoFragment.platform = platform;
        getCordovaActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.ast_cordova_container, infoFragment)
                .commitAllowingStateLoss();
    }

    public final void hideInfoView() {
        getCordovaActivity().getSupportFragmentManager().beginTransaction()
                .remove(infoFragment)
                .commitAllowingStateLoss();
    }

    public final void initializeSdk() {
        LogService.debug(TAG, "initializeAndroidGlobals fired");
        ArrayList<String> enableLogs = new ArrayList<>();
        // Only tags in this list, compared in lower case, pass the logger besides error messages.
        enableLogs.add("WebRtcAudioRecordExternal".toLowerCase());

        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(cordova.getActivity().getApplicationContext())
                        .setInjectableLogger((s, severity, s1) -> {
                            // A message passes when it is an error or its tag is listed. Example:
                            // an LS_INFO message tagged "WebRtcAudioRecordExternal" is logged as
                            // info under "WEBRTC", while an LS_WARNING with any other tag is
                            // dropped.
                            if (severity == Logging.Severity.LS_ERROR || enableLogs.contains(s1.toLowerCase())) {

                                switch (severity) {
                                    case LS_VERBOSE: {
                                        LogService.trace("WEBRTC", s1 + ": " + s);
                                    }
                                    break;
                                    case LS_INFO: {
                                        LogService.info("WEBRTC", s1 + ": " + s);
                                    }
                                    break;
                                    case LS_WARNING: {
                                        LogService.warning("WEBRTC", s1 + ": " + s);
                                    }
                                    break;
                                    case LS_ERROR: {
                                        LogService.error("WEBRTC", s1 + ": " + s);
                                    }
                                    break;
                                    case LS_NONE: {
                                        LogService.debug("WEBRTC", s1 + ": " + s);
                                    }
                                    default:
                                        break;
                                }
                            }
                        }, Logging.Severity.LS_VERBOSE)
                        .createInitializationOptions()
        );

        // The flag is set before the factory is fetched; calling getFactory here makes the shared
        // factory exist for the track and source calls that follow.
        sdkInitialized = true;
        PeerConnectionFactoryHolder.getInstance().getFactory();
    }

    public final void stopRtcAudioManager() {
        RtcAudioManager.getInstance(cordova.getActivity().getApplicationContext()).stop();
    }

    public final void postStopRtcAudioManager() {
        LogService.debug(TAG, "stopRTCAudioManager");
        // Posted to the main looper, so callers on any thread stop the audio manager on the UI
        // thread.
        Handler handler = new Handler(cordova.getActivity().getApplicationContext().getMainLooper());
        handler.post(this::stopRtcAudioManager);
    }

    public final void initializeLocalAudioTrack() {
        LogService.debug(TAG, "initializeLocalAudioTrack");

        PeerConnectionFactory factory = PeerConnectionFactoryHolder.getInstance().getFactory();
        RtcAudioManager rtcAudioManager = RtcAudioManager.getInstance(cordova.getActivity());

        MediaConstraints audioConstraints = new MediaConstraints();
        LogService.debug("RTCAudioManager", "initializeAudioSource");
        // Reuses an existing audio source and track instead of creating duplicates, so repeated
        // calls only log warnings; the track id is the same on every call.
        if (rtcAudioManager.audioSource != null) {
            LogService.warning("RTCAudioManager", "audioSource is already initialized");
        } else {
            rtcAudioManager.audioSource = factory.createAudioSource(audioConstraints);
        }
        AudioSource audioSource = rtcAudioManager.audioSource;
        RtcAudioManager trackAudioManager = RtcAudioManager.getInstance(cordova.getActivity());
        LogService.debug("RTCAudioManager", "initializeAudioTrack");
        if (trackAudioManager.audioTrack != null) {
            LogService.warning("RTCAudioManager", "audioTrack is already initialized");
        } else {
            trackAudioManager.audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        }
    }

    public final void initializeLocalVideoTrack() {
        LogService.debug(TAG, "initializeLocalVideoTrack");
        LocalVideoManager.getInstance().dispose();
        // The camera is restarted unless the fragment's localVideoState is 2 and a source already
        // exists. The direction comes from videoViewConfig, or "front" before setVideoView has
        // run.
        if (videoViewFragment.localVideoState != 2 ||
                videoSource == null) {
            String cameraDirection = videoViewConfig != null ? videoViewConfig.cameraId.toLowerCase() : "front";
            startCamera(SessionConfig.cameraEnabled, cameraDirection, null);
        }
        // Ensures capture is running even when the existing camera was kept.
        if (!RTCCameraManager.isCapturerRunning())
            RTCCameraManager.startCapture();

        LocalVideoManager localVideoManager = LocalVideoManager.getInstance();
        VideoSource source = this.videoSource;
        JalromexSurfaceViewRenderer localRenderer = videoViewFragment.localRenderer;
        LogService.debug("LocalVideoManager", "createLocalVideoTrack");
        // A new track is built only when none exists and the manager's state is not 2; setting
        // state 2 afterwards blocks a second creation. The ProxyVideoSink forwards frames to the
        // fragment's local renderer, and its delegate is set under the sink's own lock.
        if (localVideoManager.track == null && localVideoManager.state != 2) {
            ProxyVideoSink sink = new ProxyVideoSink();
            synchronized (sink) {
                sink.delegate = localRenderer;
            }
            localVideoManager.track = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoTrack("ARDAMSv0", source);
            localVideoManager.track.addSink(sink);
            localVideoManager.track.setEnabled(true);
            localVideoManager.state = 2;
        }
    }

    public final void checkVideoCallAuthorizationStatus(final CallbackContext callbackContext, boolean camera, boolean microphone) {
        boolean permissionStatus;
        // An unrequested permission counts as granted: (false, false) answers OK, and (true,
        // false) depends only on the camera.
        if (camera)
            permissionStatus = SdkPermissionHelper.hasCameraPermission(cordova.getActivity());
        else
            permissionStatus = true;
        if (microphone)
            permissionStatus = permissionStatus && SdkPermissionHelper.hasMicrophonePermission(cordova.getActivity());
        if (!permissionStatus)
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        else
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public final void removeLocalViewAndTracks() {
        // Local video, camera and audio are released unconditionally, but the shared videoSource
        // only when the sessions map is empty.
        LocalVideoManager.getInstance().dispose();
        RTCCameraManager.dispose();
        RtcAudioManager rtcAudioManager = RtcAudioManager.getInstance(cordova.getActivity());
        rtcAudioManager.disposeAudioSource();
        rtcAudioManager.disposeAudioTrack();
        videoViewFragment.dispose();
        if (this.sessions.isEmpty()) {
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
        }
    }

    public final void disableScreenCaptureIfNeeded(boolean localVideoRequested) {

        boolean disableScreenCapture = SessionConfig.disableScreenCapture;

        // Without an activity, nothing is changed and the intended value is only logged.
        if (cordova.getActivity() == null) {
            LogService.error(TAG, "disableScreenCaptureIfNeeded getActivity() is null, could not" +
                    "set screen capture value to: " + disableScreenCapture);
            return;
        }

        // Screen capture is blocked only when the session config asks for it and local video is
        // requested. Example: disableScreenCapture true with localVideoRequested false clears
        // FLAG_SECURE. The final choice is mirrored into the fragment's secureEnabled.
        if (!localVideoRequested) {
            disableScreenCapture = false;
        }

        if (disableScreenCapture) {
            cordova.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        videoViewFragment.secureEnabled = disableScreenCapture;
    }

    public final void postDisableScreenCaptureIfNeeded(boolean localVideoRequested) {
        // Posted to the main looper because window flags are changed on the UI thread.
        Runnable uiRunnable = () -> disableScreenCaptureIfNeeded(localVideoRequested);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(uiRunnable);
    }

    public final void goBackToMainApplication() {
        cordova.getActivity().runOnUiThread(() -> {
            try {
                // The task is finished before listeners are told; a failure in either step is
                // logged.
                cordova.getActivity().finishAndRemoveTask();
                ASTEventManager.getInstance().notifyClose();
            } catch (Exception e) {
                LogService.error(TAG, "goBackToMainApplication error:", e);
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogService.debug(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Request codes match those passed by captureMedia (2) and pickMedia (3). A null intent
        // throws inside the try and is reported as an ERROR with the exception message. Result
        // codes other than OK and CANCELED send nothing.
        if (requestCode == 2) {
            LogService.debug(TAG, "handleCaptureMediaResult");
            try {
                Bundle result = intent.getExtras();
                if (result == null) {
                    captureMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while capturing media"));
                } else if (resultCode == Activity.RESULT_OK) {
                    String mediaUri = result.getString("mediaUri");
                    if (mediaUri != null) {
                        JSONObject object = createMediaFile(Uri.parse(mediaUri));
                        this.captureMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, object));
                    } else {
                        this.captureMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while capturing media"));
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A non-zero errorCode wins and is sent as {"code": n}; otherwise the
                    // errorMessage extra is sent, and otherwise a generic message.
                    int errorCode = result.getInt("errorCode");
                    String errorMessage = result.getString("errorMessage");
                    if (errorCode != 0) {
                        JSONObject e = new JSONObject();
                        try {
                            e.put("code", errorCode);
                            this.captureMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e));
                        } catch (Exception ex) {
                            LogService.error(TAG, "Error", ex);

                            this.captureMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ex.getMessage()));
                        }
                    } else if (errorMessage != null) {
                        this.captureMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorMessage));
                    } else {
                        this.captureMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while capturing media"));
                    }
                }
            } catch (Exception e) {
                LogService.error(TAG, "Error while handleCaptureMediaResult", e);
                this.captureMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            }
        } else if (requestCode == 3) {
            LogService.debug(TAG, "handlePickMediaResult");
            try {
                Bundle result = intent.getExtras();
                if (result == null) {
                    pickMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while picking media"));
                } else if (resultCode == Activity.RESULT_OK) {
                    String mediaUri = result.getString("mediaUri");
                    if (mediaUri != null) {
                        mediaUri = "file://" + mediaUri;
                        this.pickMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, mediaUri));
                    } else {
                        this.pickMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while picking media"));
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String errorMessage = result.getString("errorMessage");
                    if (errorMessage != null) {
                        this.pickMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorMessage));
                    } else {
                        this.pickMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while picking media"));
                    }
                }
            } catch (Exception e) {
                LogService.error(TAG, "Error while handlePickMediaResult", e);
                this.pickMediaCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            }
        }
    }

    public final JSONObject createMediaFile(Uri fileUri) {
        // A missing file yields lastModified 0 and size 0 from the File API rather than an error.
        File fp = new File(fileUri.getPath());
        JSONObject obj = new JSONObject();
        try {
            // File properties
            obj.put("name", fp.getName());
            // fullPath is "file:" plus the URI string, so "/storage/v.mp4" gives
            // "file:/storage/v.mp4".
            obj.put("fullPath", "file:" + fileUri.toString());
            obj.put("lastModifiedDate", fp.lastModified());
            obj.put("size", fp.length());

            // Determine the mime type
            String extension = MimeTypeMap.getFileExtensionFromUrl(fp.getAbsolutePath());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Audio and video types collapse to "audio" or "video"; any other type is kept whole,
            // such as "image/jpeg", and an unknown extension gives "unknown".
            if (mimeType != null) {
                // Determine whether it's audio, video, or other
                if (mimeType.startsWith("audio")) {
                    obj.put("type", "audio");
                } else if (mimeType.startsWith("video")) {
                    obj.put("type", "video");
                } else {
                    obj.put("type", mimeType);
                }
            } else {
                obj.put("type", "unknown");
            }

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                // setDataSource throws for a file it cannot open; the outer catch logs it and the
                // object is returned with the fields already set. The retriever is released in
                // every case.
                mediaMetadataRetriever.setDataSource(this.cordova.getContext(), fileUri);

                obj.put("lastModifiedDate", fp.lastModified());
                obj.put("size", fp.length());
            } finally {
                mediaMetadataRetriever.release();
            }

        } catch (Exception e) {
            LogService.error(TAG, "Error while createMediaFile", e);
        }
        return obj;
    }

    public final void captureMedia(boolean isVideo, CallbackContext callbackContext) {
        LogService.debug(TAG, "captureMedia fired");
        // The callback waits in this field until onActivityResult; a second capture started before
        // the first returns replaces it.
        this.captureMediaCallback = callbackContext;
        Intent intent = new Intent(this.cordova.getActivity(), CameraActivity.class);
        intent.putExtra("isVideo", isVideo);
        // Passing this plugin to startActivityForResult routes the result to its own
        // onActivityResult.
        this.cordova.startActivityForResult(this, intent, 2);
    }

    public final void pickMedia(CallbackContext callbackContext) {
        LogService.debug(TAG, "pickMedia fired");
        this.pickMediaCallback = callbackContext;
        Intent intent = new Intent(this.cordova.getActivity(), MediaPickerActivity.class);
        this.cordova.startActivityForResult(this, intent, 3);
    }

    public final void captureFrame(long appointmentId) {
        LogService.debug(TAG, "captureFrame fired");
        // execute has just set pendingCallback to this call's callback, so copying it binds the
        // upload result to this request.
        frameCaptureCallback = pendingCallback;
        VideoFrameSink videoFrameCallback = videoFrame -> uploadCapturedFrame(appointmentId, videoFrame);
        // Installing a processor on videoSource starts the capture; each frame passed to the
        // VideoFrameSink goes to uploadCapturedFrame. videoSource must exist, or this throws.
        videoSource.setVideoProcessor(new PhoneRtcVideoProcessor(this, videoFrameCallback));
    }

    /**
     * The frame is converted to JPEG bytes and released at once, so it is never held during the
     * network calls. The result goes to the callback of the captureFrame call that installed the
     * processor.
     */
    public final void uploadCapturedFrame(long appointmentId, VideoFrame videoFrame) {
        byte[] currentFrame = FrameCaptureManager.imageFromVideoFrame(videoFrame);
        videoFrame.release();
        // Read once, so the whole upload answers the same callback even if captureFrame is called
        // again meanwhile.
        CallbackContext pendingCallback = frameCaptureCallback;
        if (currentFrame != null) {
            try {
                long timestamp = new Date().getTime();
                String fileName = timestamp + ".jpg";
                int fileLength = currentFrame.length;
                String fileClientId = UUID.randomUUID().toString();
                String destination = EndpointPreferences.getMobileServiceEndpoint(cordova.getContext());
                String token = TokenStorage.getAuthToken(cordova.getContext());
                // The server's chunk size arrives as a decimal string; a body that is not a number
                // throws and is reported as an ERROR.
                ApiResponse chunkSizeResponse = FileService.getChunkSize(destination, token);
                if (chunkSizeResponse.successful) {
                    int chunkSize = Integer.parseInt(chunkSizeResponse.responseBody);
                    // Number of chunks, rounded up: 250,000 bytes with 100,000-byte chunks gives
                    // ceil(2.5) = 3.
                    int totalChunk = (int) Math.ceil((double) fileLength / (double) chunkSize);
                    JSONObject data = new JSONObject()
                            .put("appointmentId", appointmentId)
                            .put("binaryType", "IMAGE")
                            .put("contentType", "image/jpeg")
                            .put("fileName", fileName);

                    // A binary record is created first; its id ties the chunks sent next to that
                    // record.
                    ApiResponse binaryResponse = AppointmentBinaryClient.create(destination, data, token);

                    if (binaryResponse.successful) {
                        String appointmentBinaryResponse = binaryResponse.responseBody;
                        long fileBinaryId = new JSONObject(appointmentBinaryResponse).getLong("id");
                        // The upload starts at chunk 0. A non-null result is the frame id as a
                        // Long, sent both to the page and to the native event handler.
                        Object responseProcess = FileService.sendImageFile(0, chunkSize, totalChunk, currentFrame, fileName, fileClientId, fileBinaryId, appointmentId, destination, token);

                        if (responseProcess != null) {
                            pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.OK, ((Long) responseProcess).longValue()));
                            ASTEventManager eventManager = ASTEventManager.getInstance();
                            long frameId = (Long) responseProcess;
                            if (eventManager.eventHandler != null) {
                                LogService.debug("ASTEventManager", "sending ON_CAPTURE_FRAME event");
                                eventManager.eventHandler.onCaptureFrame(frameId);
                            }
                        } else
                            pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while uploading image"));
                    } else {
                        LogService.error(TAG, "Error creatingAppointmentBinaryResponse: " + binaryResponse);
                        pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while creating appointment binary"));
                    }
                } else {
                    LogService.error(TAG, "Error chunkSizeResponse: " + chunkSizeResponse);
                    pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error while getting chunk size"));
                }
            } catch (Exception e) {
                LogService.error(TAG, "captureFrame error: ", e);
                pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            }
        } else {
            LogService.debug(TAG, "captureFrame : failed to create jpeg data");
            pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to create jpeg data"));
        }
    }

    /**
     * Open peer connections are closed and local media released before the receiver is removed and
     * the video room destroyed (unless the page's destroySession already ended its Janus session).
     */
    @Override
    public final void onDestroy() {
        LogService.debug(TAG, "onDestroy");
        // Each session's peer connection is closed, but the entries stay in the map.
        for (Map.Entry<UUID, RtcSession> entry : this.sessions.entrySet())
            if (entry.getValue().peerConnection != null) {
                entry.getValue().peerConnection.close();
            }
        RtcAudioManager.getInstance(cordova.getActivity()).disposeAudioSource();
        RtcAudioManager.getInstance(cordova.getActivity()).disposeAudioTrack();
        LocalVideoManager.getInstance().dispose();
        videoViewFragment.dispose();
        try {
            // An unregister failure is ignored so the rest of the teardown still runs.
            ReceiverUtils.unregisterReceiver(cordova.getActivity().getApplicationContext(), closeReceiver);
        } catch (Exception ignored) {
        }

        // Created if absent so its janusHandler can be read; a fresh communicator has none, which
        // skips the destroy.
        if (JanusCordovaCommunicator.instance == null)
            JanusCordovaCommunicator.instance = new JanusCordovaCommunicator();
        JanusVideoRoomHandler janusHandler = JanusCordovaCommunicator.instance.janusHandler;
        if (janusHandler != null && janusHandler.janusSession != null) {
            Boolean destroyAll = Boolean.TRUE;
            LogService.debug("ASTJanusVideoRoomHandler", "destroy");
            janusHandler.janusSession.destroy(destroyAll, destroyAll, destroyAll, destroyAll);
        }
        // The base class is called last, after the plugin's own resources are released.
        super.onDestroy();
    }

    public final void checkLocationPermissions(final AppCompatActivity activity, final CallbackContext callbackContext) {
        // The listener's argument is a "denied" flag: false leads to a location lookup, and true
        // leads to the enable-location dialog and an error.
        final CallbackListener listener = objects -> onLocationPermissionResult(activity, callbackContext, objects);
        LogService.debug(TAG, "checkLocationPermissions fired");
        AppCompatActivity cordovaActivity = cordova.getActivity();
        boolean hasPermissions = true;
        // All LOCATION permissions must be held. If any is missing, the whole group is requested
        // under code 0, and the result reaches locationCallback in onRequestPermissionResult.
        for (String permission : PermissionType.LOCATION.permissions) {
            hasPermissions = hasPermissions && SdkPermissionHelper.hasPermission(cordovaActivity, permission);
        }
        if (hasPermissions) {
            LogService.debug(TAG, "Location permissions were granted");
            listener.onResponse(false);
        } else {
            try {
                LogService.debug(TAG, "Asking for location permissions");
                locationCallback = listener;
                PermissionHelper.requestPermissions(this, 0, PermissionType.LOCATION.permissions);
            } catch (Exception e) {
                LogService.error(TAG, "Not all location permissions were granted", e);
            }
        }
    }

    public final void onLocationPermissionResult(AppCompatActivity activity, CallbackContext callbackContext, Object[] objects) {
        // Cleared first, so a later permission result with request code 0 cannot call this
        // listener again.
        locationCallback = null;
        JSONObject error = new JSONObject();
        if ((Boolean) objects[0]) {
            LocationHelper.showEnableLocationDialogOnUiThread(activity);
            try {
                // Code 1 with "Location permission denied." is sent on denial; on the granted path
                // the same empty error object is handed to PhoneRtcLocationCallback together with
                // the callback.
                error.put("code", 1);
                error.put("message", "Location permission denied.");
            } catch (JSONException e) {
                LogService.error(TAG, "Error: " + e.getMessage(), e);
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
        } else {
            LocationHelper.requestLastLocation(activity, new PhoneRtcLocationCallback(callbackContext, error));
        }
    }

    @Override
    public final void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> permissionNeeded = new ArrayList<>();
        // Collects every permission the user denied, in request order.
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                permissionNeeded.add(permissions[i]);
            }
        }
        PluginResult result;
        if (!permissionNeeded.isEmpty()) {
            // The result names what was denied: camera and microphone together give "camera_mic",
            // one of them gives "camera" or "microphone", and anything else a bare ERROR. Example:
            // denying only the microphone in a camera-and-microphone request sends ERROR
            // "microphone".
            if (permissionNeeded.contains(PermissionType.CAMERA.permissions[0]) && permissionNeeded.contains(PermissionType.MICROPHONE.permissions[0]))
                result = new PluginResult(PluginResult.Status.ERROR, "camera_mic");
            else if (permissionNeeded.contains(PermissionType.CAMERA.permissions[0]))
                result = new PluginResult(PluginResult.Status.ERROR, "camera");
            else if (permissionNeeded.contains(PermissionType.MICROPHONE.permissions[0]))
                result = new PluginResult(PluginResult.Status.ERROR, "microphone");
            else
                result = new PluginResult(PluginResult.Status.ERROR);
            // Request code 0 is location; its listener gets true for any denial and false when all
            // are granted.
            if (requestCode == 0)
                if (locationCallback != null) locationCallback.onResponse(true);

        } else {
            result = new PluginResult(PluginResult.Status.OK);
            if (requestCode == 0)
                if (locationCallback != null) locationCallback.onResponse(false);
        }
        // Whatever the request code, a stored permissionCallback is answered once and then
        // cleared.
        if (this.permissionCallback != null) {
            this.permissionCallback.sendPluginResult(result);
            this.permissionCallback = null;
        }
    }

    public final void checkBluetoothPermissions(CallbackContext callbackContext) {
        LogService.trace(TAG, "checkBluetoothPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Precisely result greater than 30
            LogService.trace(TAG, "Device's Android version is 12 or higher. Checking for dangerous bluetooth permissions");
            boolean hasPermissions = true;
            for (String permission : PermissionType.DANGEROUS_BLUETOOTH.permissions) {
                hasPermissions = hasPermissions && SdkPermissionHelper.hasPermission(cordova.getActivity(), permission);
            }
            if (hasPermissions) {
                LogService.debug(TAG, "All Bluetooth Permissions were granted");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } else {
                try {
                    // Prompts only on the first call that finds a permission missing; later calls
                    // answer ERROR until the permissions are granted another way.
                    if (!bluetoothPermissionDenied) {
                        LogService.debug(TAG, "Asking for Bluetooth permissions");
                        permissionCallback = callbackContext;
                        bluetoothPermissionDenied = true;
                        PermissionHelper.requestPermissions(this, 2, PermissionType.DANGEROUS_BLUETOOTH.permissions);
                    } else {
                        LogService.warning(TAG, "Bluetooth Permissions were denied before");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    }
                } catch (Exception e) {
                    LogService.warning(TAG, "Not all Bluetooth permissions were granted");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    LogService.warning(TAG, e.getMessage());
                }
            }
        } else {
            // Below API level 31 only the install-time BLUETOOTH permission is checked, and
            // nothing is requested.
            if (SdkPermissionHelper.hasPermission(cordova.getActivity(), Manifest.permission.BLUETOOTH)) {
                LogService.trace(TAG, "Bluetooth permission granted");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } else {
                LogService.warning(TAG, "Bluetooth permission not granted");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        }
    }

    public final void checkStoragePermissions(CallbackContext callbackContext) {
        LogService.trace(TAG, "checkStoragePermissions");
        boolean hasPermission;
        // When the system photo picker exists, no storage permission is needed and OK is sent at
        // once.
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(cordova.getActivity())) {
            hasPermission = true;
        } else {
            AppCompatActivity activity = cordova.getActivity();
            hasPermission = true;
            for (String permission : PermissionType.DANGEROUS_STORAGE.permissions) {
                hasPermission = hasPermission && SdkPermissionHelper.hasPermission(activity, permission);
            }
        }

        if (hasPermission) {
            LogService.debug(TAG, "Storage Permissions were granted");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            try {
                LogService.debug(TAG, "Asking for Storage permissions");
                permissionCallback = callbackContext;
                // Request code 4; the answer arrives through onRequestPermissionResult.
                PermissionHelper.requestPermissions(this, 4, PermissionType.DANGEROUS_STORAGE.permissions);
            } catch (Exception e) {
                LogService.error(TAG, "Not all Storage permissions were granted", e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        }
    }

    public final void checkNotificationPermissions(final CallbackContext callbackContext) {
        // Notification permissions should be checked in Android 13 above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LogService.trace(TAG, "checkNotificationPermissions");
            // Finding the permission granted also sets the flag, so if it is revoked later the
            // next call answers ERROR without prompting.
            if (PermissionHelper.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
                LogService.trace(TAG, "Notification permission granted");
                notificationPermissionRequested = true;
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } else {
                try {
                    if (!notificationPermissionRequested) {
                        LogService.debug(TAG, "Asking for Notification permissions");
                        permissionCallback = callbackContext;
                        notificationPermissionRequested = true;
                        // Request code 3; the answer arrives through onRequestPermissionResult.
                        PermissionHelper.requestPermission(this, 3, PermissionType.POST_NOTIFICATION.permissions[0]);
                    } else {
                        LogService.error(TAG, "Notification Permissions were denied before");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    }
                } catch (Exception e) {
                    LogService.error(TAG, "Not all Notification permissions were granted", e);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        } else {
            LogService.debug(TAG, "This device doesn't need notification permission");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
    }

    public final void checkAlarmPermissions(final CallbackContext callbackContext) {
        // Check alarm permissions in Android 12 S above
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            LogService.debug(TAG, "This device doesn't need alarm permission");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            return;
        }
        LogService.trace(TAG, "checkAlarmPermission");
        // Above API level 31 exact alarms need a special access that the user grants in settings;
        // canScheduleExactAlarms tells whether it is held.
        if(cordova.getActivity().getSystemService(AlarmManager.class).canScheduleExactAlarms()){
            LogService.trace(TAG, "Alarm permission granted");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
        else{
            try {
                String fragmentInfoMessage = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_enable_alarm);
                // Without that access, a PermissionFragment with a localized message is laid over
                // the WebView's container; this path sends no result, and the callback stays open.
                settingsPermissionFragment = new PermissionFragment(fragmentInfoMessage, PermissionType.SCHEDULE_EXACT_ALARM);
                FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
                if (!settingsPermissionFragment.isAdded()) {
                    fragmentManager.beginTransaction()
                            .add(webView.getView().getId(), settingsPermissionFragment)
                            .commitAllowingStateLoss();
                }
            } catch (Exception e) {
                LogService.error(TAG, "Not all Alarm permissions were granted", e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        }

    }

    public final void checkFullScreenIntentPermissions(final CallbackContext callbackContext) {
        // Full screen intent permission is checked above Android 13
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            LogService.debug(TAG, "This device doesn't need full screen intent permission");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            return;
        }
        LogService.trace(TAG, "checkFullScreenIntentPermissions");
        NotificationManager notificationManager = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // canUseFullScreenIntent needs API level 34, which the earlier check guarantees.
        if (notificationManager.canUseFullScreenIntent()) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            try {
                String fragmentInfoMessage = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_enable_full_screen_notification);
                // Same explanation fragment flow as checkAlarmPermissions, with the full-screen
                // message; this path sends no result.
                settingsPermissionFragment = new PermissionFragment(fragmentInfoMessage, PermissionType.USE_FULL_SCREEN_INTENT);
                FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
                if(!settingsPermissionFragment.isAdded()) {
                    fragmentManager.beginTransaction()
                            .add(webView.getView().getId(), settingsPermissionFragment)
                            .commitAllowingStateLoss();
                }
            } catch (Exception e) {
                LogService.error(TAG, "Not full Screen intent permissions were granted", e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        }
    }

    public final void hideSettingsPopup(){
        // Only above API level 33 is the fragment removed, and only when the static permissionType
        // is USE_FULL_SCREEN_INTENT, so an alarm explanation stays in place. The open dialog is
        // dismissed before the fragment is removed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            LogService.debug(TAG, "this device version does not use settingsPermissionFragment");
            return;
        }
        Fragment settingsFragment = settingsPermissionFragment;
        if(settingsFragment != null && settingsFragment.isAdded()) {
            if (PermissionFragment.permissionType == PermissionType.USE_FULL_SCREEN_INTENT && settingsFragment.getActivity() != null) {
                AlertDialogUtil.dismissDialog();
                settingsFragment.getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(settingsFragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    public final void hideVideoView() {
        VideoViewFragment fragment = this.videoViewFragment;
        LogService.debug("VideoViewFragment", "hideVideoFragment");
        // The fragment is hidden through its own activity, while the local renderer and layout are
        // hidden even when the fragment is detached.
        if (fragment.getActivity() != null) {
            fragment.getActivity().getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
        LogService.debug("VideoViewFragment", "hideLocalView");
        fragment.localRenderer.setVisibility(View.GONE);
        fragment.localVideoLayout.setVisibility(View.GONE);
    }

    public final void showVideoView(JSONArray args) {
        try {
            if (args.getBoolean(0)) {
                LogService.debug("VideoViewFragment", "showLocalView");
                videoViewFragment.localRenderer.setVisibility(View.VISIBLE);
                videoViewFragment.localVideoLayout.setVisibility(View.VISIBLE);
            }
            LogService.debug("VideoViewFragment", "showRemoteViews");
            // The remote container is made visible first; then the fragment is shown, or added to
            // the call container when it is not attached.
            videoViewFragment.videoViewContainer.setVisibility(View.VISIBLE);
            LogService.debug("VideoViewFragment", "showVideoFragment");
            if (videoViewFragment.getActivity() != null) {
                FragmentManager fragmentManager = videoViewFragment.getActivity().getSupportFragmentManager();
                if (videoViewFragment.isAdded()) {
                    fragmentManager.beginTransaction().show(videoViewFragment).commitAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction().add(R.id.video_call_fragment_container, videoViewFragment)
                            .commitAllowingStateLoss();
                }
            }
        } catch (JSONException e) {
            LogService.error(TAG, "action.equals(\"showVideoView\")", e);
        }
    }

    public final void askVideoCallPermissions(final CallbackContext callbackContext, boolean camera, boolean microphone) {
        LogService.trace(TAG, "askVideoCallPermissions");
        ArrayList<String> permissionNeeded = new ArrayList<>();
        // The microphone is checked before the camera. An earlier, still-missing request for
        // either one ends the call with that permission's name as the error.
        if (microphone) {
            if (!SdkPermissionHelper.hasPermission(cordova.getActivity(),
                    PermissionType.MICROPHONE.permissions[0])) {
                if (microphonePermissionDenied) {
                    LogService.error(TAG, "Microphone permission was denied before");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "microphone"));
                    return;
                }
                permissionNeeded.add(PermissionType.MICROPHONE.permissions[0]);
                // The flag is set as the request is built, so a second call while the permission
                // is still missing returns the error without prompting.
                microphonePermissionDenied = true;
            }
        }
        if (camera) {
            if (!SdkPermissionHelper.hasPermission(cordova.getActivity(),
                    PermissionType.CAMERA.permissions[0])) {
                if (cameraPermissionDenied) {
                    LogService.error(TAG, "Camera permission was denied before");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "camera"));
                    return;
                }
                permissionNeeded.add(PermissionType.CAMERA.permissions[0]);
                cameraPermissionDenied = true;
            }
        }
        // Example: a first call with both missing requests both under code 1; if both are denied,
        // the page receives "camera_mic".
        if (!permissionNeeded.isEmpty()) {
            permissionCallback = callbackContext;
            PermissionHelper.requestPermissions(this, 1, permissionNeeded.toArray(new String[0]));
        }
    }

    public final void checkForUpdates(String webViewVersionRequired, String webViewVersionRecommended, CallbackContext callbackContext) {
        String packageName = cordova.getActivity().getApplicationContext().getPackageName();
        // Only one specific application package takes part in update checks; every other app
        // receives "NO_UPDATE".
        if (!"com.nayah.jalromex".equals(packageName)) {
            callbackContext.success("NO_UPDATE");
            return;
        }
        // Both version strings must be given. A required update takes precedence, and the
        // recommended check runs only when none is required.
        if (!StringUtils.isNullOrEmpty(webViewVersionRequired) && !StringUtils.isNullOrEmpty(webViewVersionRecommended)) {
            boolean isForceUpdateRequired = ASTUpdateManager.getInstance().checkForRequiredUpdates(cordova.getActivity().getApplicationContext(), true, true, webViewVersionRequired, webViewVersionRecommended);

            if (isForceUpdateRequired) {
                ASTUpdateManager.getInstance().showUpdateRequiredDialog(cordova.getActivity(), "https://play.google.com/store/apps/details?id=com.nayah.jalromex", objects -> onRequiredUpdateResult(callbackContext, objects));
            } else {
                boolean isUpdateRecommended = ASTUpdateManager.getInstance().checkForRecommendedUpdates(cordova.getActivity().getApplicationContext(), true, true, webViewVersionRequired, webViewVersionRecommended);
                if (isUpdateRecommended) {
                    ASTUpdateManager.getInstance().showUpdateRecommendedDialog(cordova.getActivity(), "https://play.google.com/store/apps/details?id=com.nayah.jalromex", objects -> onRecommendedUpdateResult(callbackContext, objects));
                } else {
                    callbackContext.success("NO_UPDATE");
                }
            }
        } else {
            callbackContext.success("NO_UPDATE");
        }
    }

    public static void onRecommendedUpdateResult(CallbackContext callbackContext, Object[] objects) {
        // objects[0] tells whether the update button was pressed.
        boolean clickedUpdateButton = (boolean) objects[0];
        if (clickedUpdateButton) {
            callbackContext.success("CLICKED_RECOMMENDED_UPDATE");
        } else {
            callbackContext.success("DENIED_RECOMMENDED_UPDATE");
        }
    }

    public static void onRequiredUpdateResult(CallbackContext callbackContext, Object[] objects) {
        boolean clickedUpdateButton = (boolean) objects[0];
        if (clickedUpdateButton) {
            callbackContext.success("CLICKED_REQUIRED_UPDATE");
        } else {
            callbackContext.success("DENIED_REQUIRED_UPDATE");
        }
    }

    public final void showPermissionInfoPage(final CallbackContext callbackContext, boolean camera, boolean microphone) {
        // The page receives OK when the fragment calls the listener. The fragment is added on
        // android.R.id.content under a fixed tag, which the other branches use to find an older
        // copy.
        PermissionInfoFragment permissionInfoFragment = new PermissionInfoFragment(cordova.getActivity(), camera, microphone,
                objects -> callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK)));
        AppCompatActivity activity = permissionInfoFragment.activity;
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (!permissionInfoFragment.isAdded()) {
                fragmentManager.beginTransaction().add(android.R.id.content, permissionInfoFragment, "PermissionInfoFragment")
                        .commitAllowingStateLoss();
            } else {
                Fragment existingFragment = fragmentManager.findFragmentByTag("PermissionInfoFragment");
                if (existingFragment != null) {
                    fragmentManager.beginTransaction().remove(existingFragment)
                            .add(android.R.id.content, permissionInfoFragment, "PermissionInfoFragment")
                            .commitAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction().add(android.R.id.content, permissionInfoFragment, "PermissionInfoFragment")
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    public final void showUpdatePopup(final String message, final String subtitle, final CallbackContext callbackContext) {

        MessageDraft textDto = new MessageDraft();
        textDto.title = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_warning);
        textDto.firstName = message;
        textDto.visible = false;
        textDto.subtitle = subtitle;
        // A cancel button is added only when redirectToMainApplication is set.
        if (SessionConfig.redirectToMainApplication) {
            textDto.caption = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_cancel);
        }
        AlertDialogUtil.showTextDialog(textDto, (Context) cordova.getActivity(), (dialog, which) -> {
            // Index 1, the main button, answers OK with true; index 2 only dismisses the dialog,
            // and the callback stays open.
            if (which == 1) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            } else if (which == 2) {
                dialog.dismiss();
            }
        });
        // The positive button is recolored after the dialog exists, to RGB (0, 153, 255).
        ColorStateList colorState = ColorStateList.valueOf(Color.rgb(0, 153, 255));
        if (AlertDialogUtil.currentDialog != null)
            AlertDialogUtil.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorState);
    }

    public final void showReconnectPopup(final CallbackContext callbackContext) {
        LogService.debug(TAG, "showReconnectPopup");
        try {
            // The strings are resolved on the calling thread and the dialog is built on the UI
            // thread; a failure is logged and no result is sent.
            String message = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_connection_error);
            String subtitle = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_reconnect);
            cordova.getActivity().runOnUiThread(() -> showUpdatePopup(message, subtitle, callbackContext));
        } catch (Exception e) {
            LogService.error(TAG, "show reconnect popup error: ", e);
        }
    }

    public final void showPolicyPopup(final CallbackContext callbackContext, String policyId, String policyKey, String languageValue, Integer participantId) {
        Runnable uiRunnable = () -> displayPolicyInfo(callbackContext, policyKey, languageValue, policyId, participantId);
        // Posted to the main looper because displayPolicyInfo builds and shows a dialog.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(uiRunnable);
    }

    public final void showLoadingSpinner(){
        LogService.debug(TAG, "showLoadingSpinner fired!");
        FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
        if(!loadingSpinnerFragment.isAdded()){
            // The spinner is hosted in the first child of the container, so that child must exist
            // and carry an id.
            ViewGroup view = (ViewGroup) cordova.getActivity().findViewById(R.id.ast_cordova_container);
            fragmentManager
                    .beginTransaction()
                    .add(view.getChildAt(0).getId(), loadingSpinnerFragment)
                    .commitAllowingStateLoss();
        }
    }

    public final void hideLoadingSpinner(){
        LogService.debug(TAG, "hideLoadingSpinner fired!");
        FragmentManager fragmentManager = cordova.getActivity().getSupportFragmentManager();
        if(loadingSpinnerFragment.isAdded()) {
            fragmentManager
                    .beginTransaction()
                    .remove(loadingSpinnerFragment)
                    .commitAllowingStateLoss();
        }
    }

    public final void startActivationTracker(){
        LogService.debug(TAG, "startActivationTracker fired!");
        // Start and stop both go through startService; the service tells them apart by the action
        // string.
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), ASTActivationTrackerService.class).setAction("START_ACTIVATION_TRACKER");
        cordova.getActivity().getApplicationContext().startService(intent);
    }

    public final void stopActivationTracker(){
        LogService.debug(TAG, "stopActivationTracker fired!");
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), ASTActivationTrackerService.class).setAction("STOP_ACTIVATION_TRACKER");
        cordova.getActivity().getApplicationContext().startService(intent);
    }

    public final void showLinkNotificationPopup(final CallbackContext callbackContext, JSONObject notificationData) throws JSONException {
        LogService.debug(TAG, "showLinkNotificationPopup");
        // All six keys are required; a missing one throws JSONException before any dialog appears.
        String labelText = notificationData.getString("labelText");
        String saveButtonText = notificationData.getString("saveButtonText");
        String appointmentId = notificationData.getString("appointmentId");
        String token = notificationData.getString("token");
        String serviceEndpoint = notificationData.getString("serviceEndpoint");
        String emptyMessage = notificationData.getString("emptyMessage");
        cordova.getActivity().runOnUiThread(() -> showLinkNotificationDialog(labelText, saveButtonText, emptyMessage, notificationData, callbackContext, appointmentId, token, serviceEndpoint));
    }

    public final void showLinkNotificationDialog(String labelText, String saveButtonText, String emptyMessage, JSONObject notificationData,
                                            final CallbackContext callbackContext, String appointmentId, String token, String serviceEndpoint) {
        // The input dialog's listener receives the entered text as objects[0].
        InputDialogHelper inputDialogHelper = new InputDialogHelper(labelText);
        inputDialogHelper.showInputDialog(cordova.getActivity(), saveButtonText, objects -> onLinkNotificationResult(emptyMessage, notificationData, callbackContext, appointmentId, token, serviceEndpoint, objects));
        // The window of the dialog returned by showBuilderDialog is centered on screen.
        Window window = AlertDialogUtil.showBuilderDialog(cordova.getActivity()).getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
    }

    public final void onLinkNotificationResult(String emptyMessage, JSONObject notificationData, CallbackContext callbackContext, String appointmentId, String token, String serviceEndpoint, Object[] objects) {
        String notificationLink = (String) objects[0];
        // Whitespace-only text counts as empty: "   " trims to length 0, so a toast shows and the
        // dialog opens again, with the callback still held open by the kept NO_RESULT.
        if (notificationLink.trim().length() == 0) {
            ToastUtil.showToastForSdk(cordova.getActivity(), emptyMessage, ToastDuration.LONG);
            try {
                showLinkNotificationPopup(callbackContext, notificationData);
            } catch (Exception e) {
                LogService.error(TAG, "linkNotificationComponent.setPositiveButton.showLinkNotificationPopup", e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        } else {
            try {
                // A failing send answers ERROR and returns before anything is stored, so the next
                // check shows the dialog again.
                LinkNotificationService.sendLinkNotification(appointmentId, notificationLink, token, serviceEndpoint);
            } catch (Exception e) {
                LogService.error(TAG, "sendLinkNotification", e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                return;
            }
            // Stored so a later checkLinkAndSendNotification for the same appointment answers OK
            // without a dialog.
            CallPrefs.saveLinkNotification(cordova.getActivity().getApplicationContext(), appointmentId);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        }
    }

    public final void displayPolicyInfo(CallbackContext callbackContext, String policyId, String policyKey, String languageValue, Integer participantId) {
        try {
            final CallbackListener approveCallback = objects -> {
                // objects[0] true answers OK and false answers ERROR.
                if ((Boolean) objects[0]) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                } else
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            };
            // The reject listener receives the component itself, so the reject dialog can show it
            // again.
            final CallbackListener rejectCallback = objects -> {
                showPolicyRejectMessage((PolicyInfoComponent) objects[0], callbackContext);
            };
            final CallbackListener cancelCallback = objects -> callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            PolicyInfoComponent customerLegalInfoComponent =
                    new PolicyInfoComponent.Builder(cordova.getActivity(), policyId, policyKey)
                            .setDeviceId(DeviceUtil.getDeviceId(cordova.getActivity()))
                            .setLanguageValue(languageValue)
                            .setParticipantId(participantId)
                            .setPositiveButtonCallback(approveCallback)
                            .setNegativeButtonCallback(rejectCallback)
                            .setCancelCallback(cancelCallback)
                            .build();

            // The dialog is skipped and approval sent at once when no policy is defined, when
            // showing is turned off, or when the policy was approved before and need not be shown
            // every time.
            if (customerLegalInfoComponent.hasNoPolicyDefined()) {
                approveCallback.onResponse(Boolean.TRUE);
            } else if (!customerLegalInfoComponent.isShowCustomerLegalInfo()) {
                approveCallback.onResponse(Boolean.TRUE);
            } else if (!customerLegalInfoComponent.isAlwaysShowCustomerLegalInfo() && customerLegalInfoComponent.isApprovedBefore()) {
                approveCallback.onResponse(Boolean.TRUE);
            } else {
                customerLegalInfoComponent.show(cordova.getActivity());
            }
        } catch (Exception e) {
            LogService.error(TAG, "showPolicyPopup", e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    public final void showPolicyRejectMessage(PolicyInfoComponent policyInfoComponent, CallbackContext callbackContext) {
        try {
            String message = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_usage_policy_info_reject_message);
            String subtitle = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_reconnect);
            String cancelText = LocaleManager.getInstance().getLocalizedResources(cordova.getActivity()).getString(R.string.jalromex_exit_noun);
            cordova.getActivity().runOnUiThread(() -> showPolicyRejectDialog(message, subtitle, cancelText, policyInfoComponent, callbackContext));
        } catch (Exception e) {
            LogService.error(TAG, "deny policy show reject message error: ", e);
        }
    }

    public final void showPolicyRejectDialog(String message, String subtitle, String cancelText, PolicyInfoComponent policyInfoComponent, CallbackContext callbackContext) {
        MessageDraft textDto = new MessageDraft();
        textDto.firstName = message;
        textDto.visible = false;
        textDto.subtitle = subtitle;
        textDto.caption = cancelText;
        textDto.enabled = true;
        AlertDialogUtil.showTextDialog(textDto, (Context) cordova.getActivity(), (dialog, which) -> onPolicyDialogClick(policyInfoComponent, callbackContext, dialog, which));
        ColorStateList colorState = ColorStateList.valueOf(Color.rgb(0, 153, 255));
        if (AlertDialogUtil.currentDialog != null)
            AlertDialogUtil.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorState);
        // Both buttons receive the same RGB (0, 153, 255) color once the dialog exists.
        colorState = ColorStateList.valueOf(Color.rgb(0, 153, 255));
        if (AlertDialogUtil.currentDialog != null)
            AlertDialogUtil.currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorState);
    }

    public final void onPolicyDialogClick(PolicyInfoComponent policyInfoComponent, CallbackContext callbackContext, DialogInterface dialog, int which) {
        // Index 1 reopens the policy, and index 2 records the rejection and answers ERROR; any
        // other index does nothing.
        if (which == 1) {
            dialog.dismiss();
            policyInfoComponent.show(cordova.getActivity());
        } else if (which == 2) {
            policyInfoComponent.setPolicyReject();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    public final void changeCameraDirection(final CallbackContext callbackContext, String cameraDirection) {
        // A kept NO_RESULT holds the callback open, and every later result for this request goes
        // through cameraSwitchCallback to onCameraDirectionChanged.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        final CallbackListener cameraSwitchCallback = objects -> onCameraDirectionChanged(callbackContext, objects);

        LogService.debug("RTCCameraManager", "switchCamera cameraFacing: " + RTCCameraManager.cameraDirection);

        // A dummy capturer cannot switch, which is reported with CAMERA_IS_CLOSED.
        if (RTCCameraManager.useDummyCapturer) {
            LogService.warning("RTCCameraManager", "switchCamera dummy capturer is running, cannot switch camera");
            RTCCameraManager.onSwitchCameraError("Using dummy capturer, cannot switch camera",
                    CameraErrorCode.CAMERA_IS_CLOSED, cameraSwitchCallback);
            return;
        }

        // A stopped capturer is restarted before switching.
        if (!RTCCameraManager.isCameraCapturerRunning) {
            LogService.warning("RTCCameraManager", "switchCamera capturer not running, will try to start capture");
            RTCCameraManager.startCapture();
        }

        // A switch already running returns here with the callback kept open and no further result.
        if (RTCCameraManager.switching) {
            LogService.debug("RTCCameraManager", "switchCamera already in progress, will not switch camera");
            return;
        }

        // The switching flag and the requested direction are stored before the capturer is asked.
        RTCCameraManager.switching = true;
        RTCCameraManager.cameraDirection = cameraDirection;

        VideoCapturer videoCapturer = RTCCameraManager.videoCapturer;
        if (videoCapturer instanceof CameraVideoCapturer) {
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;

            String[] deviceNames = RTCCameraManager.enumerator.getDeviceNames();

            LogService.debug("RTCCameraManager", "switchCamera cameraEnumerator.getDeviceNames(): " + Arrays.toString(deviceNames));

            int deviceCount = deviceNames.length;

            LogService.debug("RTCCameraManager", "switchCamera Camera Device Count: " + deviceCount);

            // With fewer than two cameras there is nothing to switch to, which is reported as
            // NOTHING_TO_SWITCH_TO.
            if (deviceCount < 2) {
                RTCCameraManager.onSwitchCameraError("Nothing to switch to",
                        CameraErrorCode.NOTHING_TO_SWITCH_TO, cameraSwitchCallback);

                LogService.error("RTCCameraManager", "Nothing to switch to");

                return;
            }

            // Switches to the first camera whose name matches the requested direction;
            // CameraSwitchCallback forwards the outcome to cameraSwitchCallback.
            cameraVideoCapturer.switchCamera(
                    new CameraSwitchCallback(cameraSwitchCallback),
                    RTCCameraManager.getFirstCameraName(RTCCameraManager.enumerator,
                            RTCCameraManager.cameraDirection)
            );
        }
    }

    public final void startCamera(boolean localVideoRequested, String cameraDirection, CallbackContext callbackContext) {
        LogService.debug(TAG, "startCamera");

        // A null direction falls back to the front camera.
        if (cameraDirection == null)
            cameraDirection = "front";

        // The old capturer and source are disposed before new ones are created, so only one camera
        // session and one source exist at a time.
        RTCCameraManager.dispose();

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        // the EGL context and application context are needed to initialize the camera manager
        EglBase.Context eglContext = EglUtils.getSharedEglContext();
        Context context = cordova.getActivity().getApplicationContext();

        LogService.debug("RTCCameraManager", "initialize state: ".concat(ManagerState.stateName(RTCCameraManager.state)));
        // State 2 triggers re-initialization: the state becomes 1, the direction resets to
        // "front", the application context is stored, the enumerator is created only once, and a
        // new SurfaceTextureHelper runs on "CaptureThread" sharing the EGL context.
        if (RTCCameraManager.state == 2) {
            RTCCameraManager.state = 1;
            RTCCameraManager.cameraDirection = "front";
            RTCCameraManager.context = context;
            LogService.debug("RTCCameraManager", "initializeCameraEnumerator");
            if (RTCCameraManager.enumerator == null) {
                RTCCameraManager.enumerator = new Camera2Enumerator(RTCCameraManager.context);
            }
            RTCCameraManager.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
        }

        // The first argument is true when video was not requested or the camera permission is
        // missing; checkCameraAvailability with the permission held passes false. The direction is
        // passed as given.
        VideoCapturer videoCapturer = RTCCameraManager.getVideoCapturer(
                !localVideoRequested ||
                        !SdkPermissionHelper.hasPermission(
                                cordova.getActivity(),
                                PermissionType.CAMERA.permissions[0]),
                cameraDirection);

        // Without a capturer the caller, when there is one, receives the error "false".
        if (videoCapturer == null) {
            if (callbackContext != null)
                callbackContext.error("false");
            return;
        }

        boolean bypassLobby = meetingLobbyEnabled && lobbyBypassed;
        videoViewFragment.initLocalView(bypassLobby);
        // The source is told whether the capturer is a screencast.
        videoSource = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoSource(videoCapturer.isScreencast());

        // The capturer's report in objects[0] maps to success or the error "false".
        // callbackContext is null when called from initializeLocalVideoTrack, and then the outcome
        // is only logged.
        final CallbackListener captureListener = objects -> {
            if ((Boolean) objects[0]) {
                if (callbackContext != null)
                    callbackContext.success();
                LogService.debug(TAG, "captureListener true");
            } else {
                if (callbackContext != null)
                    callbackContext.error("false");
                LogService.debug(TAG, "captureListener false");
            }
        };

        VideoSource source = videoSource;
        LogService.debug("RTCCameraManager", "initializeVideoCapturer");
        RTCCameraManager.captureListener = captureListener;
        // The capturer delivers its frames into the new source's observer.
        RTCCameraManager.videoCapturer.initialize(RTCCameraManager.surfaceTextureHelper, RTCCameraManager.context,
                source.getCapturerObserver());

        RTCCameraManager.startCapture();
    }

    public static void preloadSegmentation() {
        try {
            // Loads and initializes the segmentation class ahead of use; any Throwable, such as
            // the class being absent, is swallowed.
            Class.forName("com.google.mlkit.vision.segmentation.Segmentation");
        } catch (Throwable ignored) {

        }
    }

    public final void initializeLocalMedia(boolean audioRequested, boolean videoRequested) {
        // The factory is initialized before any track or source is created below.
        if (!sdkInitialized) {
            initializeSdk();
        }

        if (audioRequested) {
            // Each track is created only when missing, and failures are logged rather than
            // reported to the page.
            if (RtcAudioManager.getInstance(cordova.getActivity()).audioTrack == null) {
                try {
                    initializeLocalAudioTrack();
                } catch (Exception e) {
                    LogService.error(TAG, "initializeLocalAudioTrack catch: ", e);
                }
            }
        }

        if (videoRequested) {
            if (LocalVideoManager.getInstance().track == null) {
                try {
                    LogService.debug("VideoViewFragment", "showVideoFragment");
                    // The fragment is shown or added before the track is built, so its local
                    // renderer exists when the track's sink is attached.
                    if (videoViewFragment.getActivity() != null) {
                        FragmentManager fragmentManager = videoViewFragment.getActivity().getSupportFragmentManager();
                        if (videoViewFragment.isAdded()) {
                            fragmentManager.beginTransaction().show(videoViewFragment).commitAllowingStateLoss();
                        } else {
                            fragmentManager.beginTransaction().add(R.id.video_call_fragment_container, videoViewFragment)
                                    .commitAllowingStateLoss();
                        }
                    }
                    initializeLocalVideoTrack();
                } catch (Exception e) {
                    LogService.error(TAG, "initializeLocalVideoTrack catch: ", e);
                }
            }
        }

    }

    public final void showLocalView() {
        // Shows the preview and re-enables the track together; without a track, only a warning is
        // logged.
        if (LocalVideoManager.getInstance().track != null) {
            VideoTrack video = LocalVideoManager.getInstance().track;
            if (video != null)
                video.setEnabled(true);
            LogService.debug("VideoViewFragment", "showLocalView");
            videoViewFragment.localRenderer.setVisibility(View.VISIBLE);
            videoViewFragment.localVideoLayout.setVisibility(View.VISIBLE);
        } else {
            LogService.warning(TAG, "showLocalVideoView called when local video is null.");
        }
    }

    public final void hideLocalView() {
        // Hides the preview and disables the track together, so nothing is sent while hidden;
        // without a track, only a warning is logged.
        if (LocalVideoManager.getInstance().track != null) {
            VideoTrack video = LocalVideoManager.getInstance().track;
            if (video != null)
                video.setEnabled(false);
            LogService.debug("VideoViewFragment", "hideLocalView");
            videoViewFragment.localRenderer.setVisibility(View.GONE);
            videoViewFragment.localVideoLayout.setVisibility(View.GONE);
        } else {
            LogService.warning(TAG, "hideLocalVideoView called when local video is null.");
        }
    }

    public final void onCameraDirectionChanged(CallbackContext callbackContext, Object[] objects) {
        // objects holds [0] the success flag and [1] the direction, plus [2] the message and [3]
        // the CameraErrorCode on failure. Success updates the mirror and sends the direction;
        // failure sends {errorMessage, direction, errorCode}.
        boolean success = (boolean) objects[0];
        String cameraDirection = (String) objects[1];
        if (success) {
            videoViewFragment.updateLocalMirror();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, cameraDirection));
        } else {
            String errorMessage = (String) objects[2];
            CameraErrorCode errorCode = (CameraErrorCode) objects[3];
            JSONObject error = new JSONObject();
            try {
                error.put("errorMessage", errorMessage);
                error.put("direction", cameraDirection);
                error.put("errorCode", errorCode.value);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
            } catch (JSONException e) {
                LogService.error(TAG, "changeCameraDirection JSON Exception", e);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, cameraDirection));
            }
        }
    }

    public final void openInAppBrowser(final String url) {
        EventLogger.log("openInAppBrowser url: ", url, TAG);

        // The flag is set even when the URL is then rejected.
        inAppBrowserOpened = true;

        if (url != null && !url.toLowerCase().startsWith("http")) {
            LogService.warning(TAG, "openInAppBrowser url is not valid");
            return;
        }

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // NO_HISTORY keeps the tab out of the back stack once the user leaves it.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(cordova.getActivity(), Uri.parse(url));
    }

    public final void closeInAppBrowser() {
        LogService.debug(TAG, "closeInAppBrowser");
        // Reopens only after a tab was opened; SINGLE_TOP reuses the activity when it is already
        // on top instead of stacking a new instance.
        if (inAppBrowserOpened) {
            inAppBrowserOpened = false;
            Intent intent = new Intent(cordova.getActivity(), ASTCordovaActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            cordova.getActivity().startActivity(intent);
        }
    }

    public final void setOrientationListener(final CallbackContext callbackContext,
                                        final PluginResult orientationPortrait,
                                        final PluginResult orientationLandscape) {
        // The activity holds one configuration listener at a time, so a second
        // initOrientationChangeListener call replaces the first page callback.
        final CallbackListener checkWebViewDimensionsUpdate =
                objects -> postOrientationCheck(callbackContext, orientationPortrait, orientationLandscape);
        ((ASTCordovaActivity) cordova.getActivity()).configurationListener = checkWebViewDimensionsUpdate;

    }

    public final void postOrientationCheck(CallbackContext callbackContext,
                                      PluginResult orientationPortrait,
                                      PluginResult orientationLandscape) {
        LogService.debug(TAG, "checkWebViewDimensionsUpdate fired.");
        Object[] params = new Object[]{callbackContext, orientationPortrait, orientationLandscape};
        // The orientation is read 100 ms later by sendOrientationResult, with the same kept
        // results.
        CallbackUtils.postCallback(this::sendOrientationResult, 100L, params);
    }

    public final void sendOrientationResult(Object[] objects) {
        int orientation = cordova.getActivity().getResources().getConfiguration().orientation;
        CallbackContext cbContext = (CallbackContext) objects[0];
        // The same kept results are sent again each time; an undefined orientation sends nothing.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                cbContext.sendPluginResult((PluginResult) objects[1]);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                cbContext.sendPluginResult((PluginResult) objects[2]);
                break;
            default:
                break;
        }
    }


    public final void getNetworkStats(int index, Long previousPackets, CallbackListener listener) {
        if (sessions != null && sessions.size() > 0) {
            // Sessions are visited by position in the key set: the last position uses
            // BitrateStatsCallback, every earlier one StatsCollectorCallback, which receives this
            // plugin, the index and the packet count so far. Example with three sessions:
            // positions 0 and 1 use the collector and 2 the bitrate callback.
            RtcSession pcClient = (RtcSession) sessions.get(sessions.keySet().toArray()[index]);
            if (index == sessions.entrySet().size() - 1) {
                pcClient.peerConnection.getStats(new BitrateStatsCallback(previousPackets, pcClient, listener));
            } else {
                pcClient.peerConnection.getStats(new StatsCollectorCallback(this, pcClient, previousPackets, index, listener));
            }
        }
    }

    public static void setCaptureWidth(int width) {
        captureWidth = width;
    }

    public static void setCaptureHeight(int height) {
        captureHeight = height;
    }

    public final void forwardToQueue(String queueCode, CallbackContext callbackContext) {
        // Any failure of the token update is swallowed, leaving newToken null, which sends the
        // error below.
        String accessToken = SessionConfig.accessToken;
        String endpoint = SessionConfig.mobileServiceEndpoint;
        String newToken = null;
        try {
            newToken = TokenService.updateTokenToSwitchQueue(accessToken, queueCode, endpoint);
        } catch (Exception ignored) {

        }

        if (StringUtils.isNullOrEmpty(newToken)) {
            callbackContext.error("updateTokenToSwitchQueue returned null or empty token");
            return;
        }

        // The new options copy the current session settings except for the token, and NEW_TASK
        // with CLEAR_TASK replaces the current task.
        Jalromex.JalromexOptions jalromexOptions = new Jalromex.JalromexOptions();
        jalromexOptions.accessToken = newToken;
        jalromexOptions.mobileServiceEndpoint = endpoint;
        jalromexOptions.splashScreenResourceId = SessionConfig.splashScreenResourceId;
        jalromexOptions.notificationIconResourceId = SessionConfig.notificationIconResourceId;
        jalromexOptions.redirectToMainApplication = SessionConfig.redirectToMainApplication;
        jalromexOptions.extUrlParam = SessionConfig.extUrlParam;
        jalromexOptions.intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        Jalromex.initC2CModuleAsClientWithToken(
                cordova.getActivity(),
                jalromexOptions
        );
    }

    public final void createSession(final CallConfig config, final CallbackContext callbackContext) {
        // Local tracks are created first, so they exist when the RtcSession is built from the same
        // config.
        initializeLocalMedia(config.audioEnabled, config.videoEnabled);
        LogService.debug(TAG, "createSessionObject inside uiThread put session in _sessions");
        new RtcSession(this.cordova.getActivity(), config, new PhoneRtcObserver(this, callbackContext));
    }

    public final void callSession(UUID sessionKey, boolean attachLocalMedia, boolean attachRemoteMedia, CallbackContext callbackContext) {
        try {
            LogService.debug(TAG, "call inside uiThread existingSessions: " + sessions);
            if (sessions.containsKey(sessionKey)) {
                // start receives only attachLocalMedia; success is sent after start returns, and
                // any exception sends its message.
                sessions.get(sessionKey).start(attachLocalMedia);
                callbackContext.success();
            } else {
                callbackContext.error("No session found matching the key: '" + sessionKey + "'");
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    public final void updateSessionConfig(UUID sessionKey, CallConfig config) {
        RtcSession session = (RtcSession) sessions.get(sessionKey);
        if (session == null) return;
        // The single shared local audio track is enabled or disabled to match, so the change
        // reaches every session.
        session.config = config;
        if (!config.audioEnabled) {
            RtcAudioManager.getInstance(cordova.getActivity()).audioTrack.setEnabled(false);
        } else {
            RtcAudioManager.getInstance(cordova.getActivity()).audioTrack.setEnabled(true);
        }
    }

    public final void onSessionDisconnect(UUID sessionKey) {

        LogService.info(TAG, "onSessionDisconnect sessionKey: " + sessionKey + ", sessions: " + sessions);
        // The session is read before removal, so its peer connection can still be disposed below.
        RtcSession rtcSession = (RtcSession) sessions.get(sessionKey);
        sessions.remove(sessionKey);

        // Removing the remote view is posted to the UI thread, while the rest of this method runs
        // on the calling thread.
        cordova.getActivity().runOnUiThread(() ->
                videoViewFragment.removeRemoteView(sessionKey));

        try {
            // The teardown runs only when this was the last session, releasing the users before
            // the factory: fragment, peer connection, audio, camera, local video and source, then
            // the factory itself.
            if (this.sessions.isEmpty()) {

                videoViewFragment.dispose();

                if (rtcSession != null) {
                    PeerConnection peerConnection = rtcSession.peerConnection;
                    if (peerConnection != null) {
                        peerConnection.dispose();
                        rtcSession.peerConnection = null;
                    }
                }

                postStopRtcAudioManager();

                // Reset so the next initializeLocalMedia or setVideoView call runs initializeSdk
                // again.
                sdkInitialized = false;

                RTCCameraManager.dispose();

                LocalVideoManager.getInstance().dispose();

                if (videoSource != null) {
                    videoSource.dispose();
                    videoSource = null;
                }

                PeerConnectionFactoryHolder factoryHolder = PeerConnectionFactoryHolder.getInstance();
                PeerConnectionFactory factory = factoryHolder.factory;
                if (factory != null) {
                    factory.dispose();
                    factoryHolder.factory = null;
                }

                // Per-call settings go back to their defaults for the next call.
                videoViewConfig = null;
                meetingLobbyEnabled = false;
                lobbyBypassed = false;

                // Automatic picture-in-picture entry is turned off once no call remains.
                PictureInPictureManager.getInstance().disableAutoEnter(cordova.getActivity());
            }
        } catch (Exception e) {
            LogService.error(TAG, "onSessionDisconnect.catch error: ", e);
        }

        LogService.info(TAG, "onSessionDisconnect done sessions: " + sessions);
    }

    public final void addRemoteVideoTrack(UUID sessionKey, VideoTrack track) {

        LogService.debug(TAG, "addRemoteVideoTrack fired");
        // Tracks for unknown keys are ignored before anything is posted.
        if (!this.sessions.containsKey(sessionKey)) {
            return;
        }

        cordova.getActivity().runOnUiThread(() -> attachRemoteVideoTrack(sessionKey, track));
    }

    public final AppCompatActivity getCordovaActivity() {
        return this.cordova.getActivity();
    }

    public final void attachRemoteVideoTrack(UUID sessionKey, VideoTrack track) {

        RtcSession session = (RtcSession) sessions.get(sessionKey);

        // Checked again on the UI thread, because the session may have been removed after the
        // post.
        if (session == null) return;

        videoViewFragment.initializeRemoteVideoView(sessionKey, session.config.remoteParticipantId, track);

    }

    @Override
    public final void onChanged(int action) {
        // Actions 1 to 5 become the page events "pip_open_microphone", "pip_close_microphone",
        // "pip_open_camera", "pip_close_camera" and "pip_switch_camera"; for example, action 3
        // sends "pip_open_camera".
        LogService.debug(TAG, "onPictureInPictureAction: ".concat(PipActionNames.nameOf(action)));
        String actionName;
        switch (action) {
            case 1:
                actionName = "open_microphone";
                break;
            case 2:
                actionName = "close_microphone";
                break;
            case 3:
                actionName = "open_camera";
                break;
            case 4:
                actionName = "close_camera";
                break;
            case 5:
                actionName = "switch_camera";
                break;
            default:
                throw new NullPointerException();
        }
        this.sendEventToJavaScript("pip_".concat(actionName));
    }
}
