package app.jalromex.core;

/**
 * Marker object held by each plugin handle.
 */
public final class PluginHandleToken {
}
