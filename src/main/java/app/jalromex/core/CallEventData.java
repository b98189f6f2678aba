package app.jalromex.core;

/**
 * Immutable data class that represents a video room call event.
 *
 */
public final class CallEventData {
  public final String eventName;

  public final Long callerParticipantId;

  public final Long calleeParticipantId;

  public final String callId;

  /**
   * Values are read from the builder once, so later builder changes do not alter this event.
   */
  public CallEventData(CallEventBuilder builder) {
    this.eventName = builder.eventName;
    this.callerParticipantId = builder.callerParticipantId;
    this.calleeParticipantId = builder.calleeParticipantId;
    this.callId = builder.callId;

  }

}
