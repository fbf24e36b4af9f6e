// Stands in for the Google Maps SDK (play-services-maps), which needs Play services and its renderer.
package com.google.android.gms.maps.model;

/** A marker on the map, carrying a tag for the app. */
public final class Marker {
    private final MarkerOptions mOptions;
    private Object mTag;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /** Stand-in only: the options it was drawn with. */
    public MarkerOptions getOptions() {
        return mOptions;
    }
}
