// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.Event;

/**
 * Selects events. A null or 0 field selects all; directionMask: 1 incoming, 2 outgoing.
 */
public class EventQuery {
    public String streamKey;
    public int directionMask;
    public Class<? extends Event> eventType;
}
