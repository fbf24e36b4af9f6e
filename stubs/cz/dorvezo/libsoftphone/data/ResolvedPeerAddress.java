// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

/**
 * A peer address in canonical form: a phone number keeps its digits and a leading +, any other
 * address becomes a sip: URI.
 */
public class ResolvedPeerAddress implements AutoCloseable {
    private final String mAddress;

    public ResolvedPeerAddress(String address) {
        mAddress = address == null ? "" : address.trim();
    }

    public String get() {
        String number = mAddress.replaceAll("[\\s()./-]", "");
        if (number.matches("\\+?[0-9*#]+")) {
            return number;
        }
        return mAddress.startsWith("sip:") || mAddress.startsWith("sips:") || mAddress.isEmpty()
                ? mAddress : "sip:" + mAddress;
    }

    public String getHumanReadable() {
        String text = get().replaceFirst("^sips?:", "");
        int params = text.indexOf(';');
        return params < 0 ? text : text.substring(0, params);
    }

    @Override
    public void close() {
    }
}
