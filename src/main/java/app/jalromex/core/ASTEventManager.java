/*
 * Turns named events with JSON payloads into calls on one shared handler object. dispatchEvent
 * maps the event name onto an EventType constant, reads that event's fields from the payload and
 * calls the matching handler method. The meeting-end, error and close events instead go through
 * public notify methods, which other code can also call directly. Every delivery path checks the
 * single eventHandler field first and delivers nothing while it is null. Meeting and queue events
 * are delivered more than once, once per handler overload, with Long ids and with ids narrowed to
 * int.
 */
package app.jalromex.core;

import io.jalromex.enums.MeetingEndReason;
import io.jalromex.event.JalromexEventHandler;
import io.jalromex.util.log.LogService;

import org.json.JSONObject;

/**
 * Routes named events from the embedded layer to the single registered JalromexEventHandler.
 * Every notify is a no-op while no handler is set.
 */
public final class ASTEventManager {

    /**
     * Filled by getInstance on its first call; being public, other code can also read or replace
     * it directly.
     */
    public static ASTEventManager instance;

    /**
     * Receives every dispatched event; while it stays null, events are parsed and then dropped.
     */
    public JalromexEventHandler eventHandler;

    public static ASTEventManager getInstance() {
        // Creates the manager on the first call; later calls return the same object.
        if (instance == null) {
            instance = new ASTEventManager();
        }
        return instance;

    }

