package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the configured revocation checkers (see UserRevocationInfo) in the order they were
 * added. A certificate is good as soon as one checker finds it good, revoked as soon as one finds
 * it revoked; a checker that cannot tell hands on to the next, and when none can tell the last
 * failure is thrown. With a trust cache, a certificate found good is not checked again for that
 * many seconds.
 */
public class RevocationManager implements RevocationChecker {

    private final CertVerifier verifier;

    private final List checkers = new ArrayList();

    /** Seconds a good result is trusted; 0 for no trust cache. */
    private int trustCacheSeconds;

    /** Time (ms) until which a certificate found good is trusted, by certificate. */
    private final Map trusted = new HashMap();

    /** Responder certificates being checked on this thread, to find loops. */
    private final ThreadLocal responderStack = new ThreadLocal() {
        protected Object initialValue() {
            return new ArrayList();
        }
    };

    public RevocationManager(CertVerifier verifier) {
        this.verifier = verifier;
    }

    public synchronized void addRevocationChecker(RevocationChecker checker) {
        if (checker != null && !checkers.contains(checker)) {
            checkers.add(checker);
        }
    }

    /** Sets how many seconds a certificate found good is trusted without a new check. */
    public synchronized void setTrustCache(int seconds) {
        trustCacheSeconds = Math.max(0, seconds);
        trusted.clear();
    }

    /** The responder certificates whose revocation is being checked on the current thread. */
    public ArrayList getResponderCheckStack() {
        return (ArrayList) responderStack.get();
    }

    /** Checks a certificate without its chain. */
    public void check(X509Certificate cert) throws CertificationException {
        check(cert, null, 0);
    }

    public void check(X509Certificate cert, X509Certificate[] chain, int position) throws CertificationException {
        if (cert == null) {
            return;
        }
        RevocationChecker[] list;
        synchronized (this) {
            if (trustCacheSeconds > 0) {
                Long until = (Long) trusted.get(cert);
                if (until != null && until.longValue() > System.currentTimeMillis()) {
                    return;
                }
            }
            list = (RevocationChecker[]) checkers.toArray(new RevocationChecker[0]);
        }
        CertificationException failure = null;
        for (int i = 0; i < list.length; i++) {
            try {
                list[i].check(cert, chain, position);
                synchronized (this) {
                    if (trustCacheSeconds > 0) {
                        trusted.put(cert, Long.valueOf(System.currentTimeMillis() + trustCacheSeconds * 1000L));
                    }
                }
                return;
            } catch (RevocationException re) {
                throw re;
            } catch (CertificationException ce) {
                LOG.trace("RevocationManager: a revocation checker could not determine the status: " + ce.getMessage());
                failure = ce;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Checks each certificate of a chain (root first) that is not a trusted certificate. */
    public void check(X509Certificate[] chain) throws CertificationException {
        if (chain == null) {
            return;
        }
        for (int i = chain.length - 1; i >= 0; i--) {
            if (verifier != null && verifier.getCertificateStore().isTrustedCertificate(chain[i])) {
                continue;
            }
            check(chain[i], chain, i);
        }
    }
}
