// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

import android.support.annotation.Nullable;

/**
 * What dialing a number does. The value is the stored text form.
 */
public enum DialAction {
    Off("off"),
    Call("call"),
    GsmCall("gsm"),
    Text("text");

    public final String value;

    DialAction(String value) {
        this.value = value;
    }

    /**
     * The action whose value or name is the text; Off for an unknown or null text.
     */
    public static DialAction fromString(@Nullable String text) {
        for (DialAction action : values()) {
            if (action.value.equalsIgnoreCase(text) || action.name().equalsIgnoreCase(text)) {
                return action;
            }
        }
        return Off;
    }

    @Override
    public String toString() {
        return value;
    }
}
