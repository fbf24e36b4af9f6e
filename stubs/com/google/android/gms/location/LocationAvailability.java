// Stands in for fused location (play-services-location), which needs the Play services app; it hands on to android.location.LocationManager.
package com.google.android.gms.location;

/** Whether fixes can be had; never reported by the stand-in. */
public final class LocationAvailability {
}
