/*
 * Single-method callback that delivers one int value to its receiver.
 */
package app.jalromex.core;

public interface IntCallback {
    void onValue(int value);
}
