package cz.dorvezo.forms.storage;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of a form, by the widgets' keys.
 */
public class Storage {

    private final Map<String, Object> mValues = new HashMap<>();

    @Nullable
    public synchronized Object get(String key) {
        return mValues.get(key);
    }

    public synchronized void put(String key, @Nullable Object value) {
        mValues.put(key, value);
    }
}
