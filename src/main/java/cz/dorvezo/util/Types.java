/*
 * Turns loosely typed values into booleans and strings: a Json node is read through asString, any
 * other object through toString, and null gives null or the caller's default.
 */
package cz.dorvezo.util;

import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.util.Locale;

/** Coercions of loosely typed values: settings text, JSON nodes. */
public final class Types {
    private Types() {
    }

    /** "true", "yes", "on" or "1" is true, "false", "no", "off" or "0" is false, anything else def. */
    public static boolean toBool(@Nullable Object value, boolean def) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A Json node is read by its string value rather than by toString. Plain text is trimmed
        // and lowered before the match, so toBool(" Yes ", false) is true.
        String text = value instanceof Json ? ((Json) value).asString() : toString(value);
        if (text != null) {
            // Locale.US keeps the lowering independent of the device's locale.
            switch (text.trim().toLowerCase(Locale.US)) {
                case "true": case "yes": case "on": case "1":
                    return true;
                case "false": case "no": case "off": case "0":
                    return false;
            }
        }
        return def;
    }

    @Nullable
    public static String toString(@Nullable Object value) {
        return value == null ? null : value.toString();
    }

    @Nullable
    public static String getString(@Nullable Json value) {
        return value == null ? null : value.asString();
    }

    @Nullable
    public static String asString(@Nullable Json value) {
        return getString(value);
    }

    /**
     * def comes back only when the node is null or its string value is null.
     */
    public static String asString(@Nullable Json value, String def) {
        String text = getString(value);
        return text != null ? text : def;
    }

    @Nullable
    public static Json.Array asArray(@Nullable Json value) {
        return value == null ? null : value.asArray();
    }
}
