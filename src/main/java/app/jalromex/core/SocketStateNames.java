/*
 * Maps socket state codes 1 and 2 to readable names; any other code yields the string "null", not
 * a null reference.
 */
package app.jalromex.core;

public abstract class SocketStateNames
{
    public static String stateName(int state) {
        return switch (state) {
            case 1 -> "STARTED";
            case 2 -> "STOPPED";
            default -> "null";
        };
    }
}
