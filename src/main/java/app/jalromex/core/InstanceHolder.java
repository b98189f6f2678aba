/*
 * Holds one public, mutable static InstanceHolder reference; nothing here sets it.
 */
package app.jalromex.core;

public final class InstanceHolder
{
    public static InstanceHolder instance;
}
