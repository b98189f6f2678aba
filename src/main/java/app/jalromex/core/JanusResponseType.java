package app.jalromex.core;

/**
 * Values of the "janus" field of gateway replies and events. Callers look them up with the
 * lowercased field, so the names are the wire values.
 */
public enum JanusResponseType {
    success,
    ack,
    error,
    event,
    keepalive,
    webrtcup,
    media,
    slowlink,
    hangup,
    detached,
    timeout,
    destroy
}
