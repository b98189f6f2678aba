/*
 * Three static calls to the policy log REST service. Each builds a JSON body, sends a JSON content
 * type and a bearer Authorization header through a new HttpRequest, and wraps any failure in a new
 * Exception that names the operation and keeps the cause. checkPolicyApproval returns the response
 * cast to String. createPolicyLog returns the response's toString. setPolicyLogStatus discards the
 * response, so only an exception signals failure.
 */
package app.jalromex.core;

import android.util.Base64;

import io.jalromex.util.log.LogService;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class PolicyLogApi {

    /**
     * Posts the device and legal detail ids; if the response is not a String, the cast throws and
     * that is wrapped like any other failure.
     */
    public static String checkPolicyApproval(PolicyLogRequest request, String baseUri, String authToken)
            throws Exception {

        try {
            LogService.debug("PolicyLogService", "checkPolicyApproval");
            String requestUrl = baseUri + "/rest/api/policyLogService/checkPolicyApproval";
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", request.deviceId);
            requestBody.put("companyLegalDetailId", request.companyLegalDetailId);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + authToken);

            HttpRequest httpRequest = new HttpRequest();
            return (String) httpRequest.execute(HttpMethod.POST, requestUrl, headers,
                    requestBody.toString());
        } catch (Exception e) {
            LogService.error("PolicyLogService", "PolicyLogService.checkPolicyApproval error:", e);
            // Wrapping keeps the original exception as cause, so callers get both the operation
            // name and the underlying message.
            throw new Exception("Request error for checkPolicyApproval: " + e.getMessage(), e);
        }
    }

    public static String createPolicyLog(
            PolicyLogRequest requestData, String baseApiUri, String authToken)
            throws Exception {

        try {
            LogService.debug("PolicyLogService", "createPolicyLog");
            String requestUrl = baseApiUri + "/rest/api/policyLogService";

            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", requestData.deviceId);
            requestBody.put("companyLegalDetailId", requestData.companyLegalDetailId);
            requestBody.put("participantId", requestData.participantId);
            // The auth token is sent twice: in the body and in the Authorization header.
            requestBody.put("token", authToken);

            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON value.
            String encodedOsName =
                    Base64.encodeToString("ANDROID".getBytes(), Base64.NO_WRAP);
            requestBody.put("url", encodedOsName);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + authToken);

            HttpRequest httpRequest = new HttpRequest();
            Object response = httpRequest.execute(
                    HttpMethod.POST, requestUrl, headers, requestBody.toString());
            // If execute returns null, toString throws here and that NullPointerException is
            // wrapped like any other failure.
            LogService.debug("PolicyLogService", "Response: " + response.toString());
            return response.toString();

        } catch (Exception e) {
            LogService.error("PolicyLogService", "PolicyLogService.createPolicyLog1 error:", e);
            throw new Exception("Request error for createPolicyLog: " + e.getMessage(), e);
        }
    }

    public static void setPolicyLogStatus(
            boolean isApproved, PolicyLogRequest requestData, String logId,
            String baseApiUri, String authToken) throws Exception {

        try {
            LogService.debug("PolicyLogService", "setPolicyLogStatus");
            // Approval and rejection differ only in the path; approved with device 7 and log 42
            // gives base + /rest/api/v1/policy-log-approves/7/42.
            String requestUrl = baseApiUri + (isApproved
                    ? "/rest/api/v1/policy-log-approves/"
                    : "/rest/api/v1/policy-log-rejects/")
                    + requestData.deviceId + "/" + logId;

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + authToken);

            // The PUT body is the empty JSON object, sent as the text {}.
            JSONObject requestBody = new JSONObject();
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.execute(HttpMethod.PUT, requestUrl, headers, requestBody.toString());
            LogService.debug("PolicyLogService",
                    "Log message: " + (isApproved ? "Policy accepted" : "Policy Rejected"));
        } catch (Exception e) {
            LogService.error("PolicyLogService", "PolicyLogService.setPolicyLogStatus error:", e);
            throw new Exception("Request error for setPolicyLogStatus: " + e.getMessage(), e);
        }
    }
}
