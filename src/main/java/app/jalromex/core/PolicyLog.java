/*
 * Carries one policy log record and serializes it into a JSON payload. status holds one of the
 * three STATUS constants, which toJsonObject maps to the names SHOWN, APPROVED and REJECTED.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public final class PolicyLog {
    public static final int STATUS_SHOWN = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_REJECTED = 3;

    public Long id;
    public Long companyLegalDetailId;
    public Long participantId;
    public String url;
    public String token;
    public int status;
    public String deviceId;

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so null fields are left out of
            // the output. For example, id is absent until the server has assigned one.
            jsonObject.put("id", id);
            jsonObject.put("companyLegalDetailId", companyLegalDetailId);
            jsonObject.put("publicIpAddress", null);
            jsonObject.put("participantId", participantId);
            jsonObject.put("url", url);
            jsonObject.put("token", token);
            String statusVal;
            switch (status) {
                case STATUS_SHOWN:
                    statusVal = "SHOWN";
                    break;
                case STATUS_ACCEPTED:
                    statusVal = "APPROVED";
                    break;
                case STATUS_REJECTED:
                    statusVal = "REJECTED";
                    break;
                default:
                    throw new NullPointerException();
            }
            jsonObject.put("status", statusVal);
            jsonObject.put("date", null);
            jsonObject.put("dateAsString", null);
            jsonObject.put("deviceId", deviceId);
            return jsonObject;
        } catch (JSONException e) {
            LogService.error("PolicyLog", "toJSONObject", e);
        }
        return null;
    }

}
