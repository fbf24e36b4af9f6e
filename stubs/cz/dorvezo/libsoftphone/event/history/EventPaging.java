// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event.history;

/**
 * A page of a fetch, newest events first; a limit of 0 or less means no limit.
 */
public class EventPaging {
    public int offset;
    public int limit;
}
