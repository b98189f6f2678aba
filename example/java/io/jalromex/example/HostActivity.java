package io.jalromex.example;

import android.app.Activity;
import android.os.Bundle;

import io.jalromex.Jalromex;
import io.jalromex.enums.MeetingEndReason;
import io.jalromex.event.JalromexEventHandler;
import io.jalromex.manager.notification.ASTNotificationManager;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The example host app's launcher activity: its start calls the Jalromex method that the command
 * line names, with JalromexOptions filled from its key=value arguments (the "args" extra). HostDevice
 * runs it under Robolectric.
 */
public class HostActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Jalromex.JalromexOptions options = new Jalromex.JalromexOptions();
        ASTNotificationManager notifications = ASTNotificationManager.getInstance();
        String call = "";
        for (String arg : getIntent().getStringArrayExtra("args")) {
            int eq = arg.indexOf('=');
            if (eq < 0) {
                call = arg;
                continue;
            }
            String key = arg.substring(0, eq);
            String value = arg.substring(eq + 1);
            try {
                switch (key) {
                    case "endpoint" -> options.mobileServiceEndpoint = value;
                    case "notification.show" -> notifications.setShowDefaultNotification(Boolean.parseBoolean(value));
                    case "notification.icon" -> notifications.setNotificationIconResourceId(resource(value));
                    case "notification.title" -> notifications.setNotificationTitle(value);
                    case "notification.logo" -> notifications.setExternalLogoResourceId(resource(value));
                    case "device.hms" -> { } // the device's own (HostDevice installs HMS Core), not the host's
                    default -> set(options, options.getClass().getField(key), value);
                }
            } catch (Exception e) {
                System.out.println("host: can't set " + arg + ": " + e);
            }
        }
        boolean accessKey = options.accessKey != null;
        boolean apiKey = options.apiKey != null;
        switch (call) {
            case "VIDEO_CALL" -> {
                if (accessKey) Jalromex.initVideoCallWithAccessKey(this, options);
                else Jalromex.initVideoCallWithToken(this, options);
            }
            case "VIDEO_CALL_NATIVE" -> {
                if (accessKey) Jalromex.initNativeVideoCallWithAccessKey(this, options);
                else Jalromex.initNativeVideoCallWithToken(this, options);
            }
            case "C2C_CLIENT" -> {
                if (apiKey) Jalromex.initC2CModuleAsClientWithApiKey(this, options);
                else Jalromex.initC2CModuleAsClientWithToken(this, options);
            }
            case "C2C_CLIENT_NATIVE" -> {
                if (apiKey) Jalromex.initNativeC2CModuleAsClientWithApiKey(this, options);
                else Jalromex.initNativeC2CModuleAsClientWithToken(this, options);
            }
            case "C2C_AGENT" -> Jalromex.initC2CModuleAsAgent(this, options);
            case "C2C_AGENT_NATIVE" -> Jalromex.initNativeC2CModuleAsAgent(this, options);
            default -> System.out.println("host: name the call: VIDEO_CALL, VIDEO_CALL_NATIVE, C2C_CLIENT,"
                    + " C2C_CLIENT_NATIVE, C2C_AGENT or C2C_AGENT_NATIVE");
        }
    }

    /** Strings, flags, numbers or resource names (drawable/name or type/name), enum constants by name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void set(Jalromex.JalromexOptions options, Field field, String value) throws IllegalAccessException {
        Class<?> type = field.getType();
        field.set(options, type == String.class ? value
                : type == boolean.class ? Boolean.parseBoolean(value)
                : type == int.class ? resource(value)
                : Enum.valueOf((Class<Enum>) type, value));
    }

    private int resource(String value) {
        return value.matches("-?\\d+") ? Integer.parseInt(value)
                : getResources().getIdentifier(value, "drawable", getPackageName());
    }

    /** The host's event handler, named in its manifest meta-data io.jalromex.JalromexEventHandler. */
    public static class Events implements JalromexEventHandler {
        private static void print(String event, Object... args) {
            System.out.println("host event: " + event + Arrays.toString(args));
        }

        @Override public void onJoinQueue(Integer viewerId) { print("onJoinQueue", viewerId); }
        @Override public void onJoinQueue(Long viewerId) { print("onJoinQueue", viewerId); }
        @Override public void onLeaveQueue(Integer viewerId) { print("onLeaveQueue", viewerId); }
        @Override public void onLeaveQueue(Long viewerId) { print("onLeaveQueue", viewerId); }
        @Override public void onMeetingStart(Integer meetingId, Integer viewerId) { print("onMeetingStart", meetingId, viewerId); }
        @Override public void onMeetingStart(Long meetingId, Long viewerId) { print("onMeetingStart", meetingId, viewerId); }
        @Override public void onMeetingEnd(Integer meetingId, String reason) { print("onMeetingEnd", meetingId, reason); }
        @Override public void onMeetingEnd(Long meetingId, String reason) { print("onMeetingEnd", meetingId, reason); }
        @Override public void onMeetingEnd(Long meetingId, MeetingEndReason reason) { print("onMeetingEnd", meetingId, reason); }
        @Override public void onMessageTemplateReceived(JSONObject data) { print("onMessageTemplateReceived", data); }
        @Override public void onPictureInPictureModeChanged(boolean isInPipMode) { print("onPictureInPictureModeChanged", isInPipMode); }
        @Override public void onBackPressed() { print("onBackPressed"); }
        @Override public void onError(String reason) { print("onError", reason); }
        @Override public void onCaptureFrame(long captureTime) { print("onCaptureFrame", captureTime); }
        @Override public void onClose() { print("onClose"); }
        @Override public void onMicrophoneToggle(boolean isMicActive) { print("onMicrophoneToggle", isMicActive); }
        @Override public void onCameraToggle(boolean isCameraActive) { print("onCameraToggle", isCameraActive); }
        @Override public void onCameraSwitch(String message) { print("onCameraSwitch", message); }
        @Override public void onFlashToggle(boolean flashIsOn) { print("onFlashToggle", flashIsOn); }
        @Override public void onChatToggle(boolean chatViewIsOn) { print("onChatToggle", chatViewIsOn); }
        @Override public void onSocketConnectionFail(String message) { print("onSocketConnectionFail", message); }
        @Override public void onSocketConnectionSuccess() { print("onSocketConnectionSuccess"); }
        @Override public void onUserLogout() { print("onUserLogout"); }
        @Override public void onCameraSwitchError(String message) { print("onCameraSwitchError", message); }
        @Override public void onFlashToggleError(String message) { print("onFlashToggleError", message); }
        @Override public void onRecordingError(String message) { print("onRecordingError", message); }
        @Override public void onHoldModeChanged(boolean holdMode) { print("onHoldModeChanged", holdMode); }
    }
}
