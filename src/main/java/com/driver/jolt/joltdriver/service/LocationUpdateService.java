package com.driver.jolt.joltdriver.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.driver.jolt.joltdriver.common.Constants;
import com.driver.jolt.joltdriver.common.DriverUtil;
import com.driver.jolt.joltdriver.network.WebAPI;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps the driver's position on the server up to date: each fix of an enabled provider is sent
 * through update_location. The passive provider is left out, as it repeats the others' fixes.
 * The listening itself works as in GPS.
 */
public class LocationUpdateService extends GPS {

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(provider, 30000, 0, this);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        new RestAdapter.Builder().setEndpoint(Constants.URL).build().create(WebAPI.class)
                .DriverUpdateLocation(new DriverUtil(this).getDriverId(),
                        String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                        new Callback<String>() {
                            @Override
                            public void success(String answer, Response response) {
                            }

                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
    }
}
