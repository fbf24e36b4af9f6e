// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

/**
 * One action offered by a dial action sheet.
 */
public class CallActionSheetConfigEntry {
    public DialAction mAction;

    public CallActionSheetConfigEntry(DialAction action) {
        mAction = action;
    }
}
