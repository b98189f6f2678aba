/*
 * Stages of a meeting; ENDED, CANCELED and ERROR are the ones passed to onMeetingEnd.
 */
package app.jalromex.core;

public enum MeetingState {
    INITIAL,
    STARTING,
    STARTED,
    ENDED,
    CANCELED,
    ERROR
}
