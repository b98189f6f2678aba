/*
 * Registers this device with a backend. It POSTs a JSON body to the createUserDeviceDetail
 * endpoint under baseHttpUrl, with a bearer authorization header. The body holds the user id, a
 * platform label, the OS release, model, manufacturer and the VoIP token. Any failure is logged
 * and rethrown as a wrapped Exception.
 */
package app.jalromex.core;

import android.os.Build;
import android.util.Log;

import io.jalromex.enums.SupportedMessagingServices;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class DeviceDetailUtil
{
    public static void registerDevice(final Integer id, final String authToken, final String voipToken,
            final String baseHttpUrl) throws Exception
    {
        try
        {
            // Prepare userInfo
            final JSONObject userInfo = new JSONObject();
            userInfo.put("id", id);              // Pass ID as an Integer

            // Prepare deviceInfo
            String platform;
            // The result is HUAWEI only when the configured service equals HUAWEI_MESSAGING; every
            // other value, Google included, reports ANDROID.
            if (!SessionConfig.supportedMessagingService.equals(SupportedMessagingServices.GOOGLE_MESSAGING) && 
                SessionConfig.supportedMessagingService.equals(SupportedMessagingServices.HUAWEI_MESSAGING))
            {
                platform = "HUAWEI";
            }
            else
            {
                platform = "ANDROID";
            }
            
            final JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("platform", platform);
            deviceInfo.put("deviceVersion", android.os.Build.VERSION.RELEASE);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);

            // Prepare the main request body
            final JSONObject requestBody = new JSONObject();
            requestBody.put("userInfo", userInfo);
            requestBody.put("deviceInfo", deviceInfo);
            // org.json's put drops the key when the value is null, so a null voipToken leaves the
            // field out of the body.
            requestBody.put("voipToken", voipToken);

            // Prepare the URL
            final String requestUrl = baseHttpUrl + "/rest/api/userDeviceDetailService/createUserDeviceDetail";

            // Prepare headers
            final HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + authToken);

            // Execute the request
            final HttpRequest httpRequest = new HttpRequest();
            // The return of execute is not read here, so only a thrown exception signals failure
            // to the caller.
            httpRequest.execute(HttpMethod.POST, requestUrl, headers, requestBody.toString());
        }
        catch(final Exception e)
        {
            // Every exception, whether from JSON building or the request, is logged and then
            // rethrown with the original as cause, so callers must handle the checked Exception.
            Log.e("DeviceDetailUtil", e.getMessage(), e);
            throw new Exception("Request error for createDeviceDetail: " + e.getMessage(), e);
        }
    }
}
