/*
 * Maps state codes to names: 1 and 2 have names, and any other code returns the text "null".
 */
package app.jalromex.core;

public abstract class PictureInPictureStateNames {
    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "MANAGER_INITIALIZED";
            case 2:
                return "MANAGER_STOPPED";
            default:
                return "null";
        }
    }
}
