package app.jalromex.core;

/**
 * Declares no members; it serves only as a type.
 * Abstract type with no members, so it cannot be instantiated directly.
 */
public abstract class PlaceholderBase {
}
