/*
 * POSTs an appointment id and correlation id as JSON to the link notification endpoint under
 * hostName, with a Bearer token, through HttpRequest. Any failure, including a JSONException while
 * building the body, is logged and rethrown as a new Exception. Its message starts with "Request
 * error for sendLinkNotification: " and its cause is the original exception.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class LinkNotificationService
{
  public static void sendLinkNotification(String appointmentId, String correlationId, String accessToken, String hostName) throws Exception
  {
    try
    {
      JSONObject jsonBody = new JSONObject();
      jsonBody.put("appointmentId", appointmentId);
      jsonBody.put("correlationId", correlationId);

      String url = hostName + "/rest/api/linkNotificationService";
      HashMap<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/json");
      headers.put("Authorization", "Bearer " + accessToken);

      new HttpRequest().execute(HttpMethod.POST, url, headers, jsonBody.toString());
    }
    catch (Exception e)
    {
      LogService.error("LinkNotificationService", "LinkNotificationService.sendLinkNotification error:", e);

      String errorMessage = "Request error for sendLinkNotification: " + e.getMessage();
      throw new Exception(errorMessage, e);
    }
  }
}
