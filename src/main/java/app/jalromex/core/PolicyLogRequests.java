/*
 * Posts a policy log as JSON to the policy log service at the stored mobile endpoint, through the
 * authorized request helper. Any exception is turned into an ApiResponse by fromException instead
 * of being thrown.
 */
package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class PolicyLogRequests extends ApiBase {

    public static ApiResponse sendPolicyLog(Context context, PolicyLog policyLog) {
        try {
            String baseUrl = EndpointPreferences.getMobileServiceEndpoint(context);
            String apiUrl = baseUrl + "/rest/api/policyLogService";
            Headers.Builder headersBuilder = new Headers.Builder()
                    .set("Content-Type", "application/json");

            JSONObject request = policyLog.toJsonObject();

            // OkHttp encodes the string as UTF-8 when the media type names no charset.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                    request.toString());

            return HttpRequestUtil.sendAuthorizedRequest(context, apiUrl, HttpMethod.POST, null,
                    headersBuilder, body);

        } catch (Exception e) {
            return fromException(e);
        }
    }
}
