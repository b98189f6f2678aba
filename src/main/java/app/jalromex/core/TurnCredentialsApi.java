/*
 * Requests TURN credentials with an authorized GET to the mobile service endpoint plus the
 * coturn-credentials path.
 */
package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;

public abstract class TurnCredentialsApi extends ApiBase {

    public static ApiResponse fetchCoturnCredentials(Context context) {
        try {
            String baseUrl = EndpointPreferences.getMobileServiceEndpoint(context);
            String path = "/rest/api/v1/coturn-credentials";

            baseUrl = baseUrl + path;

            Headers.Builder headersBuilder = new Headers.Builder()
                    .set("Content-Type", "application/json");

            return HttpRequestUtil.sendAuthorizedRequest(context, baseUrl, HttpMethod.GET,
                    null, headersBuilder, null);
        } catch (Exception ex) {
            // Any exception while building or sending becomes an ApiResponse through the inherited
            // fromException, so callers never see a throw.
            return fromException(ex);
        }
    }
}
