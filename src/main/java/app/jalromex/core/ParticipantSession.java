package app.jalromex.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Participant session record mirrored to and from JSON. Any field may be null.
 */
public final class ParticipantSession {
    public Long
            id,
            appointmentId,
            clientDeviceId,
            participantId,
            meetingStartedDate,
            meetingCompletedDate;
    public CallRole participationType;

    public ParticipantSession(Long id, Long appointmentId, Long clientDeviceId, Long participantId, CallRole participationType, Long meetingStartedDate) {
        this.id = id;
        this.appointmentId = appointmentId;
        this.clientDeviceId = clientDeviceId;
        this.participantId = participantId;
        this.participationType = participationType;
        this.meetingStartedDate = meetingStartedDate;
    }

    /**
     * A missing numeric field becomes 0 through optLong, not null. meetingCompletedDate is never
     * read, so it stays null. A missing or unknown participationType makes CallRole.valueOf throw
     * IllegalArgumentException.
     */
    public static ParticipantSession fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Long id = jsonObject.optLong("id");
        Long appointmentId = jsonObject.optLong("appointmentId");
        Long clientDeviceId = jsonObject.optLong("clientDeviceId");
        Long participantId = jsonObject.optLong("participantId");
        CallRole participationType = CallRole.valueOf(jsonObject.optString("participationType"));
        Long meetingStartedDate = jsonObject.optLong("meetingStartedDate");
        return new ParticipantSession(id, appointmentId, clientDeviceId, participantId, participationType, meetingStartedDate);
    }

    /**
     * Leaves every field null.
     */
    public ParticipantSession() {};
    // convert to JSON
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("appointmentId", appointmentId);
            json.put("clientDeviceId", clientDeviceId);
            json.put("participantId", participantId);
            json.put("participationType", participationType);
            json.put("meetingStartedDate", meetingStartedDate);
            json.put("meetingCompletedDate", meetingCompletedDate);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
