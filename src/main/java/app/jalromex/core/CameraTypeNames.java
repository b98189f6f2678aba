package app.jalromex.core;

public abstract class CameraTypeNames
{
    /**
     * Camera types: 1 front, 2 back. Other values give the string "null".
     */
    public static String typeName(int type) {
        return switch (type) {
            case 1 -> "FRONT";
            case 2 -> "BACK";
            default -> "null";
        };
    }
}
