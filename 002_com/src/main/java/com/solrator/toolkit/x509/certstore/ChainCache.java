package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.x509.X509Certificate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The chains a {@link CollectionCS} has built, by the certificate they end with, so the next
 * validation of that certificate can start from them. {@link #clearAll()} empties every cache.
 */
public class ChainCache {

    /** Every cache of the process, to clear them all. */
    private static final Map CACHES = Collections.synchronizedMap(new WeakHashMap());

    private final Map chains = new HashMap();

    public ChainCache() {
        CACHES.put(this, Boolean.TRUE);
    }

    /** @return the cached chain (root first) that ends with the certificate, or null. */
    public synchronized X509Certificate[] get(X509Certificate cert) {
        return (X509Certificate[]) chains.get(cert);
    }

    /** Caches a chain (root first) under its last certificate. */
    public synchronized void put(X509Certificate[] chain) {
        if (chain != null && chain.length > 0) {
            chains.put(chain[chain.length - 1], chain.clone());
        }
    }

    /** Removes the chain that ends with the certificate. */
    public synchronized void remove(X509Certificate cert) {
        chains.remove(cert);
    }

    private synchronized void clear() {
        chains.clear();
    }

    /** Empties every chain cache of the process. */
    public static void clearAll() {
        Object[] caches;
        synchronized (CACHES) {
            caches = CACHES.keySet().toArray();
        }
        for (int i = 0; i < caches.length; i++) {
            ((ChainCache) caches[i]).clear();
        }
    }

    /** Writes the chain to the trace, one certificate a line. */
    public static void traceChain(X509Certificate[] chain, TraceLog log) {
        for (int i = 0; i < chain.length; i++) {
            log.trace("  [" + i + "] " + CertificateNode.describe(chain[i]), TraceLevel.FINER);
        }
    }
}
