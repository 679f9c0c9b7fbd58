package com.zallador.g11n.sun.misc;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map whose values are held through soft references, so the garbage collector may drop them
 * when memory runs short; a dropped value reads as absent. Not synchronized: callers lock it.
 */
public class SoftCache extends AbstractMap<Object, Object> {

    private final HashMap<Object, ValueRef> hash;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

    private static final class ValueRef extends SoftReference<Object> {
        final Object key;

        ValueRef(Object key, Object value, ReferenceQueue<Object> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    public SoftCache(int initialCapacity, float loadFactor) {
        hash = new HashMap<Object, ValueRef>(initialCapacity, loadFactor);
    }

    /** Removes the entries whose values were collected. */
    private void processQueue() {
        ValueRef ref;
        while ((ref = (ValueRef) queue.poll()) != null) {
            if (hash.get(ref.key) == ref) {
                hash.remove(ref.key);
            }
        }
    }

    public Object get(Object key) {
        processQueue();
        ValueRef ref = hash.get(key);
        return ref == null ? null : ref.get();
    }

    public Object put(Object key, Object value) {
        processQueue();
        ValueRef old = hash.put(key, new ValueRef(key, value, queue));
        return old == null ? null : old.get();
    }

    public Object remove(Object key) {
        processQueue();
        ValueRef old = hash.remove(key);
        return old == null ? null : old.get();
    }

    public void clear() {
        processQueue();
        hash.clear();
    }

    /** A snapshot of the entries whose values are still held. */
    public Set<Map.Entry<Object, Object>> entrySet() {
        processQueue();
        Set<Map.Entry<Object, Object>> set = new HashSet<Map.Entry<Object, Object>>();
        for (Iterator<Map.Entry<Object, ValueRef>> it = hash.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, ValueRef> e = it.next();
            Object value = e.getValue().get();
            if (value != null) {
                set.add(new AbstractMap.SimpleEntry<Object, Object>(e.getKey(), value));
            }
        }
        return set;
    }
}
