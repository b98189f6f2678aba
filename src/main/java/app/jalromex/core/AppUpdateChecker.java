/*
 * Posts a JSON array of package names to the mobile service's checkAppUpdates endpoint as an
 * authorized request and returns the reply as an ApiResponse. The base URL comes from the endpoint
 * preferences stored for the given activity.
 */
package app.jalromex.core;

import io.jalromex.presentation.view.activity.UpdateActivity;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;

public abstract class AppUpdateChecker extends ApiBase {

    public static ApiResponse checkAppUpdates(UpdateActivity activity, JSONArray packageNames) {
        try {
            String endpoint = EndpointPreferences.getMobileServiceEndpoint(activity)
                    + "/rest/api/appVersionInfoService/checkAppUpdates";
            return HttpRequestUtil.sendAuthorizedRequest(
                    activity,
                    endpoint,
                    HttpMethod.POST,
                    null,
                    new Headers.Builder().set("Content-Type", "application/json"),
                    RequestBody.create(MediaType.parse("application/json"), packageNames.toString())
            );
        } catch (Exception ex) {
            // fromException is inherited from ApiBase, so any failure, including a bad endpoint or
            // a send error, reaches the caller as a response value instead of an exception.
            return fromException(ex);
        }
    }
}
