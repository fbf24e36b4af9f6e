// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions a dial action sheet offers, in order, and the remote user they are for.
 */
public class CallActionSheetConfig {
    @Nullable
    public RemoteUser mRemoteUser;
    public final List<CallActionSheetConfigEntry> mEntries = new ArrayList<>();
}
