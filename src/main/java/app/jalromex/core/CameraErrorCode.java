/*
 * Fixed set of camera error codes, each carrying a string value equal to its constant name, which
 * toString returns.
 */
package app.jalromex.core;

public enum CameraErrorCode {
    CAMERA_IS_CLOSED("CAMERA_IS_CLOSED"),
    SWITCH_ALREADY_IN_PROGRESS("SWITCH_ALREADY_IN_PROGRESS"),
    NOTHING_TO_SWITCH_TO("NOTHING_TO_SWITCH_TO"),
    UNKNOWN_ERROR("UNKNOWN_ERROR");

    public final String value;

    CameraErrorCode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
