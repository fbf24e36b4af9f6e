// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

public class CodecInfo {
    public final String payloadNumber;
    public final String displayNameShort;

    public CodecInfo(String payloadNumber, String displayNameShort) {
        this.payloadNumber = payloadNumber;
        this.displayNameShort = displayNameShort;
    }
}
