/*
 * Implements CallStateListener with an empty body and adds no members.
 */
package app.jalromex.core;

public final class PlaceholderSessionHandler implements CallStateListener
{
}
