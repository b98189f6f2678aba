/*
 * Fetches one appointment's summary with an authorized GET to the mobile service endpoint,
 * building the URL from the appointment id. Any exception is handed to fromException, so callers
 * always get an ApiResponse instead of a throw.
 */
package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;

public abstract class AppointmentSummaryApi extends ApiBase {

    public static ApiResponse fetchSummary(Context context, Long appointmentId) {
        try {
            final String url = EndpointPreferences.getMobileServiceEndpoint(context) +
                    "/rest/api/appointmentService/" +
                    appointmentId +
                    "/summary";
            final Headers.Builder headersBuilder = new Headers.Builder().set("Content-Type", "application/json");
            return HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, headersBuilder, null);
        }
        catch (Exception e) {
            return fromException(e);
        }
    }
}
