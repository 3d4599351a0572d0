/*
 * An Android service that, once started, registers itself for GPS-provider fixes and posts each
 * new fix to pull_location_for_driver, under the driver id from DriverUtil. It also sends the
 * coordinates of the fix before it, which lastLocation keeps; the first fix sends null as the old
 * coordinates. onDestroy unregisters the listener. Subclasses reuse locationManager and this start
 * and stop cycle.
 */
package com.driver.jolt.joltdriver.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.model.TheJson;
import com.driver.jolt.joltdriver.network.WebAPI;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Listens for GPS fixes while it runs and sends each one to the server through
 * pull_location_for_driver, with the fix before it as the old position.
 */
public class GPS extends Service implements LocationListener {
    /**
     * Null until the first start command; the null test in onStartCommand uses it as the "already
     * listening" flag.
     */
    protected LocationManager locationManager;
    private Location lastLocation;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands skip the registration, so the service is registered as a
        // listener only once for each instance.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Fixes arrive at most every 10000 ms and only after a move of at least 10 metres.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
        }
        // START_STICKY has the system restart a killed service. The restart may pass a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The old coordinates are read before lastLocation is overwritten; reversing the order
        // would send the new fix as both positions.
        String oldLatitude = lastLocation == null ? null : String.valueOf(lastLocation.getLatitude());
        String oldLongitude = lastLocation == null ? null : String.valueOf(lastLocation.getLongitude());
        lastLocation = location;
        // A new adapter is built for each fix. Both callbacks are empty, so a failed upload is
        // dropped and not retried.
        new RestAdapter.Builder().setEndpoint(Constants.URL).build().create(WebAPI.class)
                .pull_location_for_driver(new DriverUtil(this).getDriverId(),
                        String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                        oldLatitude, oldLongitude, new Callback<TheJson>() {
                            @Override
                            public void success(TheJson theJson, Response response) {
                            }

                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
