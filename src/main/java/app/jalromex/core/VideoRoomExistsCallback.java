package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback to receive the result when a videoRoomExists is executed.
 *
 */
public final class VideoRoomExistsCallback implements StringCallback {

    public final CompletableFuture result;

    public VideoRoomExistsCallback(CompletableFuture result) {
        this.result = result;
    }

    /**
     * Exist method success callback
     *
     * @param result the result to be parsed
     */
    @Override
    public final void onResponse(String result) {

        // Get the state of the videoroom from the Janus Server
        JSONObject jsonObject;
        try {
            LogService.debug("ASTJanusVideoRoomHandler", "videoRoomExists success result: "+result);
            jsonObject = new JSONObject(result);
            String videoRoom = jsonObject.optString("videoroom");
            // exists is read only when videoroom is success, and a missing exists reads as false.
            if(videoRoom.equals("success")) {
                boolean exists = jsonObject.optBoolean("exists");
                this.result.complete(exists);
                return;
            }
            // The future completes with false on any other reply, on a parse error, and in
            // onError.
            this.result.complete(Boolean.FALSE);
            
        } catch (JSONException e) {

            LogService.error("ASTJanusVideoRoomHandler", "videoRoomExists exception in success: ", e);
            this.result.complete(Boolean.FALSE);
        }
    }

    @Override
    public final void onError(String result) {
        LogHelper.logError("videoRoomExists error: ", result, "ASTJanusVideoRoomHandler");
        this.result.complete(Boolean.FALSE);
    }
}
