package io.jalromex.event;

import io.jalromex.enums.MeetingEndReason;

import org.json.JSONObject;

/**
 * Handle Jalromex events
 *
 */
public interface JalromexEventHandler {

    /**
     * Triggered when join queue viewer has been started
     *
     * @param viewerId id of the inserted viewer
     */
    @Deprecated
    default void onJoinQueue(Integer viewerId) {
    }

    /**
     * Every method here has an empty default, so implementations override only the events they
     * need. This takes the viewer id as Long instead of the deprecated Integer.
     */
    default void onJoinQueue(Long viewerId) {
    }

    /**
     * Triggered when leave queue button is pressed
     */
    @Deprecated
    default void onLeaveQueue(Integer viewerId) {
    }

    /**
     * Long counterpart of the deprecated Integer onLeaveQueue.
     */
    default void onLeaveQueue(Long viewerId) {
    }

    /**
     * Triggered when meeting has been started
     *
     * @param meetingId - the id of the meeting
     * @param viewerId the id of the viewer
     */
    @Deprecated
    default void onMeetingStart(Integer meetingId, Integer viewerId) {
    }

    /**
     * Long ids replace the deprecated Integer overload. Overriding one overload does not cover the
     * other.
     */
    default void onMeetingStart(Long meetingId, Long viewerId) {
    }

    /**
     * Triggered when meeting has been ended
     *
     * @param meetingId the id of the meeting
     * @param reason the reason why meeting has been ended
     */
    @Deprecated
    default void onMeetingEnd(Integer meetingId, String reason) {
    }

    /**
     * The reason is plain text here. The MeetingEndReason overload carries the same text through
     * getReason().
     */
    @Deprecated
    default void onMeetingEnd(Long meetingId, String reason) {
    }

    /**
     * Current form, with the reason restricted to the MeetingEndReason constants.
     */
    default void onMeetingEnd(Long meetingId, MeetingEndReason reason) {
    }

    /**
     * Triggered when added as viewer
     *
     * @param data the message received in the viewer message
     */
    default void onMessageTemplateReceived(JSONObject data) {
    }

    /**
     * Triggered when request for pip mode
     *
     * @param isInPipMode enabling pip status
     */
    default void onPictureInPictureModeChanged(boolean isInPipMode) {
    }

    /**
     * Triggered when back is pressed
     */
    default void onBackPressed() {
    }

    /**
     * Triggered when an error is occured
     *
     * @param reason the description of the error
     */
    default void onError(String reason) {}

    /**
     * Triggered when a frame has been captured.
     *
     * @param captureTime capture time
     */
    default void onCaptureFrame(long captureTime) {}

    /**
     * Triggered when user manually disconnect the session via close button
     */
    default void onClose() {}

    /**
     * Triggered when microphone has been enabled or disabled
     *
     * @param isMicActive status of the microphone
     */
    default void onMicrophoneToggle(boolean isMicActive) {}

    /**
     * Triggered when camera has been enabled or disabled
     *
     * @param isCameraActive status of the camera
     */
    default void onCameraToggle(boolean isCameraActive) {}

    /**
     * Triggered when camera has been switched to another direction
     *
     * @param message information about the camera switching status
     */
    default void onCameraSwitch(String message) {}

    /**
     * Triggered when flash has been enabled or disabled
     *
     * @param flashIsOn status of the flash
     */
    default void onFlashToggle(boolean flashIsOn) {}

    /**
     * Triggered when chat mode view has been enabled or disabled
     *
     * @param chatViewIsOn status of the chat view
     */
    default void onChatToggle(boolean chatViewIsOn) {}

    /**
     * Triggered when user socket connection fails
     *
     * @param message connection error message
     */
    default void onSocketConnectionFail(String message) {}

    /**
     * Triggered when user socket connection is success
     */
    default void onSocketConnectionSuccess() {}

    /**
     * Triggered when user logouts
     */
    default void onUserLogout() {}

    /**
     * Triggered when camera failed to switch to its opposite angle
     *
     * @param message message for camera switching error
     */
    default void onCameraSwitchError(String message) {}
    /**
     * Triggered when camera failed to turn on flash
     *
     * @param message message for camera flashing error
     */
    default void onFlashToggleError(String message) {}
    /**
     * Triggered when camera failed to recording process
     *
     * @param message message for camera recording error
     */
    default void onRecordingError(String message) {}
    /**
     * Triggered when hold mode active/deactive
     *
     * @param holdMode status of hold mode
     */
    default void onHoldModeChanged(boolean holdMode) {}
}
