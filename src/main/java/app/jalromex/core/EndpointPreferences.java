/*
 * Keeps two endpoint strings in static fields and mirrors them into a private SharedPreferences
 * file named after the package plus "_jalromex_pref". The mobile-service getter reads that file
 * only while its static field is null, so after one non-null read or any set call the in-memory
 * value is what callers get. Both setters update the field first and then write it with apply(),
 * which saves in the background.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Caches endpoints in static fields backed by the "<package>_jalromex_pref" file, e.g.
 * "a.b_jalromex_pref".
 */
public abstract class EndpointPreferences {
  public static String applicationEndpoint;
  public static String mobileServiceEndpoint;

  /**
   * With nothing cached and no context there is no way to open the file, so null is returned; if
   * the key is absent the field stays null and the next call with a context reads the file again.
   */
  public static String getMobileServiceEndpoint(Context context) {
    if (mobileServiceEndpoint != null) {
      return mobileServiceEndpoint;
    } else if (context == null) {
      return null;
    } else {
      String packageName = context.getPackageName();
      // Mode 0 equals Context.MODE_PRIVATE, which the setters use, so all three methods open the
      // same file.
      SharedPreferences sharedPreferences = context.getSharedPreferences(packageName + "_jalromex_pref", 0);
      mobileServiceEndpoint = sharedPreferences.getString("mobileServiceEndpoint", null);
      return mobileServiceEndpoint;
    }
  }

  public static void setMobileServiceEndpoint(Context context, String mobileServiceEndpoint) {
    EndpointPreferences.mobileServiceEndpoint = mobileServiceEndpoint;
    String packageName = context.getPackageName();
    SharedPreferences sharedPreferences = context.getSharedPreferences(packageName + "_jalromex_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("mobileServiceEndpoint", EndpointPreferences.mobileServiceEndpoint);
    editor.apply();
  }

  public static void setApplicationEndpoint(Context context, String applicationEndpoint) {
    EndpointPreferences.applicationEndpoint = applicationEndpoint;
    String packageName = context.getApplicationContext().getPackageName();
    SharedPreferences sharedPreferences = context.getSharedPreferences(packageName + "_jalromex_pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("applicationEndpoint", EndpointPreferences.applicationEndpoint);
    editor.apply();
  }

}
