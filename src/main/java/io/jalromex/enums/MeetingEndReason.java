/*
 * Lists the reasons a meeting can end. Each constant carries a string identical to its own name,
 * which getReason returns.
 */
package io.jalromex.enums;

/**
 * Access to Meeting End Reason enumeration
 *
 */
public enum MeetingEndReason {

    STOPPED_BY_BUTTON("STOPPED_BY_BUTTON"),
    STOPPED_BY_REMOTE("STOPPED_BY_REMOTE"),
    CLIENT_NOT_RESPONDING("CLIENT_NOT_RESPONDING"),
    MANDATORY_RECORD_ERROR("MANDATORY_RECORD_ERROR");

    private final String reason;

    MeetingEndReason(String code) {
        this.reason = code;
    }

    public String getReason() {
        return reason;
    }

}
