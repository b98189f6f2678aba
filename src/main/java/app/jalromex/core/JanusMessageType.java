package app.jalromex.core;

/**
 * Values of the "janus" field of the requests sent to the gateway. The names are the wire values.
 */
public enum JanusMessageType {
    create,
    attach,
    message,
    trickle,
    keepalive,
    detach,
    destroy
}
