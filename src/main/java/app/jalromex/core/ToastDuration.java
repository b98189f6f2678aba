/*
 * Toast lengths whose values depend on the Android version the code runs on.
 */
package app.jalromex.core;

import android.os.Build;

public enum ToastDuration {
   /**
    * From Android 12 (S) on the values are milliseconds; on earlier versions 0 and 1 match
    * Toast.LENGTH_SHORT and LENGTH_LONG.
    */
   SHORT(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
           ? 2000
           : 0),
   LONG(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
           ? 4000
           : 1);

   public final int durationMs;

   ToastDuration(int durationMs) {
      this.durationMs = durationMs;
   }
}
