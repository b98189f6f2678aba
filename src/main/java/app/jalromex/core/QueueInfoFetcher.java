/*
 * Fetches a queue's information by code with an authorized GET to the mobile service endpoint,
 * returning the server response or an error response.
 */
package app.jalromex.core;

import android.content.Context;

public abstract class QueueInfoFetcher extends ApiBase {

    /**
     * Never throws. Any exception becomes an ApiResponse through fromException.
     */
    public static ApiResponse fetchQueueInfo(Context context, String queueCode) {
        try {
            // The queue code is appended as the last path segment.
            String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/queueInfoService/" + queueCode;
            return HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, null, null);
        } catch (Exception e) {
            return fromException(e);
        }
    }
}
