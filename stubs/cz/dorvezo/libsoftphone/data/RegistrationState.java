// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

/**
 * Registration state of an account. Without a SIP server an enabled account counts as registered.
 */
public enum RegistrationState {
    None,
    Registered
}
