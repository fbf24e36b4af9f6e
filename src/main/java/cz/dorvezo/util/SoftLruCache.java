package cz.dorvezo.util;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache of at most maxSize entries, the least recently used dropped first. Values are
 * held softly, so the garbage collector may take them when memory runs short.
 */
public class SoftLruCache<K, V> {
    private final LinkedHashMap<K, SoftReference<V>> mMap;

    public SoftLruCache(final int maxSize) {
        mMap = new LinkedHashMap<K, SoftReference<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        SoftReference<V> reference = mMap.get(key);
        return reference == null ? null : reference.get();
    }

    public synchronized V put(K key, V value) {
        SoftReference<V> previous = mMap.put(key, new SoftReference<>(value));
        return previous == null ? null : previous.get();
    }

    public synchronized V remove(K key) {
        SoftReference<V> previous = mMap.remove(key);
        return previous == null ? null : previous.get();
    }

    /** Drops the entries whose values were collected, or with collectedOnly false, all of them. */
    public synchronized void clear(boolean collectedOnly) {
        if (!collectedOnly) {
            mMap.clear();
            return;
        }
        for (Iterator<SoftReference<V>> it = mMap.values().iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }
}
