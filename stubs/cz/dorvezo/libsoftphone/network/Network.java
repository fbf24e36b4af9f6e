// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.network;

/**
 * Kind of the current network connection.
 */
public enum Network {
    None,
    Wifi,
    Mobile,
    Other
}
