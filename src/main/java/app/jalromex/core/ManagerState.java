/*
 * Maps a manager state code to a name: 1 and 2 are named, and any other code gives the string
 * null.
 */
package app.jalromex.core;

public abstract class ManagerState {

    public static String stateName(int state) {
        switch (state) {
            case 1: return "MANAGER_INITIALIZED";
            case 2: return "MANAGER_STOPPED";
            default: return "null";
        }
    }
}
