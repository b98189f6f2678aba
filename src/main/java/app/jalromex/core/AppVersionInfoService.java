/*
 * Sends the applications array as a JSON body by POST to serverUrl plus the checkAppUpdates path,
 * with a bearer token header, and returns whatever HttpRequest.execute yields, cast to a String.
 */
package app.jalromex.core;

import android.util.Log;

import io.jalromex.util.log.LogService;

import java.util.HashMap;

import org.json.JSONArray;

public abstract class AppVersionInfoService {

    public static String checkAppUpdates(JSONArray applications, String authToken, String serverUrl) throws Exception {
        try {
            LogService.debug("AppVersionInfoService", "checkAppUpdates");

            String url = serverUrl + "/rest/api/appVersionInfoService/checkAppUpdates";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + authToken);

            HttpMethod method = HttpMethod.POST;
            String body = applications.toString();
            HttpRequest request = new HttpRequest();
            return (String) request.execute(method, url, headers, body);
        } catch (Exception ex) {
            Log.e("AppVersionInfoService", ex.getMessage(), ex);
            // Any Exception, including a failed cast of the reply, is logged and rethrown wrapped
            // with the operation name, keeping the original as its cause.
            throw new Exception("Request error for checkAppUpdates: " + ex.getMessage(), ex);
        }
    }
}
