/*
 * Process-wide static boolean flags, one of them with a setter.
 */
package app.jalromex.core;

public abstract class RuntimeFlags {
   public static boolean initialized;
   public static boolean enabled;

   public static void setEnabled(boolean value) { enabled = value; }
}
