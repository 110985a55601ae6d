/*
 * Maps keys to values through soft references, so the garbage collector may reclaim values when
 * memory runs low. A bounded list of recently read values holds strong references that keep those
 * values alive. Reads check the referent and drop entries whose value is gone. Writes, removals
 * and size first drain the reference queue, so entries already cleared by the collector are
 * removed.
 */
package com.lorsavia.android.Whistler.service.operations;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class ImageCache<K, V> extends AbstractMap<K, V> {
    /**
     * Carries its key so that a reference taken from the queue can find and remove its own map
     * entry.
     */
    private static class SoftKeyedReference<K, V> extends SoftReference<V> {
        private final K key;

        private SoftKeyedReference(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    private final Map<K, SoftKeyedReference<K, V>> entries = new HashMap();
    /**
     * Each recorded read adds one item at the front, so the same value may appear several times.
     * With capacity 1, reading A and then B gives [B, A], and the trim leaves [B].
     */
    private final LinkedList<V> recentValues = new LinkedList();
    private final ReferenceQueue<V> referenceQueue = new ReferenceQueue();
    private final int capacity;

    /**
     * A capacity of zero or less turns off read recording altogether.
     */
    public ImageCache(int capacity) {
        this.capacity = capacity;
    }

    public ImageCache() {
        this(1);
    }

    public V get(Object key) {
        return get(key, true);
    }

    /**
     * With usage false the lookup leaves recentValues untouched, which containsKey relies on.
     */
    public V get(Object key, boolean usage) {
        boolean recordAccess = usage && this.capacity > 0;
        SoftReference<V> ref = this.entries.get(key);
        if (ref == null) {
            return null;
        }
        V value = ref.get();
        if (value == null) {
            this.entries.remove(key);
            return null;
        } else if (!recordAccess) {
            return value;
        } else {
            // keep a strong reference to recently used values so they are not collected
            this.recentValues.addFirst(value);
            if (this.recentValues.size() <= this.capacity || this.recentValues.size() <= 0) {
                return value;
            }
            this.recentValues.removeLast();
            return value;
        }
    }

    public boolean containsKey(Object k) {
        return get(k, false) != null;
    }

    /**
     * Drains every reference the collector has enqueued and removes its entry, unless the key
     * holds a newer one by now; runs before writes and size so the count leaves out cleared values.
     */
    private void purgeCleared() {
        while (true) {
            SoftKeyedReference<K, V> ref = (SoftKeyedReference) this.referenceQueue.poll();
            if (ref != null) {
                // Compared by identity because a later put may have replaced the entry; the newer
                // reference must stay.
                if (this.entries.get(ref.key) == ref) {
                    this.entries.remove(ref.key);
                }
            } else {
                return;
            }
        }
    }

    public V put(K key, V value) {
        return put(key, value, true);
    }

    public V put(K key, V value, boolean usage) {
        purgeCleared();
        // The replaced reference may still be queued later, and purgeCleared then ignores it.
        // Returns the old value, or null if it was already collected.
        SoftKeyedReference<K, V> oldValue = this.entries.put(key, new SoftKeyedReference(key, value, this.referenceQueue));
        return oldValue == null ? null : oldValue.get();
    }

    public V remove(Object key) {
        purgeCleared();
        SoftReference<V> ref = this.entries.remove(key);
        return ref == null ? null : ref.get();
    }

    public void clear() {
        this.recentValues.clear();
        purgeCleared();
        this.entries.clear();
    }

    public int size() {
        purgeCleared();
        return this.entries.size();
    }

    /**
     * Iteration, and every AbstractMap method built on entrySet, throws; use the keyed methods
     * directly.
     */
    public Set<Entry<K, V>> entrySet() {
        throw new UnsupportedOperationException();
    }
}
