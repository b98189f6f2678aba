/*
 * Plain holder for a preferred language, first and last name, and appointment id.
 */
package app.jalromex.core;

import io.jalromex.enums.Language;

public final class UserProfile {
    public Language preferredLanguage;
    public String firstName;
    public String lastName;
    public Long appointmentId;

}
