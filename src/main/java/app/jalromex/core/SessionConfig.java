/*
 * Holds the session's settings as process-wide static fields and exposes them by name as strings.
 * getConfigValue turns each key into text: booleans and integers through String.valueOf, enums
 * through their name or code, and the module number through a fixed table. Unknown keys, and the
 * keys "fcmToken" and "sessionId", return null.
 */
package app.jalromex.core;

import io.jalromex.enums.Language;
import io.jalromex.enums.SupportedMessagingServices;

public abstract class SessionConfig {
    public static String queueCode;
    public static String eventHandlerToken;
    public static String accessToken;
    public static String productName;
    public static String apiKey;
    public static String accessKey;
    public static String mobileServiceEndpoint;
    public static boolean redirectToMainApplication;
    public static SupportedMessagingServices supportedMessagingService;
    public static int splashScreenResourceId;
    public static int externalLogoResourceId;
    public static String externalLogoBase64;
    public static int waitingScreenResourceId;
    public static int notificationIconResourceId;
    public static int useModule;
    public static String firstName;
    public static String lastName;
    public static String email;
    public static String phone;
    public static String customParameter;
    public static String pushToken;
    public static String extUrlParam;
    public static boolean notificationBased;
    public static boolean cameraEnabled;
    public static boolean pipEnabled;
    public static boolean disableScreenCapture;
    /**
     * Defaults to English so a language lookup works before anything is set.
     */
    public static Language language = Language.ENGLISH;

    public static void clearNotificationBased() {
        notificationBased = false;
    }

    public static void setMobileServiceEndpoint(String endpoint) {
        mobileServiceEndpoint = endpoint;
    }

    public static String getConfigValue(String key) {
        return switch (key) {
            case "eventHandlerToken" -> eventHandlerToken;
            case "accessToken" -> accessToken;
            case "accessKey" -> accessKey;
            case "apiKey" -> apiKey;
            case "productName" -> productName;
            case "mobileServiceEndpoint" -> mobileServiceEndpoint;
            case "redirectToMainApplication" -> String.valueOf(redirectToMainApplication);
            // Throws NullPointerException when no messaging service has been set.
            case "supportedMessagingService" -> supportedMessagingService.name();
            case "splashScreenResourceId" -> String.valueOf(splashScreenResourceId);
            case "externalLogoResourceId" -> String.valueOf(externalLogoResourceId);
            case "externalLogoBase64" -> externalLogoBase64;
            case "waitingScreenResourceId" -> String.valueOf(waitingScreenResourceId);
            case "notificationIconResourceId" -> String.valueOf(notificationIconResourceId);
            // Maps the module number to a name, for example 5 gives "VIDEO_CALL_NATIVE". Any
            // number outside 1 to 6, including the default 0, throws NullPointerException.
            case "useModule" -> switch (useModule) {
                case 1 -> "VIDEO_CALL";
                case 5 -> "VIDEO_CALL_NATIVE";
                case 2 -> "C2C_AGENT";
                case 6 -> "C2C_AGENT_NATIVE";
                case 3 -> "C2C_CLIENT";
                case 4 -> "C2C_CLIENT_NATIVE";
                default -> throw new NullPointerException();
            };
            case "firstName" -> firstName;
            case "lastName" -> lastName;
            case "email" -> email;
            case "phone" -> phone;
            case "customParameter" -> customParameter;
            case "queueCode" -> queueCode;
            case "pushToken" -> pushToken;
            case "fcmToken" -> null;
            // The key name differs from the field: "isNotificationBased" reads notificationBased,
            // for example false gives "false".
            case "isNotificationBased" -> String.valueOf(notificationBased);
            case "extUrlParam" -> extUrlParam;
            case "language" -> language.getCode();
            case "isCameraEnabled" -> String.valueOf(cameraEnabled);
            case "disableScreenCapture" -> String.valueOf(disableScreenCapture);
            case "isPipEnabled" -> String.valueOf(pipEnabled);
            case "sessionId" -> null;
            default -> null;
        };
    }
}
