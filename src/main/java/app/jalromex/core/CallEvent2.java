package app.jalromex.core;

/**
 * Immutable data class that represents a video room call event.
 *
 */
public final class CallEvent2 {
  public final String eventName;

  public final Long callerParticipantId;

  public final Long calleeParticipantId;

  public final String callId;

  /**
   * Values are read from the builder once, so later builder changes do not alter this event.
   */
  public CallEvent2(CallEventBuilder builder) {
    this.eventName = builder.eventName;
    this.callerParticipantId = builder.callerParticipantId;
    this.calleeParticipantId = builder.calleeParticipantId;
    this.callId = builder.callId;

  }

}
