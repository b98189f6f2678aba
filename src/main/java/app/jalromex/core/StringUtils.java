package app.jalromex.core;

/**
 * Utility class to perform string operations
 */
public abstract class StringUtils {

    /**
     * Checks if a string is null or empty
     *
     * @param str a string value to be tested
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Checks if a string is not null and contains non-whitespace characters
     *
     * @param str a string value to be tested
     */
    public static boolean isNotBlank(String str) {
        // trim() drops only characters up to U+0020, so a string made of other Unicode spaces
        // counts as not blank.
        return ! (str == null || str.trim().length() == 0);
    }


}
