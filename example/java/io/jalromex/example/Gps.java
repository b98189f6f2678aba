package io.jalromex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * The example device's GPS: after `location <lat> <lng>`, the GPS provider of Robolectric's LocationManager
 * has that position and, like a phone's GPS, reports it once a second to the listeners registered before or
 * after the command.
 */
final class Gps {
    private final LocationManager manager;
    private double latitude;
    private double longitude;
    private boolean fixed;
    private long reported;

    Gps(Context context) {
        manager = context.getSystemService(LocationManager.class);
    }

    /** `location <lat> <lng>`: the position that the GPS reports from now on. */
    void set(String latLng) {
        String[] words = latLng.trim().split("\\s+");
        latitude = Double.parseDouble(words[0]);
        longitude = Double.parseDouble(words[1]);
        fixed = true;
        report();
        System.out.println("location: " + latitude + " " + longitude);
    }

    /** Reports the position again when a second has passed since the last fix. */
    void step() {
        if (fixed && SystemClock.elapsedRealtime() - reported >= 1000) report();
    }

    private void report() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        reported = SystemClock.elapsedRealtime();
        shadowOf(manager).simulateLocation(fix);
    }
}
