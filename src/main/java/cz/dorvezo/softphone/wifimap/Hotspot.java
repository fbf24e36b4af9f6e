package cz.dorvezo.softphone.wifimap;

import android.support.annotation.NonNull;

/**
 * A Wi-Fi hotspot on the map. Category: 0 other, 1 restaurant, 2 hotel, 3 store, 4 cafe.
 * Protection: 0 unknown, 1 public, 2 and 3 password; up to 1 counts as open.
 */
public class Hotspot {

    public final String name;
    public final String ssid;
    public final int category;
    public final int protection;
    public final double latitude;
    public final double longitude;

    protected Hotspot(@NonNull String name, @NonNull String ssid, @NonNull String bssid, int category,
                      int protection, double latitude, double longitude) {
        this.name = name;
        this.ssid = ssid;
        this.category = category;
        this.protection = protection;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
