/*
 * Process-wide static slot for the current User; ChatManager treats null as an error.
 */
package app.jalromex.core;

public abstract class CurrentUserHolder extends ApiBase {

    public static User currentUser;
}
