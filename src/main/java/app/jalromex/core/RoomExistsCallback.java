/*
 * Settles a MainThreadSafeFuture with whether a video room exists. It never completes
 * exceptionally, so every failure reads as false.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomExistsCallback implements StringCallback {
    public final MainThreadSafeFuture future;

    public RoomExistsCallback(MainThreadSafeFuture future) {
        this.future = future;
    }

    @Override
    public final void onResponse(String result) {
        try {
            LogService.debug("SfuCaller", "videoRoomExists success result: " + result);
            JSONObject resultJson = new JSONObject(result);
            String status = resultJson.optString("videoroom");
            // True needs both videoroom equal to success and exists true. optBoolean gives false
            // when exists is missing, and any other status, malformed JSON or an error reply also
            // gives false.
            if (status.equals("success")) {
                boolean exists = resultJson.optBoolean("exists");
                this.future.complete(exists);
            } else {
                this.future.complete(false);
            }
        } catch (JSONException e) {
            LogService.error("SfuCaller","videoRoomExists exception in success: ", e);
            this.future.complete(false);
        }
    }

    @Override
    public final void onError(String result) {
        LogService.error("SfuCaller","videoRoomExists error: " + result);
        this.future.complete(false);
    }
}
