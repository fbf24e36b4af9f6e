// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

public enum PushTestScheduleResult {
    Success,
    Failure
}
