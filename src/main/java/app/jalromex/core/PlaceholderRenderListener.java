/*
 * Implements JsonSignalHandler with an empty body and adds no members.
 */
package app.jalromex.core;

public final class PlaceholderRenderListener implements JsonSignalHandler
{
}
