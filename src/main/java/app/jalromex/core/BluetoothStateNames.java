package app.jalromex.core;

public abstract class BluetoothStateNames
{
    /**
     * States of BluetoothDeviceManager. Other values give the string "null".
     */
    public static String stateName(int state) {
        return switch (state) {
            case 1 -> "UNINITIALIZED";
            case 2 -> "ERROR";
            case 3 -> "HEADSET_UNAVAILABLE";
            case 4 -> "HEADSET_AVAILABLE";
            case 5 -> "SCO_DISCONNECTING";
            case 6 -> "SCO_CONNECTING";
            case 7 -> "SCO_CONNECTED";
            default -> "null";
        };
    }
}
