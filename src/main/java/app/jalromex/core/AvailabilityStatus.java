/*
 * Three availability values, one of which marks being in a call.
 */
package app.jalromex.core;

public enum AvailabilityStatus {
    AVAILABLE,
    UNAVAILABLE,
    INCALL
}
