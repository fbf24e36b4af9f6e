// Stands in for the Google Maps SDK (play-services-maps), which needs Play services and its renderer.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the map. */
public final class Polyline {
    private final List<Polyline> mMap;
    private final PolylineOptions mOptions;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        mMap = map;
        mOptions = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mOptions.getPoints());
    }

    public void remove() {
        mMap.remove(this);
    }
}
