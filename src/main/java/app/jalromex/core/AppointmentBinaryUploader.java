/*
 * Builds the JSON request that registers a file for an appointment and posts it to the appointment
 * binary service at the endpoint stored in the app's preferences. The numeric binaryType and
 * contentType are turned into a type name and a MIME type before they are sent. The request goes
 * through sendAuthorizedRequest, which receives only a Content-Type header from this method.
 */
package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class AppointmentBinaryUploader extends ApiBase {
    public static ApiResponse upload(
            Context context,
            int binaryType,
            int contentType,
            String fileName,
            long appointmentId
    ) {
        try {
            String baseUrl = EndpointPreferences.getMobileServiceEndpoint(context);
            String url = baseUrl + "/rest/api/appointmentBinaryService";
            JSONObject body = new JSONObject();

            body.put("binaryType", FileTypes.nameOf(binaryType));
            body.put("contentType", FileTypeNames.getMimeType(contentType));
            body.put("fileName", fileName);
            body.put("appointmentId", appointmentId);

            Headers.Builder headers = new Headers.Builder()
                    .set("Content-Type", "application/json");

            RequestBody requestBody = RequestBody
                    .create(MediaType.parse("application/json"), body.toString());

            return HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.POST, null, headers, requestBody);
        } catch (Exception e) {
            return fromException(e);
        }
    }
}
