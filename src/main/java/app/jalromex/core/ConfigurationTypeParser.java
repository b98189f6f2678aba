/*
 * Converts a configuration type name into a fixed integer code by lookup in a table of eleven
 * names. A null name throws NullPointerException and an unknown name throws
 * IllegalArgumentException, so callers never get back a null or default code.
 */
package app.jalromex.core;

import java.util.HashMap;

public abstract class ConfigurationTypeParser {

    public static int parse(String name) {

        // Define a mapping from enum value names to enum values
        // 定义一个从枚举值名称到枚举值的映射
        HashMap<String, Integer> enumMap = new HashMap<String, Integer>() {{

            // Keys are matched exactly and case-sensitively, and the table is refilled on every
            // call; for example parse("TURN") returns 4, while "turn" throws.
            put("SIGNAL_SERVER", 1);
            put("MOBILE", 2);
            put("MEETING", 3);
            put("TURN", 4);
            put("CALL", 5);
            put("JANUS", 6);
            put("VIDEO", 7);
            put("AUDIO", 8);
            put("LEGAL", 9);
            put("VIEW", 10);
            put("AGENT", 11);
        }};

        Integer result = null;

        if (name != null) {
            result = enumMap.get(name);
        } else {
            throw new NullPointerException("Name is null");
        }

        if (result == null) {
            throw new IllegalArgumentException("No enum constant io.jalromex.enums.ConfigurationType." + name);
        }

        return result;
    }
}
