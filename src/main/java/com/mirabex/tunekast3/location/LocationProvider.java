/*
 * Wraps the system LocationManager for two jobs: reading the freshest cached fix of the GPS and
 * network providers as a LocationPair, and sending the user to the location settings screen. It
 * never asks for new fixes; getLatestLocationPair only reads what the providers already hold.
 */
package com.mirabex.tunekast3.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.inject.Inject;

/**
 * The device's location, from Android's LocationManager.
 */
public class LocationProvider {

    private final Context context;
    private final LocationManager locationManager;

    @Inject
    public LocationProvider(Context context) {
        this.context = context;
        // The service comes from the application context, while launchGPSOptions starts its
        // activity on the context exactly as given.
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isAnyLocationProviderEnabled() {
        // True when either provider is switched on, even if no location has been received yet.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The newest last known location of the GPS and network providers, or null when there is none
     * (or no permission to read it).
     */
    public LocationPair getLatestLocationPair() {
        Location latest = null;
        try {
            // GPS is read first, and the test below is strictly greater, so on equal times GPS
            // wins: GPS at 1000 ms and network at 1000 ms keeps GPS, network at 1500 ms replaces
            // it.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
        } catch (SecurityException e) {
            // A missing permission on either provider throws away any fix already found and yields
            // null.
            return null;
        }
        return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
    }

    /**
     * Opens the system's location settings; false when no screen can show them.
     */
    public boolean launchGPSOptions() {
        try {
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
