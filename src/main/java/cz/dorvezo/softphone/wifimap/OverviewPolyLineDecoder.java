package cz.dorvezo.softphone.wifimap;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Decodes an encoded polyline into LatLng points by reading alternating latitude and longitude
 * deltas and keeping running sums.
 */
public class OverviewPolyLineDecoder {

    public static ArrayList<LatLng> decodePolyline(String encoded) {
        final ArrayList<LatLng> poly = new ArrayList<>();

        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;

            // Each character minus 63 carries 5 bits, lowest group first; a value of 0x20 or more
            // means another character follows.
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // The low bit marks a negative value: result 2 gives 1, result 3 gives ~1, which is
            // -2.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dlat;

            shift = 0;
            result = 0;

            // An empty string yields an empty list; a string ending after a latitude value makes
            // this charAt throw.
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;

            // Totals are scaled by 100000, e.g. 5012345 becomes 50.12345 degrees.
            LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(position);
        }

        return poly;
    }


}
