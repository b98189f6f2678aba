/*
 * Sends a JSON body as a POST to the appointment binary service under the given base URL, with a
 * caller-supplied bearer token, and returns what HttpRequestUtil.sendRequest gives back. Nothing
 * is caught here, so a failure while the request is being built reaches the caller.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class AppointmentBinaryClient {
    public static ApiResponse create(String baseUrl, JSONObject body, String accessToken) {
        LogService.debug("AppointmentBinaryService", "createAppointmentBinaryId fired");
        String url = baseUrl + "/rest/api/appointmentBinaryService";
        Headers headers = new Headers.Builder()
                .set("Content-Type", "application/json")
                .set("Authorization", "Bearer " + accessToken)
                .build();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
        return HttpRequestUtil.sendRequest(url, HttpMethod.POST, headers, requestBody);
    }
}
