/*
 * Lists the two roles a party can hold in a call: host or participant.
 */
package app.jalromex.core;

public enum CallRole {
    HOST,
    PARTICIPANT;

    CallRole() {
    }
}
