/*
 * Holds the current user's identity and role as parsed from a JSON string. getFirstName derives a
 * first name from fullName when name is empty.
 */
package app.jalromex.core;

import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class User {

    public Long appointmentId;

    public Long participantId;

    public Long companyId;

    public String companyType;

    public String name;

    public String surname;

    public String fullName;

    public Long userRoleId;

    public String userRole;

    /**
     * When name is empty and fullName is set, returns every word except the last. For example, "A
     * B C" gives "A B", and a single word "A" is returned as is. Otherwise it returns name, which
     * may be null.
     */
    public String getFirstName() {
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(fullName)) {
            // The split is on single spaces, so repeated spaces produce empty parts that carry
            // into the joined result.
            String[] parts = fullName.split(" ");
            return parts.length > 1
                ? String.join(" ", Arrays.copyOfRange(parts, 0, parts.length - 1))
                : parts[0];
        }

        return name;
    }

    @Override
    public String toString() {
        return "User{" +
                "appointmentId=" + appointmentId +
                ", participantId=" + participantId +
                ", companyId=" + companyId +
                ", companyType='" + companyType + '\'' +
                ", name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", fullName='" + fullName + '\'' +
                ", userRoleId=" + userRoleId +
                ", userRole='" + userRole + '\'' +
                '}';
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public static User fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        User user = new User();
        // optLong stores 0 for missing ids, so these Long fields are never null after parsing.
        // ChatManager.senderTypeOf compares against this participantId.
        user.appointmentId = jsonObject.optLong("appointmentId");
        user.participantId = jsonObject.optLong("participantId");
        user.companyId = jsonObject.optLong("companyId");
        user.userRoleId = jsonObject.optLong("userRoleId");

        // String fields stay null when the key is absent or holds JSON null.
        if (!jsonObject.isNull("companyType")) user.companyType = jsonObject.optString("companyType");

        if (!jsonObject.isNull("name")) user.name = jsonObject.optString("name");

        if (!jsonObject.isNull("surname")) user.surname = jsonObject.optString("surname");

        if (!jsonObject.isNull("fullName")) user.fullName = jsonObject.optString("fullName");

        if (!jsonObject.isNull("userRole")) user.userRole = jsonObject.optString("userRole");

        return user;
    }
}
