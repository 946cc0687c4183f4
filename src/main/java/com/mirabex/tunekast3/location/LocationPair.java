/*
 * An immutable pair of doubles, set once in the constructor; no range check is made, so
 * out-of-range degrees pass through unchanged.
 */
package com.mirabex.tunekast3.location;

/**
 * A latitude and longitude in degrees.
 */
public class LocationPair {

    private final double latitude;
    private final double longitude;

    public LocationPair(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
