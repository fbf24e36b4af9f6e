// Stands in for fused location (play-services-location), which needs the Play services app; it hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** Fixes of one update, oldest first. */
public final class LocationResult {
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
