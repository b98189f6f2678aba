/*
 * Turns the reply to a video room creation request into the outcome of a MainThreadSafeFuture:
 * true, false or an exception.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreateRoomCallback implements StringCallback {
    public final MainThreadSafeFuture future;

    public CreateRoomCallback(MainThreadSafeFuture future) {
        this.future = future;
    }

    @Override
    public final void onResponse(String result) {
        LogService.debug("SfuCaller", "createVideoRoom success result: " + result);
        try {
            JSONObject resultJson = new JSONObject(result);
            // optString yields an empty string when videoroom is absent, so a reply without it
            // completes with false rather than failing.
            String status =  resultJson.optString("videoroom");
            if (status.equals("created")){
                this.future.complete(true);
            } else {
                this.future.complete(false);
            }
        } catch ( JSONException e) {
            future.completeExceptionally(e);
        }
    }

    @Override
    public final void onError(String result) {
        LogService.error("SfuCaller","createVideoRoom error: " + result);
        try {
            JSONObject resultJson = new JSONObject(result);
            // The error code and text are joined with no separator, and 0 is used when errorCode
            // is absent; errorCode 426 with error "No such room" gives the message 426No such
            // room.
            future.completeExceptionally(new Exception(resultJson.optInt("errorCode") + resultJson.optString("error")));
        } catch ( JSONException e) {
            future.completeExceptionally(e);
        }
        LogService.error("SfuCaller","createVideoRoom error: " + result);
    }
}
