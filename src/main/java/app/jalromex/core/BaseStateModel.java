/*
 * Empty abstract generic base type; QueueViewModel publishes BaseStateModel<Boolean> values
 * through its LiveData fields.
 */
package app.jalromex.core;

public abstract class BaseStateModel<T> {
}
