/*
 * A two-outcome callback contract that carries no result data, only success or failure.
 */
package app.jalromex.core;

public interface Callback {

    void onSuccess();

    void onFailure();

}
