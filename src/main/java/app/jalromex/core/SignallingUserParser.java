/*
 * Reads a signalling participant from a JSON object into public fields, and is then handed to the
 * SignallingUser constructor. parse returns the parser itself so the two steps can be chained.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONObject;

public final class SignallingUserParser {
    public Long room;
    public String jalromexSocketId;
    public Long companyId;
    public Long participantId;
    public String socket;
    public CallRole participationType;
    public Long userId;
    public Long queueId;
    public String firstName;
    public String lastName;
    public String fullName;
    public String email;
    public String phoneNo;
    public String extUrlParam;
    public String deviceType;
    public JSONObject externalParameters;

    public SignallingUserParser() {

    }

    /**
     * Numeric fields use optLong, so a missing or non-numeric key yields 0, never null. Fields are
     * not cleared first, so reusing one parser keeps earlier string values wherever the new object
     * lacks the key.
     */
    public SignallingUserParser parse(JSONObject jsonObject) {
        try {
            room = jsonObject.optLong("room");
            userId = jsonObject.optLong("userId");
            queueId = jsonObject.optLong("queueId");
            companyId = jsonObject.optLong("companyId");
            participantId = jsonObject.optLong("participantId");

            // The isNull guards leave a string field untouched when the key is absent or JSON
            // null, instead of taking optString's fallback text.
            if (!jsonObject.isNull("jalromexSocketId")) {
                jalromexSocketId = jsonObject.optString("jalromexSocketId");
            }
            if (!jsonObject.isNull("socket")) {
                socket = jsonObject.optString("socket");
            }
            if (!jsonObject.isNull("participationType")) {
                // valueOf throws on an unknown name. It is logged, participationType stays null
                // and the later fields are still read.
                try {
                    participationType = CallRole
                            .valueOf(jsonObject.optString("participationType"));
                } catch (IllegalArgumentException e) {
                    LogService.error("SignallingUser", "Unknown participationType", e);
                }
            }
            if (!jsonObject.isNull("firstName")) {
                firstName = jsonObject.optString("firstName");
            }
            if (!jsonObject.isNull("lastName")) {
                lastName = jsonObject.optString("lastName");
            }
            if (!jsonObject.isNull("fullName")) {
                fullName = jsonObject.optString("fullName");
            }
            if (!jsonObject.isNull("email")) {
                email = jsonObject.optString("email");
            }
            if (!jsonObject.isNull("phoneNo")) {
                phoneNo = jsonObject.optString("phoneNo");
            }
            if (!jsonObject.isNull("extUrlParam")) {
                extUrlParam = jsonObject.optString("extUrlParam");
            }
            if (!jsonObject.isNull("deviceType")) {
                deviceType = jsonObject.optString("deviceType");
            }
            // optJSONObject gives null when the key is absent or is not an object.
            externalParameters = jsonObject.optJSONObject("externalParameters");
        } catch (Exception e) {
            LogService.error("SignallingUser", "Error while parsing JSONObject", e);
        }

        return this;
    }
}
