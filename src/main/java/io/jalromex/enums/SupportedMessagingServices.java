package io.jalromex.enums;

/**
 * Messaging services which are supported by Jalromex SDK.
 *
 */
public enum SupportedMessagingServices {

    /**
     * Only these two messaging services are listed.
     */
    GOOGLE_MESSAGING,

    HUAWEI_MESSAGING
}
