package app.jalromex.core;

/**
 * Statuses of a call, each with a short code.
 */
public enum CallStatus {
    /**
     * Codes are three letters; NEW uses its own name.
     */
    NEW("NEW"),

    REJECT("REJ"),

    IN_PROGRESS("INP"),

    WAITING("WAI"),

    COMPLETED("COM");

    /**
     * Short code of the status.
     */
    public final String code;

    CallStatus(String code) {
        this.code = code;
    }
}
