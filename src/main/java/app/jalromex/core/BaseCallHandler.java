/*
 * Empty abstract class with no fields or methods.
 */
package app.jalromex.core;

public abstract class BaseCallHandler
{
}
