/*
 * Builds a serializable participant record from a filled SignallingUserParser, then offers a
 * display first name, a JSON form and a log string. The parser must have run parse first, because
 * the constructor only copies the parser's fields.
 */
package app.jalromex.core;

import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * A snapshot of the parser. Only socket and jalromexSocketId can change later. externalParameters
 * is kept as a String because JSONObject is not Serializable.
 */
public final class SignallingUser implements Serializable {
    public final Long room;
    public final Long companyId;
    public final Long participantId;
    public final Long userId;
    public final Long queueId;
    public final String firstName;
    public final String lastName;
    public final String fullName;
    public final String email;
    public final String phoneNo;
    public final String extUrlParam;
    public final String deviceType;
    /**
     * null when the parser had no externalParameters object. toJsonObject emits it as a string,
     * not as a nested object.
     */
    public final String externalParameters;
    public String socket;
    public String jalromexSocketId;
    public final CallRole participationType;

    /**
     * Every copied value is immutable or converted to text, so later parse calls on the same
     * parser do not change this object.
     */
    public SignallingUser(SignallingUserParser parser) {
        this.room = parser.room;
        this.jalromexSocketId = parser.jalromexSocketId;
        this.companyId = parser.companyId;
        this.participantId = parser.participantId;
        this.socket = parser.socket;
        this.participationType = parser.participationType;
        this.userId = parser.userId;
        this.queueId = parser.queueId;
        this.firstName = parser.firstName;
        this.lastName = parser.lastName;
        this.fullName = parser.fullName;
        this.email = parser.email;
        this.phoneNo = parser.phoneNo;
        this.extUrlParam = parser.extUrlParam;
        this.deviceType = parser.deviceType;
        this.externalParameters = parser.externalParameters != null ? parser.externalParameters.toString() : null;
    }

    /**
     * When firstName is empty but fullName is not, every word except the last becomes the first
     * name: "Ana Maria Lopez" gives "Ana Maria", and a single word "Cher" gives "Cher". Otherwise
     * firstName is returned as is, which is null or empty when both names are empty.
     */
    public String getDisplayFirstName() {
        if (TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(fullName)) {
            String[] names = fullName.split(" ");
            if (names.length > 1) {
                return String.join(" ", Arrays.copyOfRange(names, 0, names.length - 1));
            } else {
                return names[0];
            }
        } else {
            return firstName;
        }
    }

    /**
     * Null fields are left out, because org.json put removes a key given null. A failure is logged
     * and the partly filled object is still returned, so the result is never null.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room", room);
            jsonObject.put("jalromexSocketId", jalromexSocketId);
            jsonObject.put("companyId", companyId);
            jsonObject.put("participantId", participantId);
            jsonObject.put("socket", socket);
            jsonObject.put("participationType", participationType);
            jsonObject.put("userId", userId);
            jsonObject.put("queueId", queueId);
            jsonObject.put("firstName", firstName);
            jsonObject.put("lastName", lastName);
            jsonObject.put("fullName", fullName);
            jsonObject.put("email", email);
            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("extUrlParam", extUrlParam);
            jsonObject.put("deviceType", deviceType);
            jsonObject.put("externalParameters", externalParameters);
        } catch (Exception e) {
            LogService.error("SignallingUser", "Error while creating JSONObject", e);
        }

        return jsonObject;
    }

    /**
     * Covers every field except externalParameters.
     */
    @Override
    public String toString() {
        return "SignallingUser{" +
                "room=" + room +
                ", jalromexSocketId='" + jalromexSocketId + '\'' +
                ", companyId=" + companyId +
                ", participantId=" + participantId +
                ", socket='" + socket + '\'' +
                ", participationType=" + participationType +
                ", userId=" + userId +
                ", queueId=" + queueId +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", email='" + email + '\'' +
                ", phoneNo='" + phoneNo + '\'' +
                ", extUrlParam='" + extUrlParam + '\'' +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }
}
