// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.event.history;

/**
 * Selects streams; withoutStreamKeys leaves those out.
 */
public class StreamQuery {
    public String[] withoutStreamKeys;

    /**
     * The stream that holds all calls.
     */
    public static String legacyCallHistoryStreamKey() {
        return "calls";
    }
}
