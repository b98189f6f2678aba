/*
 * Maps integer notification codes to constants. For example, 1 gives
 * APPOINTMENT_VOIP_NOTIFICATION.
 */
package app.jalromex.core;

import java.util.Arrays;
import java.util.Optional;

public enum NotificationType {
    INVALID(0),
    APPOINTMENT_VOIP_NOTIFICATION(1),
    QUEUE_VOIP_NOTIFICATION(2);

    public final int code;

    /**
     * Linear scan over all constants; any unmatched code such as 7 returns INVALID instead of
     * throwing.
     */
    public static NotificationType fromCode(int code) {
        Optional<NotificationType> result = Arrays.stream(NotificationType.values())
                .filter(t -> t.code == code)
                .findFirst();

        if (result.isPresent()) {
            return result.get();
        } else {
            return INVALID;
        }
    }

    NotificationType(int code) {
        this.code = code;
    }
}
