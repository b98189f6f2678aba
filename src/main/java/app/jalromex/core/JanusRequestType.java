package app.jalromex.core;

/**
 * Values of the "request" field of video room plugin messages. The names are the wire values.
 */
public enum JanusRequestType {
    destroy
}
