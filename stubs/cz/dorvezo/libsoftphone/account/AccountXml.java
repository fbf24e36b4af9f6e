// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.account;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Xml;

/**
 * An account element of the provisioning. A value is the attribute of that name, else the text of
 * the child element of that name.
 */
public class AccountXml {
    private final Xml mXml;
    private final String mId;

    public AccountXml(@NonNull Xml xml, @NonNull String defaultId) {
        mXml = xml;
        String id = getString("id");
        mId = id == null || id.isEmpty() ? defaultId : id;
    }

    @Nullable
    public String getString(String key) {
        String value = mXml.getAttribute(key);
        return value != null ? value : mXml.getChildValue(key);
    }

    @NonNull
    public String getId() {
        return mId;
    }

    public boolean isEnabled() {
        return !"0".equals(getString("enabled")) && !"1".equals(getString("disabled"));
    }
}
