/*
 * Parses an error body into an ErrorResponse that keeps only its reason. Text that isn't a JSON
 * object throws JSONException, and a missing "reason" gives optString's empty default.
 */
package app.jalromex.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorResponse {
    public final String reason;

    public ErrorResponse(String reason) {
        this.reason = reason;
    }

    public final String getReason() {
        return this.reason;
    }

    public static ErrorResponse fromJson(final String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        final int id = jsonObject.optInt("id");
        final String languageType = jsonObject.optString("languageType");
        final String code = jsonObject.optString("code");
        final String reason = jsonObject.optString("reason");
        return new ErrorResponse(reason);
    }
}
