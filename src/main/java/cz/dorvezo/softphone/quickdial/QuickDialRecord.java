package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.PeerAddress;

/**
 * A quick dial item as the SDK sees it.
 */
public class QuickDialRecord {
    public final String name;

    public QuickDialRecord(String id, String name, String label, PeerAddress callee) {
        this.name = name;
    }
}
