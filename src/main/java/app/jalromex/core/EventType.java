/*
 * Names the kinds of events the program reports, from meeting and queue changes to device toggles,
 * errors and captured frames.
 */
package app.jalromex.core;

public enum EventType {
   ON_MEETING_START,
   ON_MEETING_END,
   ON_JOIN_QUEUE,
   ON_LEAVE_QUEUE,
   ON_SOCKET_CONNECTION_SUCCESS,
   ON_SOCKET_CONNECTION_FAIL,
   ON_CAMERA_TOGGLE,
   ON_MICROPHONE_TOGGLE,
   ON_CAMERA_SWITCH,
   ON_CAMERA_SWITCH_ERROR,
   ON_CHAT_TOGGLE,
   ON_FLASH_TOGGLE,
   ON_FLASH_TOGGLE_ERROR,
   ON_ERROR,
   ON_CLOSE,
   ON_CAPTURE_FRAME,
   ON_MESSAGE_TEMPLATE_RECEIVED,
   ON_RECORDING_ERROR
}
