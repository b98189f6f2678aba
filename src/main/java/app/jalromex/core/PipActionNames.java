package app.jalromex.core;

/**
 * Names of the picture-in-picture action codes that PictureInPictureReceiver hands on.
 */
public abstract class PipActionNames {
    /**
     * Unknown codes map to the literal string "null", not to a null reference.
     */
    public static String nameOf(int action) {
        return switch (action) {
            case 1 -> "OPEN_MICROPHONE";
            case 2 -> "CLOSE_MICROPHONE";
            case 3 -> "OPEN_CAMERA";
            case 4 -> "CLOSE_CAMERA";
            case 5 -> "SWITCH_CAMERA";
            default -> "null";
        };
    }
}
