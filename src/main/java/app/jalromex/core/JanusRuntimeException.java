/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package app.jalromex.core;

public final class JanusRuntimeException extends RuntimeException {

    public JanusRuntimeException(String message) {
        super(message);
    }
}
