package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * A location request of a remote action: the Huawei fix reaches the project's callback once, an
 * unanswered request times out with code 3, and a request with the location off is refused with
 * code 2.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRequestTest {
    private AppCompatActivity activity;
    private ShadowLocationManager locationManager;
    private final List<String> events = new ArrayList<>();
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocation(Double latitude, Double longitude) {
            events.add("location " + latitude + "," + longitude);
        }

        @Override
        public void onLocationError(Integer errorCode, String errorDescription) {
            events.add("error " + errorCode + " " + errorDescription);
        }
    };

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        activity = controller.setup().get();
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void huaweiFixReachesTheCallbackOnce() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        new HuaweiLocationService().getCurrentLocation(activity, callback);
        locationManager.simulateLocation(fix(52.5, 13.4));
        locationManager.simulateLocation(fix(48.1, 11.6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        // One fix was asked for, and the answered request no longer times out.
        assertEquals(List.of("location 52.5,13.4"), events);
    }

    @Test
    public void unansweredRequestTimesOut() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        new HuaweiLocationService().getCurrentLocation(activity, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(List.of("error 3 Location update timed out."), events);
    }

    @Test
    public void requestWithLocationOffIsRefused() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        LocationHelper.requestLastLocation(activity, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        assertEquals(List.of("error 2 GPS is not enabled"), events);
    }
}
