/*
 * Sends this device's hardware and OS details, tagged with an appointment id, to the mobile
 * service as an authorized JSON POST.
 */
package app.jalromex.core;

import android.content.Context;
import android.os.Build;

import io.jalromex.enums.SupportedMessagingServices;
import io.jalromex.util.DeviceUtil;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class DeviceInfoRequester extends ApiBase{

    /**
     * Posts the device model, manufacturer, OS release and device id for the appointment. Any
     * exception, including JSON errors, comes back as an unsuccessful ApiResponse instead of being
     * thrown.
     */
    public static ApiResponse postDeviceInfo(Context context, Long appointmentId) {
        try {
            final String endpoint = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/appointmentDeviceInfoService";

            // Content-Type is set both as a header here and through the RequestBody media type
            // below.
            Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
            JSONObject postBody = new JSONObject();
            postBody.put("appointmentId", appointmentId);
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            // The platform is "HUAWEI" only when the configured messaging service is
            // HUAWEI_MESSAGING; GOOGLE_MESSAGING or any other value gives "ANDROID". A null
            // service throws and ends in the catch below.
            deviceInfo.put("platform", !SessionConfig.supportedMessagingService.equals(SupportedMessagingServices.GOOGLE_MESSAGING) && SessionConfig.supportedMessagingService.equals(SupportedMessagingServices.HUAWEI_MESSAGING) ? "HUAWEI" : "ANDROID");
            deviceInfo.put("deviceVersion", Build.VERSION.RELEASE);
            deviceInfo.put("uuid", DeviceUtil.getDeviceId(context));
            postBody.put("deviceInfo", deviceInfo);
            // The body has the shape {"appointmentId": id, "deviceInfo": {model, manufacturer,
            // platform, deviceVersion, uuid}}; putting a null appointmentId into a JSONObject
            // removes the key, so it is then absent.
            RequestBody postParams = RequestBody.create(MediaType.parse("application/json"), postBody.toString());
            return HttpRequestUtil.sendAuthorizedRequest(context, endpoint, HttpMethod.POST, null, headers, postParams);
        } catch (Exception e) {
            return ApiBase.fromException(e);
        }
    }
}
