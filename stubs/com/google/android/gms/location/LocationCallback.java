// Stands in for fused location (play-services-location), which needs the Play services app; it hands on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
