/*
 * Empty abstract generic base type with no members; subclasses supply all content.
 */
package app.jalromex.core;

public abstract class BaseEventModel<T> {
}
