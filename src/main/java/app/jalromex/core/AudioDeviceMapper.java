package app.jalromex.core;

/**
 * Helpers for enums kept as numbers: a constant is its position from 1 (0 stands for none).
 */
public abstract class AudioDeviceMapper {

    /** Whether the two numbers name the same constant. */
    public static boolean matches(int expected, int actual) {
        return expected == actual;
    }

    /** The zero-based ordinal of a constant kept as its number (1 gives 0). */
    public static int ordinalOf(int value) {
        return value - 1;
    }

    /** The numbers of all count constants of an enum, in declaration order: 1 to count. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
