/*
 * Maps GUI contact sources to the string values they are stored under. from() turns such a string
 * back into a constant, toString() returns it, and getLabel() gives a localized display name.
 */
package cz.dorvezo.softphone.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

public enum GuiContactSource {
    SMART_CONTACT("smart_contacts");

    @NonNull
    public final String value;

    GuiContactSource(@NonNull String value) {
        this.value = value;
    }

    @Nullable
    public static GuiContactSource from(@Nullable String value) {
        // A null string, or one that matches no constant's value, yields null, so callers must
        // handle an unknown source.
        if (value != null) {
            for (GuiContactSource contactSource : GuiContactSource.values()) {
                if (contactSource.value.equals(value)) {
                    return contactSource;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }

    @NonNull
    public String getLabel() {
        String label = null;
        // Each constant needs its own case here; a constant without one leaves label null.
        switch (this) {
            case SMART_CONTACT:
                label = AndroidUtil.getString(R.string.contact_source_smart);
                break;
        }
        return label;
    }
}
