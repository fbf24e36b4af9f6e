// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions a dial action sheet offers, in order.
 */
public class CallActionSheetConfig {
    public final List<CallActionSheetConfigEntry> mEntries = new ArrayList<>();
}
