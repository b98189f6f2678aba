package app.jalromex.core;

/**
 * No-op {@link CallEvents} implementation.
 */
public final class NoOpCallback implements CallEvents {
}
