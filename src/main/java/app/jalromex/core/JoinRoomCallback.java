/*
 * Handles the result of joining a video room. A successful response is only logged. On an error,
 * the raw error text is sent to the JavaScript side through the handler's communicator as an
 * "onJoinVideoRoomError" event.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONObject;

/**
 * Callback to receive the result when a joinVideoRoom is executed.
 *
 */
public final class JoinRoomCallback implements StringCallback {

    public final JanusVideoRoomHandler janusVideoRoom;

    public JoinRoomCallback(JanusVideoRoomHandler janusVideoRoom) {
        this.janusVideoRoom = janusVideoRoom;
    }

    @Override
    public final void onResponse(String result) {
        EventLogger.log("joinVideoRoom success result: ", result, "ASTJanusVideoRoomHandler");
    }

    @Override
    public final void onError(String result) {
        LogHelper.logError("joinVideoRoom error: ", result, "ASTJanusVideoRoomHandler");
        var communicator = this.janusVideoRoom.communicator;
        LogService.debug("ASTJanusCordovaCommunicator", "onJoinVideoRoomError");
        try {
            JSONObject event = new JSONObject();
            event.put("type", "onJoinVideoRoomError");
            event.put("error", result);
            // The event carries the unparsed error string as it was received.
            communicator.sendToJs(event);
        } catch (Exception e) {
            // A failure while building or sending the event is logged and not rethrown.
            LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
        }
    }

}