    /**
     * The event must equal an EventType constant name exactly, since an unknown or null name
     * throws inside the try and is only logged. Payload fields are read before the null-handler
     * check, so a missing or mistyped field, or a null payload, is also just logged and nothing is
     * delivered. Names that have no case here fall to default and are ignored.
     */
    public final void dispatchEvent(String event, JSONObject payload) {
        LogService.debug("ASTEventManager", "dispatchEvent: " + event + ", payload: " + payload);
        try {
            switch (EventType.valueOf(event)) {
                case ON_MEETING_START:
                    // getLong returns a primitive that is boxed here; both ids must be present, or
                    // the JSONException skips delivery.
                    Long appointmentId = payload.getLong("appointmentId");
                    Long participantId = payload.getLong("participantId");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_MEETING_START event");
                    eventHandler.onMeetingStart(appointmentId, participantId);
                    // The same ids go to the int overload, and intValue keeps only the low 32
                    // bits, so an id of 4294967297 arrives there as 1.
                    eventHandler.onMeetingStart(appointmentId.intValue(), participantId.intValue());
                    break;
                case ON_MEETING_END:
                    appointmentId = payload.getLong("appointmentId");
                    // The endReason text must match a MeetingEndReason constant name exactly, or
                    // valueOf throws and the event is dropped after logging.
                    MeetingEndReason endReason = MeetingEndReason.valueOf(payload.getString("endReason"));
                    // Delegating keeps the null check and the three handler overloads in one place
                    // shared with direct callers.
                    notifyMeetingEnd(appointmentId, endReason);
                    break;
                case ON_JOIN_QUEUE:
                    Long queueId = payload.getLong("queueId");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_JOIN_QUEUE event");
                    eventHandler.onJoinQueue(queueId);
                    // As with meeting start, the queue id goes to both the Long and the int
                    // overload.
                    eventHandler.onJoinQueue(queueId.intValue());
                    break;
                case ON_LEAVE_QUEUE:
                    queueId = payload.getLong("queueId");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_LEAVE_QUEUE event");
                    eventHandler.onLeaveQueue(queueId);
                    eventHandler.onLeaveQueue(queueId.intValue());
                    break;
                case ON_ERROR:
                    String error = payload.getString("error");
                    notifyError(error);
                    break;
                case ON_CLOSE:
                    // Reads nothing from the payload, so this event is delivered even when payload
                    // is null.
                    notifyClose();
                    break;
                case ON_SOCKET_CONNECTION_SUCCESS:
                    // Also needs no payload field, so a null payload still reaches the handler.
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_SOCKET_CONNECTION_SUCCESS event");
                    eventHandler.onSocketConnectionSuccess();
                    break;
                case ON_SOCKET_CONNECTION_FAIL:
                    error = payload.getString("error");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_SOCKET_CONNECTION_FAIL event");
                    eventHandler.onSocketConnectionFail(error);
                    break;
                case ON_CAMERA_TOGGLE:
                    boolean isCameraOn = payload.getBoolean("isCameraOn");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_CAMERA_TOGGLE event");
                    eventHandler.onCameraToggle(isCameraOn);
                    break;
                case ON_MICROPHONE_TOGGLE:
                    boolean isMicrophoneOn = payload.getBoolean("isMicrophoneOn");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_MICROPHONE_TOGGLE event");
                    eventHandler.onMicrophoneToggle(isMicrophoneOn);
                    break;
                case ON_CAMERA_SWITCH:
                    // The payload key is "mode", not the event's own field name.
                    String cameraMode = payload.getString("mode");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_CAMERA_SWITCH event");
                    eventHandler.onCameraSwitch(cameraMode);
                    break;
                case ON_CAMERA_SWITCH_ERROR:
                    error = payload.getString("error");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_CAMERA_SWITCH_ERROR event");
                    eventHandler.onCameraSwitchError(error);
                    break;
                case ON_CHAT_TOGGLE:
                    boolean isChatOpen = payload.getBoolean("isChatOpen");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_CHAT_TOGGLE event");
                    eventHandler.onChatToggle(isChatOpen);
                    break;
                case ON_FLASH_TOGGLE:
                    boolean isFlashOpen = payload.getBoolean("isFlashOpen");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_FLASH_TOGGLE event");
                    eventHandler.onFlashToggle(isFlashOpen);
                    break;
                case ON_FLASH_TOGGLE_ERROR:
                    error = payload.getString("error");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_FLASH_TOGGLE_ERROR event");
                    eventHandler.onFlashToggleError(error);
                    break;
                case ON_CAPTURE_FRAME:
                    long binaryFileId = payload.getLong("binaryFileId");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_CAPTURE_FRAME event");
                    eventHandler.onCaptureFrame(binaryFileId);
                    break;
                case ON_RECORDING_ERROR:
                    // The payload key is "type".
                    String recordingErrorType = payload.getString("type");
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_RECORDING_ERROR event");
                    eventHandler.onRecordingError(recordingErrorType);
                    break;
                case ON_MESSAGE_TEMPLATE_RECEIVED:
                    if (eventHandler == null) {
                        return;
                    }
                    LogService.debug("ASTEventManager", "sending ON_MESSAGE_TEMPLATE_RECEIVED event" + ":" + payload);
                    // The whole payload object is passed through unparsed, so the handler sees
                    // every field the sender included.
                    eventHandler.onMessageTemplateReceived(payload);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Every failure in parsing or in a handler callback ends here; nothing is rethrown, so
            // callers cannot tell whether an event was delivered.
            LogService.error("ASTEventManager", "dispatchEvent error: ", e);
        }
    }

    /**
     * Sends the end in three forms: with the enum, with the value from getReason, and with the
     * int-narrowed id plus that value. endReason must be non-null because getReason is called on
     * it, and appointmentId must be non-null because the third call unboxes it after the first two
     * have already run.
     */
    public final void notifyMeetingEnd(Long appointmentId, MeetingEndReason endReason) {
        if (eventHandler == null) {
            return;
        }
        LogService.debug("ASTEventManager", "sending ON_MEETING_END event");
        eventHandler.onMeetingEnd(appointmentId, endReason);
        eventHandler.onMeetingEnd(appointmentId, endReason.getReason());
        eventHandler.onMeetingEnd(appointmentId.intValue(), endReason.getReason());
    }

    public final void notifyError(String errorString) {
        if (eventHandler == null) {
            return;
        }
        LogHelper.logError("sending ON_ERROR event: ", errorString, "ASTEventManager");
        eventHandler.onError(errorString);
    }

    /**
     * Used for ON_CLOSE and callable directly; it carries no data.
     */
    public final void notifyClose() {
        if (eventHandler == null) {
            return;
        }
        LogService.debug("ASTEventManager", "sending ON_CLOSE event");
        eventHandler.onClose();
    }

}
