/*
 * Maps each of three add-on constants to the fixed identifier string given at construction.
 */
package cz.dorvezo.softphone.addons;

public enum SoftphoneAddon {
    G729("addon.g729"), ZRTP("addon.zrtp"), WIFI_MAP("addon.wififinderautorenew");

    private String mAddonId;

    public String getAddonId() {
        return mAddonId;
    }

    SoftphoneAddon(String id) {
        mAddonId = id;
    }
}
