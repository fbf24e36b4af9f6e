/*
 * Implements the WifiMapProvider fetch as a native method, so the query over a bounding box, a
 * centre point and a latitude and longitude resolution runs in native code and reports back
 * through the result and progress callbacks.
 */
package cz.dorvezo.softphone.wiman;

import android.support.annotation.NonNull;

import cz.dorvezo.softphone.wifimap.WifiMapProvider;

public class WimanEngine implements WifiMapProvider {

    @Override
    public native int fetch(
            double latNorth,
            double lngWest,
            double latSouth,
            double lngEast,
            double latCenter,
            double lngCenter,
            double latResolution,
            double lngResolution,
            @NonNull ResultCallback resultCallback,
            @NonNull ProgressCallback progressCallback);

}
