/*
 * Three stages of a connection attempt: trying, failed, reconnected.
 */
package app.jalromex.core;

public enum ConnectionState {
    ATTEMPTING,
    FAILED,
    RECONNECTED
}
