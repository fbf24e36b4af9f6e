// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone.data;

import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.Preferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dial actions by kind of number; the key "" is the default, "gsm" the one for phone numbers.
 * The gesture sets read the stored settings of the same name and fall back to a call.
 */
public class DialActionSet {
    private final Map<String, DialAction> mActions = new LinkedHashMap<>();

    public void put(String key, DialAction action) {
        mActions.put(key, action);
    }

    /**
     * The action stored under that key, or null.
     */
    @Nullable
    public DialAction get(String key) {
        return mActions.get(key);
    }

    @Override
    public String toString() {
        return mActions.toString();
    }

    public static DialActionSet dialActionSetForDialAction(@Nullable String action) {
        DialActionSet set = new DialActionSet();
        set.put("", DialAction.fromString(action));
        return set;
    }

    public static DialActionSet dialActionSetForSingleTap() {
        return forSetting("dialActionOnTap", DialAction.Call);
    }

    public static DialActionSet dialActionSetForDoubleTap() {
        return forSetting("dialActionOnDoubleTap", DialAction.Call);
    }

    public static DialActionSet dialActionSetForLongPress() {
        return forSetting("dialActionOnLongPress", DialAction.Off);
    }

    private static DialActionSet forSetting(String name, DialAction fallback) {
        Object stored = Preferences.read(name);
        return dialActionSetForDialAction(stored == null ? fallback.value : stored.toString());
    }
}
