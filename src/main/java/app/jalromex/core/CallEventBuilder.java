package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONObject;

/**
 * Builder class used to parse an immutable CallEvent data class.
 *
 */
public final class CallEventBuilder {
  public String eventName;

  public Long callerParticipantId;

  public Long calleeParticipantId;

  public String callId;

  /**
   * Parses a CallEvent from a JSONObject.
   *
   * @param jsonObject the JSONObject
   * @return the CallEvent, null if malformed
   */
  public final CallEventData parse(JSONObject jsonObject) {
    // callerParticipantId, calleeParticipantId and room are required. A missing or non-numeric one
    // throws, is logged, and parse returns null; fields set before the failure stay on the
    // builder.
    try {
      callerParticipantId = jsonObject.getLong("callerParticipantId");
      calleeParticipantId = jsonObject.getLong("calleeParticipantId");
      // The room is only required to be present, its value is not kept
      jsonObject.getLong("room");
      // eventName and id are optional. When one is absent or JSON null, its field keeps its
      // earlier value, so a reused builder carries old values over.
      if (!jsonObject.isNull("eventName")) {
        eventName = jsonObject.getString("eventName");
      }
      if (!jsonObject.isNull("id")) {
        callId = jsonObject.getString("id");
      }

      return new CallEventData(this);
    } catch (Exception ex) {
      LogService.error("CallEvent", "fromJSONObject", ex);
    }
    return null;
  }
}
