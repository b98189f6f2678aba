/*
 * Handles the result of creating a video room and reports it to the handler's communicator. Only a
 * "videoroom" value of "created" counts as success, and then the handler's roomId is reported. Any
 * other reply, unparseable JSON or error reply is reported as a create error.
 */
package app.jalromex.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback to receive the create videoroom operation result on Janus.
 * 
 */
public final class JanusVideoRoomCreateCallback implements StringCallback{

    public final JanusVideoRoomHandler janusVideoRoom;

    public JanusVideoRoomCreateCallback(JanusVideoRoomHandler janusVideoRoom) {
        this.janusVideoRoom = janusVideoRoom;
    }

    @Override
    public final void onResponse(String result) {
        EventLogger.log("createVideoRoom success result: ", result, "ASTJanusVideoRoomHandler");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
            String responseStr = jsonObject.optString("videoroom");
            // optString returns "" when the key is missing, so the equals call cannot throw. Any
            // value other than "created" is reported as an error with an empty message.
            if(responseStr.equals("created")) {
                this.janusVideoRoom.communicator.onJanusVideoRoomCreateSuccess(janusVideoRoom.roomId);
                return;
            }
            this.janusVideoRoom.communicator.onJanusVideoRoomCreateError("");
        } catch (JSONException e) {
            this.janusVideoRoom.communicator.onJanusVideoRoomCreateError(e.getMessage());
        }
    }



    @Override
    public final void onError(String result) {
        LogHelper.logError("createVideoRoom error: ", result, "ASTJanusVideoRoomHandler");
        try {
            JSONObject jsonObject = new JSONObject(result);
             // optInt and optString fall back to 0 and "", so an error object with neither field
             // gives the message "0".
             int errorCode = jsonObject.optInt("errorCode");
             String error = jsonObject.optString("error");
            janusVideoRoom.communicator.onJanusVideoRoomCreateError(errorCode+error);
        } catch (JSONException e) {
            // A body that is not JSON is reported with an empty message.
            janusVideoRoom.communicator.onJanusVideoRoomCreateError("");
        }
        LogHelper.logError("createVideoRoom error: ", result , "ASTJanusVideoRoomHandler");
    }
}
