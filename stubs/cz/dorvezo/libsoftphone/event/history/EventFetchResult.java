// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

public class EventFetchResult {
    public final Event[] events;

    public EventFetchResult(Event[] events) {
        this.events = events;
    }
}
