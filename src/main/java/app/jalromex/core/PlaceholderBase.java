package app.jalromex.core;

/**
 * Declares no members; it serves only as a type.
 */
public abstract class PlaceholderBase {
}
