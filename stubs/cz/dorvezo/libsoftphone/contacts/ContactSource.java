// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.contacts;

/**
 * Where a contact comes from.
 */
public enum ContactSource {
    ADDRESS_BOOK
}
