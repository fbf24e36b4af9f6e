package cz.dorvezo.ali;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/** The address of a callee: a number, a SIP URI or empty. */
public class PeerAddress {
    private final String mValue;

    public PeerAddress() {
        this(null);
    }

    public PeerAddress(@Nullable String value) {
        mValue = value == null ? "" : value;
    }

    public String get() {
        return mValue;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(mValue);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
