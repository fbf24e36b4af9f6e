// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event;

import java.util.Date;

/**
 * A point in time of an event, in milliseconds since the epoch.
 */
public class Timestamp {
    public final long value;

    public Timestamp(long value) {
        this.value = value;
    }

    public long toMilliseconds() {
        return value;
    }

    public Date toDate() {
        return new Date(value);
    }
}
