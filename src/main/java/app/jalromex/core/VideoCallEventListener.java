/*
 * Turns signalling events for a video call into actions on the call and session singletons and
 * into LiveData updates on the wrapped CallViewModel. Every UI update goes through postValue, so
 * callbacks may arrive on any thread. Presence events build a localized status string from the
 * participant's name and post it to turnConfigLiveData. Hold and media-state events switch a
 * remote user's camera and microphone through RTCCallManager and acknowledge over SocketMessenger.
 * Flashlight requests report back over the socket and to ASTEventManager's handler when one is
 * set.
 */
package app.jalromex.core;

import android.app.Application;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.util.log.LogService;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoCallEventListener implements CallStateListener {
    public final CallViewModel viewModel;
    public VideoCallEventListener(CallViewModel viewModel) { this.viewModel = viewModel; }

    @Override
    public final void onCall(JSONObject janusCapabilities, String roomId, RoomTopology topology, String tenantId, String companyId, Boolean recordCalls) {
        LogService.debug("VideoCallViewModel", "onCallReceived");
        RTCCallManager.getInstance().startCall((Application) viewModel.getApplication().getApplicationContext(), roomId, topology, janusCapabilities, SessionManager.getInstance().currentUser, tenantId, companyId, recordCalls);
        LogService.debug("VideoCallViewModel", "showWaitingMessageView: false");
        // The same message is posted with FALSE here and TRUE in onOccupied; the flag, not the
        // text, tells the two apart.
        viewModel.waitingMessageLiveData.postValue(new Pair<>(R.string.jalromex_will_connect_call, Boolean.FALSE));
        MutableLiveData meetingStateLiveData = viewModel.meetingStateLiveData;
        meetingStateLiveData.postValue(MeetingState.STARTING);
        // The field is set at once, so code reading meetingState on this thread sees STARTING
        // before the posted LiveData value is delivered.
        viewModel.meetingState = MeetingState.STARTING;
    }

    @Override
    public final void onPutOnHold(JSONObject message) {
        LogService.debug("VideoCallViewModel", "onPutOnHoldReceived");

        // The parser supplies the remote participantId that the camera and microphone calls below
        // target.
        SignallingUserParser parseUserResults = new SignallingUserParser().parse(message);
        Long remoteUserId = parseUserResults.participantId;
        JSONObject externalParameters = parseUserResults.externalParameters;
        if(externalParameters != null) {
            externalParameters.toString();
        }


        // true marks the hold state, and onTakeOffHold posts false.
        viewModel.connectionState.postValue(true);

        // The held remote user's camera and microphone are switched off before the hold is
        // acknowledged.
        RTCCallManager.getInstance().setCameraEnabled(remoteUserId, false);
        RTCCallManager.getInstance().setMicrophoneEnabled(remoteUserId, false);
        SessionManager sessionManager = SessionManager.getInstance();
        try {
            // A failed acknowledgement is only logged; the mute and hold state stay in place.
            SocketMessenger.getInstance().sendHoldModeAck(sessionManager.currentUser, message);
        } catch (Exception e) {
            LogService.error("SignallingManager", "sendHoldModeAck.error: ", e);
        }

    }

    @Override
    public final void onPeerLeft(SignallingUser participant) {
        LogService.debug("VideoCallViewModel", "userOffline");
        // Only a null name falls back to the generic participant label; an empty name is shown as
        // is. onPeerAdded also treats an empty name as missing.
        String status = participant.fullName;
        if (status == null) {
            status = LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_participant);
        }
        // onPeerRejected posts this same offline text, so observers cannot tell a rejected peer
        // from one that left.
        viewModel.turnConfigLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_offline, status));
    }

    @Override
    public final void onConnectingCallError(SignallingUser person) {
        LogService.debug("VideoCallViewModel", "connectingCallError");
        String status = person.fullName;
        if (status == null) {
            status = LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_participant);
        }
        // Only a status message is posted; the overload without a participant ends the meeting
        // instead.
        viewModel.turnConfigLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_connection_call_error, status));
    }

    @Override
    public final void onReplaceSocket() {
        LogService.debug("VideoCallViewModel", "onReplaceSocket");
        // Order: the session disconnects, WebRTC resources are released, then queueInfoLiveData
        // gets true.
        SessionManager.getInstance().disconnect();
        viewModel.disposeWebRtcResources();
        viewModel.queueInfoLiveData.postValue(true);
    }

    @Override
    public final void onConnectingCallError() {
        LogService.debug("VideoCallViewModel", "onConnectingCallErrorReceived");
        // Ends the meeting in the ERROR state, unlike the participant overload above, which only
        // posts text.
        viewModel.onMeetingEnd(MeetingState.ERROR);
    }

    @Override
    public final void onPeerReconnecting(SignallingUser participant) {
        LogService.debug("VideoCallViewModel", "remoteUserReconnecting");
        String status = participant.fullName;
        if (status == null) {
            status = LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_participant);
        }
        // A null name becomes the generic participant label, the same fallback as onPeerLeft.
        viewModel.turnConfigLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_remote_user_reconnecting, status));
    }

    @Override
    public final void onPeerRejected(SignallingUser participant) {
        LogService.debug("VideoCallViewModel", "userInactivated");
        String status = participant.fullName;
        if (status == null) {
            status = LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_participant);
        }
        viewModel.turnConfigLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_offline, status));
    }

    @Override
    public final void onBlurRemoteVideo(Long participantId, boolean shouldBlur) {
        LogService.debug("VideoCallViewModel", "blur message received: participantId" + participantId + " should blur:" + shouldBlur);
        // The pair is (participantId, shouldBlur) and is posted unchanged to
        // meetingStartedLiveData.
        viewModel.meetingStartedLiveData.postValue(new Pair<>(participantId, shouldBlur));
    }

    @Override
    public final void onRemoteAction(RemoteActionRequest request) {
        LogService.debug("VideoCallViewModel", "onRemoteActionReceived: " + request);
        // This branch never switches a light: it always records a camera error in SessionManager
        // and, if a handler is set, reports the same code to it.
        if (AudioDeviceMapper.matches(request.actionType, 7)) { // flashlight toggle
            RtcCameraManager cameraRequest = RtcCameraManager.getInstance();
            // While screencasting the value 1 is used instead of cameraType, so screencasting
            // takes the front camera path.
            if (AudioDeviceMapper.matches(cameraRequest.screencast?1:cameraRequest.cameraType, 1)) { // front camera
                SessionManager.getInstance().recordCameraError(request.requester, "front_cam_error");
                ASTEventManager eventManager = ASTEventManager.getInstance();
                // With no handler set, the error is still recorded; only the event is skipped.
                if (eventManager.eventHandler != null) {
                    LogService.debug("ASTEventManager", "sending ON_FLASH_TOGGLE_ERROR event");
                    eventManager.eventHandler.onFlashToggleError("front_cam_error");
                }
            } else {
                SessionManager.getInstance().recordCameraError(request.requester, "flashlight_camera_not_available");
                ASTEventManager eventManager = ASTEventManager.getInstance();
                if (eventManager.eventHandler != null) {
                    LogService.debug("ASTEventManager", "sending ON_FLASH_TOGGLE_ERROR event");
                    eventManager.eventHandler.onFlashToggleError("flashlight_camera_not_available");
                }
            }
        } else if (AudioDeviceMapper.matches(request.actionType, 8)) { // flashlight off
            // The socket "sendMessage" event carries two arguments: the requester as JSON and
            // {"type":"cameraFlashOffSuccess"}.
            Object[] args = new Object[2];
            SignallingUser requester = request.requester;
            SocketMessenger messenger = SocketMessenger.getInstance();
            try {
                JSONObject flashOff = new JSONObject();
                flashOff.put("type", "cameraFlashOffSuccess");
                Socket socket = messenger.socket;
                args[0] = requester.toJsonObject();
                args[1] = flashOff;
                socket.emit("sendMessage", args);
            } catch (JSONException e) {
                LogService.error("SocketMessenger", "sendFlashlightError", e);
            }
            // This notification is outside the try, so it is sent with false even when building
            // the socket message failed.
            ASTEventManager eventManager = ASTEventManager.getInstance();
            if (eventManager.eventHandler != null) {
                LogService.debug("ASTEventManager", "sending ON_FLASH_TOGGLE event");
                eventManager.eventHandler.onFlashToggle(false);
            }
        } else {
            // Any other action type is passed unchanged to cameraSwitchStatus.
            viewModel.cameraSwitchStatus.postValue(request);
        }
    }

    @Override
    public final void onKick() {
        LogService.debug("VideoCallViewModel", "onKickReceived");
        // The call ends with CallEndReason.KICK; no LiveData is posted here.
        RTCCallManager.getInstance().endCall(CallEndReason.KICK);
    }

    @Override
    public final void onMediaState(JSONObject mediaState, boolean audioEnabled, boolean cameraEnabled) {
        LogService.debug("VideoCallViewModel", "mediaStateReceived");
        // When recordAgentMediaWhenMuted is false the message is ignored entirely: no camera or
        // microphone change and no acknowledgement.
        if (viewModel.recordAgentMediaWhenMuted) {
            try {

                SignallingUserParser parseUserResults = new SignallingUserParser().parse(mediaState);
                Long remoteUserId = parseUserResults.participantId;
                JSONObject externalParameters = parseUserResults.externalParameters;
                if(externalParameters != null) {
                    externalParameters.toString();
                }


                // The received flags are applied to the remote user and then echoed back in the
                // acknowledgement.
                RTCCallManager.getInstance().setCameraEnabled(remoteUserId, cameraEnabled);
                RTCCallManager.getInstance().setMicrophoneEnabled(remoteUserId, audioEnabled);
                SessionManager sessionManager = SessionManager.getInstance();
                try {
                    SocketMessenger.getInstance().sendMediaStateAck(mediaState, cameraEnabled, audioEnabled, sessionManager.currentUser);
                } catch (Exception e) {
                    LogService.error("SignallingManager", "sendMediaStateAck.error: ", e);
                }

            } catch (Exception e) {
                // The outer catch covers parsing and the RTCCallManager calls, so a bad message is
                // logged rather than thrown.
                LogService.error("VideoCallViewModel", "mediaStateReceived error: ", e);
            }
        }
    }

    @Override
    public final void onTakeOffHold(JSONObject message, JSONObject mediaState) {
        LogService.debug("VideoCallViewModel", "onTakeOffHoldReceived");

        SignallingUserParser parseUserResults = new SignallingUserParser().parse(message);
        Long remoteUserId = parseUserResults.participantId;
        JSONObject externalParameters = parseUserResults.externalParameters;
        if(externalParameters != null) {
            externalParameters.toString();
        }


        viewModel.connectionState.postValue(false);
        // optBoolean defaults to false, so a missing "sound" or "camera" key leaves that device
        // off after the hold; mediaState itself must not be null.
        boolean audioEnabled = mediaState.optBoolean("sound");
        boolean cameraEnabled = mediaState.optBoolean("camera");

        RTCCallManager.getInstance().setCameraEnabled(remoteUserId, cameraEnabled);
        RTCCallManager.getInstance().setMicrophoneEnabled(remoteUserId, audioEnabled);

    }

    @Override
    public final void onOccupied() {
        LogService.debug("VideoCallViewModel", "occupied");
        viewModel.waitingMessageLiveData.postValue(new Pair<>(R.string.jalromex_will_connect_call, Boolean.TRUE));
    }

    @Override
    public final void onPeerAdded(SignallingUser participant) {
        LogService.debug("VideoCallViewModel", "userActivated: " + participant);
        String status;
        // TextUtils.isEmpty covers both null and "", so either one shows the generic participant
        // label in the online text.
        if (!TextUtils.isEmpty(participant.fullName)) {
            status = participant.fullName;
        } else {
            status = LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_participant);
        }
        viewModel.turnConfigLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_online, status));
    }

    @Override
    public final void onPayload(JSONObject message) {
        LogService.debug("VideoCallViewModel", "onMessageTemplate");
        // optString gives "" when "message" is absent, and optJSONObject gives null for a missing
        // or non-object payload; both are passed on as they are.
        String template = message.optString("message");
        JSONObject payload = message.optJSONObject("payload");
        // The template text goes to joinRoomLiveData before the handler, if any, receives the
        // payload.
        viewModel.joinRoomLiveData.postValue(template);
        ASTEventManager eventManager = ASTEventManager.getInstance();
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager","sending ON_MESSAGE_TEMPLATE_RECEIVED event:" + payload);
            eventManager.eventHandler.onMessageTemplateReceived(payload);
        }
    }
}
