// Stands in for the SIP engine SDK: plain bookkeeping, no media and no network.
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's preferences. Every Key, the engine's and the app's, keeps its value in one
 * SharedPreferences file under its name; an absent value reads as the key's default.
 */
public class Preferences {
    static final String FILE = "sdk_preferences";

    /**
     * Keys by name, so that provisioning can set them from text.
     */
    private static final Map<String, Key<?>> sKeys = new ConcurrentHashMap<>();

    public final Key<Integer> maxNumberOfConcurrentCalls = new Key<>("maxNumberOfConcurrentCalls", 2);
    public final Key<String> contactSources = new Key<>("contactSources", "address_book");
    public final Key<String> userAgent = new Key<>("userAgent", "");

    static SharedPreferences prefs() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The stored value of that name, or null.
     */
    @Nullable
    public static Object read(String name) {
        return prefs().getAll().get(name);
    }

    /**
     * Sets the named value from its text: through its Key if one exists, else as text.
     */
    static void apply(String name, String text) {
        Key<?> key = sKeys.get(name);
        if (key != null) {
            key.setText(text);
        } else {
            prefs().edit().putString(name, text).apply();
        }
    }

    /**
     * Forgets all stored values; keys read their defaults again.
     */
    static void clear() {
        prefs().edit().clear().apply();
        for (Key<?> key : sKeys.values()) {
            key.changed();
        }
    }

    /**
     * A persisted setting with a default. Listeners hear of each change of the value.
     */
    public static class Key<T> {
        private final String mName;
        private final T mDefault;
        private final List<OnChanged> mListeners = new CopyOnWriteArrayList<>();

        public Key(@NonNull String name, @Nullable T defaultValue) {
            mName = name;
            mDefault = defaultValue;
            sKeys.put(name, this);
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public T get() {
            Object value = prefs().getAll().get(mName);
            if (value == null) {
                return mDefault;
            }
            if (mDefault != null && !mDefault.getClass().isInstance(value)) {
                return (T) parse(value.toString());
            }
            return (T) value;
        }

        public void set(@Nullable T value) {
            Object old = prefs().getAll().get(mName);
            if (old == null ? value == null : old.equals(value)) {
                return;
            }
            SharedPreferences.Editor editor = prefs().edit();
            if (value == null) {
                editor.remove(mName);
            } else if (value instanceof Boolean) {
                editor.putBoolean(mName, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(mName, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(mName, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(mName, (Float) value);
            } else if (value instanceof Set) {
                @SuppressWarnings("unchecked") Set<String> set = (Set<String>) value;
                editor.putStringSet(mName, set);
            } else {
                editor.putString(mName, value.toString());
            }
            editor.apply();
            changed();
        }

        @SuppressWarnings("unchecked")
        void setText(String text) {
            set((T) parse(text));
        }

        private Object parse(String text) {
            try {
                if (mDefault instanceof Boolean) {
                    return "1".equals(text) || Boolean.parseBoolean(text);
                } else if (mDefault instanceof Integer) {
                    return Integer.valueOf(text.trim());
                } else if (mDefault instanceof Long) {
                    return Long.valueOf(text.trim());
                } else if (mDefault instanceof Float) {
                    return Float.valueOf(text.trim());
                }
            } catch (NumberFormatException e) {
                return mDefault;
            }
            return text;
        }

        public void register(@NonNull OnChanged listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        public void unregister(@NonNull OnChanged listener) {
            mListeners.remove(listener);
        }

        void changed() {
            Runnable notify = () -> {
                for (OnChanged listener : new ArrayList<>(mListeners)) {
                    listener.onChanged(this);
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notify.run();
            } else {
                AndroidUtil.handler.post(notify);
            }
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Hears of changes of the keys it is registered with.
     */
    public interface OnChanged {
        void onChanged(@NonNull Key<?> key);
    }
}
