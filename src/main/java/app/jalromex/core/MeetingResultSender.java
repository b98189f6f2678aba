/*
 * Posts a participant session's JSON to the mobile service's meetingResultService endpoint as an
 * authorized request and returns the ApiResponse. Any exception, such as one thrown while building
 * the URL or serializing, is turned into a response by ApiBase.fromException instead of being
 * thrown, so callers check the response rather than catching.
 */
package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public abstract class MeetingResultSender extends ApiBase {

    public static ApiResponse sendMeetingResult(Context context, ParticipantSession participant) {
        try {
            String endpoint = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/meetingResultService";
            Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), participant.toJson().toString());
            return HttpRequestUtil.sendAuthorizedRequest(context, endpoint, HttpMethod.POST, null, headers, requestBody);
        } catch (Exception e) {
            return ApiBase.fromException(e);
        }
    }
}
