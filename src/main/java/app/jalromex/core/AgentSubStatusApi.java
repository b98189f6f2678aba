/*
 * Sends a sub-status search to the mobile service and returns its ApiResponse. The request JSON is
 * posted as the body, and any exception raised while building or sending becomes an error response
 * through ApiBase.fromException instead of propagating.
 */
package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class AgentSubStatusApi extends ApiBase {
    public static ApiResponse searchSubStatuses(Context context, JSONObject request) {
        try {
            String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/agent-sub-statuses/search";
            Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), request.toString());
            return HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.POST, null, headers, body);
        } catch (Exception e) {
            return ApiBase.fromException(e);
        }
    }
}
