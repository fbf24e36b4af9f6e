/*
 * Extends Hotspot with two extra values fixed at construction, a numeric wimanId and a facebookId.
 * All the other arguments pass unchanged to the Hotspot constructor.
 */
package cz.dorvezo.softphone.wiman;

import android.support.annotation.NonNull;

import cz.dorvezo.softphone.wifimap.Hotspot;

public class WimanHotspot extends Hotspot {

    public final long wimanId;
    public final String facebookId;

    public WimanHotspot(long wimanId, @NonNull String name, @NonNull String ssid,
                 @NonNull String bssid, int category, int protection,
                 double latitude, double longitude, String facebookId) {
        super(name,ssid,bssid,category,protection,latitude,longitude);
        this.wimanId = wimanId;
        this.facebookId = facebookId;
    }


}
