/*
 * Checks that the two location services send the driver's positions to the server replacement.
 * Each test opens the main screen, takes the wanted service out of the started-service queue and
 * runs it. It then feeds fixes through the shadow location manager and waits until the driver's
 * locations array on the server grows. GPS must send each fix with the previous fix's coordinates,
 * and LocationUpdateService must add exactly one entry per fix.
 */
package com.driver.jolt.joltdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.driver.jolt.joltdriver.service.GPS;
import com.driver.jolt.joltdriver.service.LocationUpdateService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationServiceTest extends AppTestCase {

    /** Runs the service of the given class that the main screen started. */
    private void startService(Class<? extends Service> serviceClass) {
        Intent started = shadowOf(app).getNextStartedService();
        // Other services the main screen started are taken off the queue and skipped until the
        // wanted class comes up.
        while (!started.getComponent().getClassName().equals(serviceClass.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The service is created and sent one start command, with flags 0 and start id 1.
        Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
    }

    private static Location fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        // The elapsed-realtime stamp is the same time in nanoseconds: 60000 ms becomes
        // 60,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    /** The driver's newest position on the server, once it holds more than the given number. */
    private JsonObject newestLocationAfter(int count) {
        waitUntil("the driver's position", () -> server.driver(1).getAsJsonArray("locations").size() > count);
        JsonArray locations = server.driver(1).getAsJsonArray("locations");
        return locations.get(locations.size() - 1).getAsJsonObject();
    }

    @Test
    public void gpsSendsEachFixWithThePreviousOne() {
        openMainScreen();
        startService(GPS.class);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.5, -74.25, 1000));
        // The first fix must reach the server before the second is simulated, so that it is the
        // previous position sent along with the second.
        newestLocationAfter(1);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.75, -74.5, 60000));
        JsonObject second = newestLocationAfter(2);
        assertEquals(40.75, second.get("lat").getAsDouble(), 0);
        assertEquals(-74.5, second.get("long").getAsDouble(), 0);
        assertEquals(40.5, second.get("oldlat").getAsDouble(), 0);
        assertEquals(-74.25, second.get("oldlong").getAsDouble(), 0);
    }

    @Test
    public void locationUpdateServiceSendsEachFixOnce() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the main screen opens and the service starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        openMainScreen();
        startService(LocationUpdateService.class);
        // Entries already on the server are counted first, so only this service's fixes are
        // measured.
        int before = server.driver(1).getAsJsonArray("locations").size();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 41.5, -73.75, 1000));
        JsonObject first = newestLocationAfter(before);
        assertEquals(41.5, first.get("lat").getAsDouble(), 0);
        assertEquals(-73.75, first.get("long").getAsDouble(), 0);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 42.5, -72.75, 60000));
        // Waits until the second fix's latitude appears in the array text, then checks that
        // exactly two entries were added.
        waitUntil("the second fix", () -> server.driver(1).getAsJsonArray("locations").toString().contains("42.5"));
        assertEquals(before + 2, server.driver(1).getAsJsonArray("locations").size());
    }
}
