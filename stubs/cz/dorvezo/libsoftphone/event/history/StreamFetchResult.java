// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.libsoftphone.event.EventStream;

public class StreamFetchResult {
    public final EventStream[] streams;

    public StreamFetchResult(EventStream[] streams) {
        this.streams = streams;
    }
}
