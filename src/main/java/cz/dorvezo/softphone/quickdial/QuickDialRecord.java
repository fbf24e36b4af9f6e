package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.ali.PeerAddress;

/**
 * A quick dial item as the SDK sees it.
 */
public class QuickDialRecord {
    public final String id;
    public final String name;
    public final String label;
    public final PeerAddress callee;

    public QuickDialRecord(String id, String name, String label, PeerAddress callee) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.callee = callee;
    }
}
