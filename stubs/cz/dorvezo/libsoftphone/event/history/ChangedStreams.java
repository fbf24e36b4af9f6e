// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event.history;

/**
 * Passed to OnEventsChanged; the stand-in reports every change as a change of everything.
 */
public class ChangedStreams {
}
