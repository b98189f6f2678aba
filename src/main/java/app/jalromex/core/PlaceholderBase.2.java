package app.jalromex.core;

/**
 * Abstract type with no members, so it cannot be instantiated directly.
 */
public abstract class PlaceholderBase {
}
