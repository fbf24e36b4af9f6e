// Stands in for the Google Maps SDK (play-services-maps), which needs Play services and its renderer.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen to map: a north-up Web Mercator view of the given size in dp, 256 dp a world at zoom 0.
 */
public final class Projection {
    private final CameraPosition mCamera;
    private final float mWidthDp;
    private final float mHeightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        mCamera = camera;
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, mCamera.zoom);
        double lngSpan = mWidthDp / world * 360;
        double y = mercatorY(mCamera.target.latitude);
        double dy = mHeightDp / world * 2 * Math.PI / 2;
        double north = latitude(y + dy);
        double south = latitude(y - dy);
        double west = mCamera.target.longitude - lngSpan / 2;
        double east = mCamera.target.longitude + lngSpan / 2;
        return new VisibleRegion(new LatLng(south, west), new LatLng(south, east),
                new LatLng(north, west), new LatLng(north, east));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }
}
