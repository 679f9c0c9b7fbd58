/*
 * Checks X.509 certificates against certificate revocation lists (CRLs) gathered from an ordered
 * list of revocation stores, by default an in-memory cache, a directory store and an HTTP store.
 * For each certificate, collectCRLs takes distribution point names from the CRLDistributionPoints
 * extension, then from the OldCRLDistributionPoints extension, then from the issuer DN.
 * searchDistributionPoint asks each store in turn until one reports that no further search is
 * needed. Each candidate CRL must pass freshness, issuer, scope and signer checks before it is
 * kept, and kept CRLs are then paired with delta CRLs found through FreshestCRL. Many CRLs fetched
 * from other stores are copied into the memory cache, and searches that find nothing are
 * remembered for a configurable timeout; a missing CRL fails the check only when requireCRL is
 * set.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.asn1.structures.OldDistributionPoint;
import com.solrator.toolkit.asn1.structures.OldDistributionPointName;
import com.solrator.toolkit.credentials.UserConfigSettings;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Instances keep their store list and invalid-search cache in plain collections with no locking,
 * while the nested-validation guard is kept per thread.
 */
public final class CollectionRS
implements RevocationChecker {
    // Certificate chains currently undergoing nested CRL issuer validation on this thread
    private static ThreadLocal nestedValidationChains = new ThreadLocal();
    /**
     * Stores are searched in the order they were attached, so the order of attach calls sets the
     * search order.
     */
    private List revocationStores;
    /**
     * Held apart from revocationStores so that CRLs found in other stores can be copied into it.
     * It stays the copy target even after setCRLConfig replaces the store list.
     */
    private CachedCRLRS memoryCRLCache;
    /**
     * When true, a certificate for which no CRL at all is found fails the check; when false, it
     * passes.
     */
    private boolean requireCRL;
    private ValidationInfo validationInfo;
    /**
     * Never null after construction, because the constructor substitutes a default ClientSettings;
     * later methods call it without null checks.
     */
    private ClientSettings clientSettings;
    // Search key -> time at which the search found no valid CRLs
    Map invalidSearchCache = new HashMap();

    /**
     * Builds the prefixed message on every call, so callers test the trace level first to avoid
     * building the string when tracing is off.
     */
    final void logTrace(String string) {
        LOG.trace(new StringBuffer().append("CollectionRS: ").append(string).toString());
    }

    final void logTraceError(String msg, Throwable t) {
        LOG.trace(new StringBuffer().append("CollectionRS: ").append(msg).toString(), t);
    }

    /**
     * Rejects a null ValidationInfo at once, because every check reads the certificate store and
     * settings from it. The three default stores are added through attach, which also empties the
     * invalid-search cache.
     */
    public CollectionRS(ValidationInfo vInfo) {
        if (vInfo == null)
            throw new IllegalArgumentException("'validationInfo' cannot be null");
        validationInfo = vInfo;
        clientSettings = vInfo.getClientSettings();
        if (clientSettings == null)
            clientSettings = new ClientSettings();
        revocationStores = new LinkedList();
        requireCRL = false;
        memoryCRLCache = new CachedCRLRS(vInfo);
        // The memory cache must be attached first: stores are searched in attach order, and a
        // store that signals a stop ends the loop before later stores are asked.
        attach(memoryCRLCache);
        attach(new DirectoryCRLRS(vInfo));
        attach(new HttpCRLRS(vInfo));
    }

    /**
     * Takes effect on the next check call; setCRLConfig also overwrites this flag.
     */
    public void requireCRL(boolean isCritical) {
        requireCRL = isCritical;
    }

    public CachedCRLRS getMemoryCRLCache() {
        return memoryCRLCache;
    }

    /**
     * Emptying the invalid-search cache lets a search that failed with the old stores run again
     * against the new one instead of being skipped until its timeout ends. Duplicates are not
     * checked, so attaching the same store twice makes it searched twice.
     */
    public void attach(RevocationStore crlRS) {
        revocationStores.add(crlRS);
        invalidSearchCache.clear();
    }

    private void removeStore(RevocationStore crlRS) {
        revocationStores.remove(crlRS);
    }

    private void clearStores() {
        revocationStores.clear();
    }

    /**
     * Walks the chain from the last index down to index 0 and skips any certificate that the
     * certificate store reports as trusted. The whole chain is passed along so CRL issuer
     * certificates can be looked up in it. A null chain does nothing, and the first certificate
     * that fails stops the walk with its exception.
     */
    public void check(X509Certificate[] sslCertChain) throws CertificationException {
        if (sslCertChain == null)
            return;
        for (int x = sslCertChain.length - 1; x >= 0; --x) {
            if (validationInfo.getCertificateStore().isTrustedCertificate(sslCertChain[x]))
                continue;
            this.check(sslCertChain[x], sslCertChain);
        }
    }

    /**
     * A null certificate returns without any check; for CA certificates, client settings may skip
     * the check entirely.
     */
    public void check(X509Certificate cert, X509Certificate[] sslCertChain) throws CertificationException {
        boolean isCAcert = false;
        if (cert == null)
            return;
        // This result decides both the skip rule below and whether ARLs or plain CRLs are
        // requested from the stores.
        isCAcert = X509Certificate.isCertIssuingCaCert(cert, validationInfo.getForceV1CertAsCA());
        if (isCAcert && this.shouldSkipRevocationChecks())
            return;
        if (LOG.isBasicTraceEnabled()) {
            this.logTrace("--");
            this.logTrace(new StringBuffer().append("Checking revocation status of certificate with serial number '").append(cert.getSerialNumber()).append("' and issuer DN '").append(cert.getIssuerDN()).append("'").toString());
        }
        Collection itemCRLs = this.collectCRLs(cert, isCAcert, sslCertChain);
        if (!itemCRLs.isEmpty()) {
            Iterator it = itemCRLs.iterator();
            while (it.hasNext()) {
                // Every collected CRL is consulted, and getting past the loop without an exception
                // is what the code treats as not revoked.
                RevocationCRL crl = (RevocationCRL)it.next();
                crl.checkRevocationStatus(cert);
            }
            if (LOG.isBasicTraceEnabled())
                this.logTrace("The certificate HAS NOT been revoked");
            return;
        }
        // Reached only when no CRL was found anywhere. requireCRL alone turns this into a failure;
        // otherwise the certificate is accepted without a CRL.
        if (requireCRL) {
            if (LOG.isBasicTraceEnabled())
                this.logTrace("CRLs could not be found but are required before the certificate can be considered valid");
            throw new CertificationException("No CRLs were available");
        }
    }

    /**
     * The skip flag is passed as the default argument to getSuppressAuthorityRevocationChecks, and
     * that method's answer is the final decision, so it can override the flag either way.
     */
    private boolean shouldSkipRevocationChecks() {
        boolean skipRevocationChecks = false;
        if (clientSettings.getSkipRLcheck())
            skipRevocationChecks = true;
        skipRevocationChecks = clientSettings.getSuppressAuthorityRevocationChecks(skipRevocationChecks);
        return skipRevocationChecks;
    }

    /**
     * The seLevel argument is ignored, so this behaves exactly like the two-argument form.
     */
    public void check(X509Certificate cert, X509Certificate[] sslCertChain, int seLevel) throws CertificationException {
        this.check(cert, sslCertChain);
    }

    /**
     * Without a chain, CRL issuer certificates can only come from the certificate store or from
     * client settings.
     */
    public void check(X509Certificate cert) throws CertificationException {
        this.check(cert, null);
    }

    /**
     * Tries three sources of distribution point names in order and returns as soon as one yields
     * any CRL. Later tiers run only when earlier ones added nothing, and delta CRLs are attached
     * only to the list that is returned. The result is never null but may be empty.
     */
    private Collection collectCRLs(X509Certificate cert, boolean isCaCert, X509Certificate[] sslCertChain) throws CertificationException {
        ASN1Type dpnfce = null;
        Name crlName = null;
        Name tempName = null;
        OldDistributionPointName odpn = null;
        CRLDistributionPoints cdps = null;
        // Shared by all distribution points and tiers, so CRLs from several points pile up in one
        // list.
        LinkedList foundCRLs = new LinkedList();
        CRLDistributionPoints distributionPoints = this.getCrlDistributionPoints(cert, CRLDistributionPoints.oid);
        if (distributionPoints != null) {
            if (LOG.isBasicTraceEnabled())
                this.logTrace("CRLDistributionPoints were found in the certificate");
            Enumeration points = distributionPoints.getDistributionPoints();
            while (points.hasMoreElements()) {
                DistributionPoint dp = (DistributionPoint)points.nextElement();
                // A point with no distributionPoint name falls back to its cRLIssuer names. With
                // neither there is nothing to search by, so the point is skipped.
                dpnfce = dp.getDistributionPointName();
                if (dpnfce == null) {
                    if (LOG.isBasicTraceEnabled())
                        this.logTrace("The DistributionPoint does not contain a distrubutionPoint field, using cRLIssuer field instead");
                    dpnfce = dp.getCrlIssuer();
                }
                if (dpnfce == null) {
                    if (LOG.isBasicTraceEnabled())
                        this.logTrace("The DistributionPoint also does not contain a cRLIssuer field, unable search for CRLs at this location");
                    continue;
                }
                GeneralNames crlPointNames = null;
                GeneralName gn = null;
                // An RDN is a name relative to the CRL issuer. It is appended to the directoryName
                // taken from cRLIssuer, or to the certificate issuer DN if there is none. For
                // example, issuer 'C=US, O=Example' with relative name 'CN=CRL1' gives 'C=US,
                // O=Example, CN=CRL1'.
                if (dpnfce instanceof RDN) {
                    GeneralNames crlIssuers;
                    gn = null;
                    crlName = null;
                    crlIssuers = dp.getCrlIssuer();
                    if (crlIssuers != null && (gn = crlIssuers.getName(GeneralName.directoryName)) != null) {
                        crlName = (Name)gn.getName();
                        if (LOG.isBasicTraceEnabled())
                            this.logTrace(new StringBuffer().append("CRL issuer extracted from DistributionPoint: ").append(crlName.getName()).toString());
                    }
                    if (crlName == null) {
                        crlName = (Name)cert.getIssuerDN();
                        if (LOG.isBasicTraceEnabled())
                            this.logTrace(new StringBuffer().append("CRL issuer extracted from certificate: ").append(crlName.getName()).toString());
                    }
                    // Cloned before addRDN so that the certificate's own issuer Name, or the Name
                    // inside the extension, is not modified.
                    tempName = (Name)crlName.clone();
                    tempName.addRDN((RDN)dpnfce);
                    crlPointNames = new GeneralNames(new GeneralName(GeneralName.directoryName, tempName));
                } else {
                    // Otherwise the value is already a full list of names: either the fullName
                    // form or the cRLIssuer names taken above.
                    crlPointNames = (GeneralNames)dpnfce;
                }
                if (LOG.isBasicTraceEnabled())
                    this.logTrace(new StringBuffer().append("Checking under the following distribution point: ").append(crlPointNames.toMessageString()).toString());
                // The cRLIssuer names are passed separately because a non-null value switches
                // checkCRLIssuer to the indirect-CRL rules.
                this.searchDistributionPoint(foundCRLs, crlPointNames, dp.getCrlIssuer(), cert, isCaCert, sslCertChain);
            }
            if (foundCRLs.size() != 0) {
                this.attachFreshestCRLs(foundCRLs, cert);
                return foundCRLs;
            }
        }
        if ((cdps = this.getCrlDistributionPoints(cert, OldCRLDistributionPoints.oid)) != null) {
            if (LOG.isBasicTraceEnabled())
                this.logTrace("OldCRLDistributionPoints were found in the certificate");
            Enumeration points = cdps.getDistributionPoints();
            while (points.hasMoreElements()) {
                OldDistributionPoint dp = (OldDistributionPoint)points.nextElement();
                odpn = dp.getDistributionPoint();
                tempName = odpn.getDistributionPointName();
                // With the relative flag set, every RDN of the point name is appended to a copy of
                // the certificate issuer DN. Without the flag, the point name is used as an
                // absolute name.
                if (odpn.getRelativeFlag()) {
                    tempName = (Name)cert.getIssuerDN();
                    tempName = (Name)tempName.clone();
                    Enumeration rdns = odpn.getDistributionPointName().elements();
                    while (rdns.hasMoreElements())
                        tempName.addRDN((RDN)rdns.nextElement());
                }
                GeneralNames crlPointNames = new GeneralNames(new GeneralName(GeneralName.directoryName, tempName));
                if (LOG.isBasicTraceEnabled())
                    this.logTrace(new StringBuffer().append("Checking under the following distribution point: ").append(crlPointNames.toMessageString()).toString());
                // The old extension carries no cRLIssuer, so the CRL issuer must equal the
                // certificate issuer.
                this.searchDistributionPoint(foundCRLs, crlPointNames, null, cert, isCaCert, sslCertChain);
            }
            if (foundCRLs.size() != 0) {
                this.attachFreshestCRLs(foundCRLs, cert);
                return foundCRLs;
            }
        }
        // Fallback tier: the issuer DN itself serves as the distribution point. It runs both when
        // the extension tiers found nothing and when they were absent.
        crlName = (Name)cert.getIssuerDN();
        if (LOG.isBasicTraceEnabled())
            this.logTrace("CRLs were not found at the CRLDistributionPoints or CRLDistributionPoints were not found in the certificate; defaulting to the certificate issuer");
        GeneralNames crlPointNames = new GeneralNames(new GeneralName(GeneralName.directoryName, crlName));
        if (LOG.isBasicTraceEnabled())
            this.logTrace(new StringBuffer().append("Checking under the following distribution point: ").append(crlPointNames.toMessageString()).toString());
        this.searchDistributionPoint(foundCRLs, crlPointNames, null, cert, isCaCert, sslCertChain);
        if (foundCRLs.size() != 0)
            this.attachFreshestCRLs(foundCRLs, cert);
        return foundCRLs;
    }

    /**
     * Both OIDs are read through the same cast. A malformed extension is logged and treated
     * exactly like a missing one, so the caller moves on to the next tier instead of failing.
     */
    private CRLDistributionPoints getCrlDistributionPoints(X509Certificate cert, ObjectID oid) {
        CRLDistributionPoints cdps = null;
        try {
            cdps = (CRLDistributionPoints)cert.getExtension(oid);
        }
        catch (X509ExtensionInitException xeie) {
            if (LOG.isFinerTraceEnabled())
                this.logTraceError("The certificate contains an improperly formatted CRLDistributionPoints extension; continuing without this information", xeie);
            return null;
        }
        return cdps;
    }

    /**
     * Asks each store in attach order and stops early when a store returns false. The search is
     * recorded as invalid only when every store was asked and none added a CRL. An early stop
     * never records one, since a store returns false only after a suitable CRL was found.
     */
    private void searchDistributionPoint(List foundCRLs, GeneralNames dpnfce, GeneralNames crlIssuer, X509Certificate cert, boolean isCaCert, X509Certificate[] sslCertChain) throws CertificationException {
        if (this.isKnownInvalidSearch(dpnfce, crlIssuer, isCaCert))
            return;
        Iterator it = revocationStores.iterator();
        boolean continueSearch = true;
        // The count is taken before the loop because foundCRLs may already hold CRLs from earlier
        // distribution points, and only growth beyond that count counts as success.
        int crlCountBefore = foundCRLs.size();
        while (it.hasNext()) {
            RevocationStore crlStore = (RevocationStore)it.next();
            continueSearch = this.searchCRLsInStore(crlStore, foundCRLs, dpnfce, crlIssuer, cert, isCaCert, sslCertChain);
            if (continueSearch)
                continue;
            return;
        }
        if (foundCRLs.size() <= crlCountBefore)
            this.recordInvalidSearch(dpnfce, crlIssuer, isCaCert);
    }

    /**
     * Uses the same store-order loop as for base CRLs but without the invalid-search cache; a
     * store returning false ends the search for this distribution point.
     */
    private void searchDeltaCRLsInStores(RevocationCRL crl, GeneralNames dpnfce) throws CertificationException {
        Iterator it = revocationStores.iterator();
        boolean continueSearch = true;
        while (it.hasNext()) {
            RevocationStore crlStore = (RevocationStore)it.next();
            continueSearch = this.searchDeltaCRLsInStore(crlStore, crl, dpnfce);
            if (continueSearch)
                continue;
            return;
        }
    }

    /**
     * Returns true to let the caller try the next store and false to stop. End-entity certificates
     * request CRLs and CA certificates request ARLs. Each candidate passes, in order, a nextUpdate
     * check with grace period, a non-delta check, the issuer rule, the IssuingDistributionPoint
     * name and scope checks, and validation of the issuer certificate. Survivors are appended to
     * foundCRLs without duplicates.
     */
    private boolean searchCRLsInStore(RevocationStore crlStore, List foundCRLs, GeneralNames dpnfce, GeneralNames crlIssuer, X509Certificate cert, boolean isCaCert, X509Certificate[] sslCertChain) throws CertificationException {
        CRLType crlType2FetchForCheck = CRLType.CRL;
        List foundIndexedCRLs = null;
        RevocationCRL foundCRL = null;
        GeneralName indexedCRL = null;
        boolean foundSuitableCRL = false;
        if (LOG.isBasicTraceEnabled())
            this.logTrace(new StringBuffer().append("Searching for CRLs in the ").append(crlStore.getName()).toString());
        if (isCaCert)
            crlType2FetchForCheck = CRLType.ARL;
        foundIndexedCRLs = new LinkedList();
        indexedCRL = crlStore.getCrlsByType(foundIndexedCRLs, crlType2FetchForCheck, dpnfce);
        // A store counts as a hit only when it returns both a non-null GeneralName, later used as
        // the cache key, and at least one CRL; if either is missing the search goes on.
        if (indexedCRL == null || foundIndexedCRLs.isEmpty()) {
            if (LOG.isBasicTraceEnabled())
                this.logTrace(new StringBuffer().append("CRLs not found; no CRLs were found in the ").append(crlStore.getName()).toString());
            return true;
        }
        Date theTime = null;
        long baseMilliSecond = 0L;
        long gracePeriodTime = 0L;
        // Set when any candidate has no nextUpdate or is inside its grace period, even if that
        // candidate is discarded later. It makes the method ask the following stores for something
        // fresher.
        boolean mayInspectFurther = false;
        Iterator it = foundIndexedCRLs.iterator();
        while (it.hasNext()) {
            foundCRL = this.toRevocationCRL(it.next(), crlStore);
            if (LOG.isFineTraceEnabled())
                this.logTrace(new StringBuffer().append("Found CRL (").append(foundCRL.getDescription()).append(")").toString());
            theTime = foundCRL.getNextUpdate();
            // A CRL whose nextUpdate has passed is still accepted during the grace period, which
            // is configured in hours. Example: a CRL with nextUpdate 10:00 and a 2-hour grace is
            // kept at 11:00, since 10:00 plus 7,200,000 ms is later than now, but is discarded at
            // 12:00 or after.
            if (theTime == null) {
                mayInspectFurther = true;
            } else {
                baseMilliSecond = theTime.getTime();
                if (baseMilliSecond <= System.currentTimeMillis()) {
                    gracePeriodTime = baseMilliSecond + clientSettings.getCRLGracePeriod() * 3600000;
                    if (gracePeriodTime <= System.currentTimeMillis()) {
                        if (!LOG.isFineTraceEnabled()) continue;
                        this.logTrace("The CRL is not valid based on its 'nextUpdate' field; discarding and continuing search");
                        continue;
                    }
                    mayInspectFurther = true;
                }
            }
            // Delta CRLs are never used as base CRLs here, but they are still copied into the
            // memory cache before the search moves on.
            if (foundCRL.getDeltaCRLIndicator() != null) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The CRL is actually a delta CRL; discarding and continuing search");
                // The memory cache is never asked to cache its own entries. CRLs from every other
                // store are copied into it even when rejected as a delta CRL or for issuer, name
                // or scope reasons. They are not copied when expired, limited to attribute
                // certificates, or rejected by signer validation.
                if (crlStore != memoryCRLCache)
                    memoryCRLCache.cacheCRL(indexedCRL, foundCRL);
                continue;
            }
            IssuingDistributionPoint idp = foundCRL.getIssuingDistributionPoint();
            Name crlName = (Name)foundCRL.getIssuerDN();
            // The certificate's issuer is passed so that a CRL from the direct issuer is accepted
            // when the distribution point names no cRLIssuer.
            if (!this.checkCRLIssuer(crlName, idp, crlIssuer, cert.getIssuerDN())) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The CRL contains an issuer that is not as expected; discarding and continuing search");
                if (crlStore != memoryCRLCache)
                    memoryCRLCache.cacheCRL(indexedCRL, foundCRL);
                continue;
            }
            // The name and scope checks run only when the CRL carries an IssuingDistributionPoint;
            // a CRL without one skips them.
            if (idp != null) {
                if (!this.matchesDistributionPoint(crlName, idp, dpnfce)) {
                    if (LOG.isFineTraceEnabled())
                        this.logTrace("The CRL contains an IssuingDistributionPoint that does not match the DistributionPoint; discarding and continuing search");
                    if (crlStore != memoryCRLCache)
                        memoryCRLCache.cacheCRL(indexedCRL, foundCRL);
                    continue;
                }
                if (idp.getOnlyContainsAttributeCerts()) {
                    if (LOG.isFineTraceEnabled())
                        this.logTrace("The CRL can only be uesd to determine the revocation status of attribute certificates; discarding and continuing search");
                    continue;
                }
                if (!this.checkCertificateTypeScope(isCaCert, idp)) {
                    if (LOG.isFineTraceEnabled())
                        this.logTrace("The CRL does not contain revocation information appropriate for the certificate being validated; discarding and continuing search");
                    if (crlStore != memoryCRLCache) {
                        memoryCRLCache.cacheCRL(indexedCRL, foundCRL);
                    }
                    continue;
                }
            }
            // Signer validation runs last because it may verify signatures and run a nested
            // validation of the issuer certificate. It also stores the issuer certificate on the
            // CRL, which delta CRL verification needs later.
            if (!this.validateCrlIssuer(foundCRL, sslCertChain)) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The CRL has been tampered, the signer is not trusted, or it contains invalid extensions; discarding and continuing search");
                continue;
            }
            foundSuitableCRL = true;
            if (crlStore != memoryCRLCache)
                memoryCRLCache.cacheCRL(indexedCRL, foundCRL);
            // contains keeps a CRL that was already collected from an earlier distribution point
            // or store from being added twice.
            if (foundCRLs.contains(foundCRL)) continue;
            foundCRLs.add(foundCRL);
        }
        // With a suitable CRL the method returns mayInspectFurther. That is false only when no
        // candidate lacked a nextUpdate or sat inside its grace period, and false ends the store
        // loop.
        if (foundSuitableCRL) {
            if (LOG.isBasicTraceEnabled())
                this.logTrace(new StringBuffer().append("CRLs found; valid and appropriate CRLs were found in the ").append(crlStore.getName()).toString());
            return mayInspectFurther;
        }
        if (LOG.isBasicTraceEnabled())
            this.logTrace(new StringBuffer().append("CRLs not found; valid and appropriate CRLs were not found in the ").append(crlStore.getName()).toString());
        return true;
    }

    /**
     * The certificate's FreshestCRL extension is read once and offered to every base CRL. A
     * malformed extension is logged and treated as absent, and each CRL may still use its own
     * FreshestCRL.
     */
    private void attachFreshestCRLs(Collection foundCRLs, X509Certificate cert) throws CertificationException {
        FreshestCRL dcdps = null;
        try {
            dcdps = (FreshestCRL)cert.getExtension(FreshestCRL.oid);
        }
        catch (Exception e) {
            if (LOG.isFinerTraceEnabled())
                this.logTraceError("The certificate contains an improperly formatted FreshestCRL extension; continuing without this information", e);
        }
        Iterator it = foundCRLs.iterator();
        while (it.hasNext()) {
            RevocationCRL crl = (RevocationCRL)it.next();
            this.attachDeltaCRLs(crl, dcdps);
        }
    }

    /**
     * A FreshestCRL extension in the CRL takes precedence over the one from the certificate; with
     * neither, nothing is searched. An attached delta CRL whose nextUpdate is still ahead is kept
     * and ends the method. Inside the grace period it is kept while a fresher one is sought. Past
     * the grace period it is detached first, and with no nextUpdate a fresher one is always
     * sought.
     */
    private void attachDeltaCRLs(RevocationCRL crl, FreshestCRL dcdps) throws CertificationException {
        FreshestCRL foundDCDPs = null;
        ASN1Type dpnfce = null;
        Name tempName = null;
        long validBaseCRLDate = 0L;
        Date expireDate = null;
        if ((foundDCDPs = crl.getFreshestCRL()) == null) {
            if (dcdps == null) {
                return;
            }
            foundDCDPs = dcdps;
            if (LOG.isFineTraceEnabled()) {
                this.logTrace("The FreshestCRL extension was found in the certificate; searching for delta CRLs");
            }
        } else if (LOG.isFineTraceEnabled()) {
            this.logTrace("The FreshestCRL extension was found in the CRL; searching for delta CRLs");
        }
        RevocationCRL deltaCRL = crl.getDeltaCRL();
        if (deltaCRL != null) {
            if (LOG.isBasicTraceEnabled()) {
                this.logTrace(new StringBuffer().append("Delta CRL (").append(deltaCRL.getDescription()).append(") was found already attached to base CRL").toString());
            }
            if ((expireDate = deltaCRL.getNextUpdate()) != null) {
                validBaseCRLDate = expireDate.getTime();
                if (validBaseCRLDate <= System.currentTimeMillis()) {
                    if (validBaseCRLDate + clientSettings.getCRLGracePeriod() * 3600000 > System.currentTimeMillis()) {
                        if (LOG.isBasicTraceEnabled()) {
                            this.logTrace("The delta CRL 'nextUpdate' date has passed but the subsequent CRL grace period has not; continuing search for fresher delta CRLs");
                        }
                    } else {
                        crl.setDeltaCRL((RevocationCRL)null);
                        if (LOG.isBasicTraceEnabled()) {
                            this.logTrace("The delta CRL 'nextUpdate' date and the subsequent CRL grace period have passed; continuing search for fresher delta CRLs");
                        }
                    }
                } else {
                    return;
                }
            } else if (LOG.isBasicTraceEnabled()) {
                this.logTrace("The delta CRL 'nextUpdate' date has not been set; continuing search for fresher delta CRLs");
            }
        }
        // Each delta distribution point is searched separately, so several points can each replace
        // the attached delta with a newer one.
        Enumeration crlDistPointEnum = foundDCDPs.getDistributionPoints();
        while (crlDistPointEnum.hasMoreElements()) {
            dpnfce = ((DistributionPoint)crlDistPointEnum.nextElement()).getDistributionPointName();
            // Unlike base distribution points, a delta point without a name is skipped outright;
            // its cRLIssuer is not consulted.
            if (dpnfce == null) {
                if (LOG.isBasicTraceEnabled()) {
                    this.logTrace("The DistributionPoint does not contain a distrubutionPoint field, unable search for delta CRLs at this location");
                }
                continue;
            }
            // Relative names are resolved against the base CRL's issuer, not the certificate
            // issuer, and the Name is cloned before the RDN is appended.
            tempName = (Name)crl.getIssuerDN();
            GeneralNames deltaCrlPointNames = null;
            if (dpnfce instanceof RDN) {
                tempName = (Name)tempName.clone();
                tempName.addRDN((RDN)dpnfce);
                deltaCrlPointNames = new GeneralNames(new GeneralName(GeneralName.directoryName, tempName));
            } else {
                deltaCrlPointNames = (GeneralNames)dpnfce;
            }
            if (LOG.isBasicTraceEnabled()) {
                this.logTrace(new StringBuffer().append("Searching for delta CRLs under the following distribution point: ").append(deltaCrlPointNames.toMessageString()).toString());
            }
            this.searchDeltaCRLsInStores(crl, deltaCrlPointNames);
        }
    }

    /**
     * Asks one store for delta CRLs and attaches the best acceptable one to crl. A candidate must
     * be fresh or in grace, carry a DeltaCRLIndicator, and match the base CRL's issuer DN,
     * IssuingDistributionPoint and AuthorityKeyIdentifier key id. CRL number checks and a
     * signature check with the base CRL's issuer certificate follow. The return value means the
     * same as in searchCRLsInStore.
     */
    private boolean searchDeltaCRLsInStore(RevocationStore crlStore, RevocationCRL crl, GeneralNames dpnfce) throws CertificationException {
        RevocationCRL foundDeltaCRL = null;
        GeneralName indexedCRL = null;
        boolean foundSuitableDeltaCRL = false;
        if (LOG.isBasicTraceEnabled()) {
            this.logTrace(new StringBuffer().append("Searching for delta CRLs in the ").append(crlStore.getName()).append(" for the complete CRL (").append(crl.getDescription()).append(")").toString());
        }
        LinkedList foundCRLs = new LinkedList();
        indexedCRL = crlStore.getCrlsByType(foundCRLs, CRLType.DELTA_CRL, dpnfce);
        if (indexedCRL == null || foundCRLs.isEmpty()) {
            if (LOG.isBasicTraceEnabled()) {
                this.logTrace(new StringBuffer().append("Delta CRL not found; no CRLs were found in the ").append(crlStore.getName()).toString());
            }
            return true;
        }
        Date theTime = null;
        long baseMilliSecond = 0L;
        long gracePeriodTime = 0L;
        DeltaCRLIndicator foundDeltaCRLIndicator = null;
        CRLNumber completeCRLNumber = null;
        CRLNumber deltaCRLNumber = null;
        IssuingDistributionPoint completeIDP = null;
        IssuingDistributionPoint deltaIDP = null;
        boolean mayInspectFurther = false;
        Iterator it = foundCRLs.iterator();
        while (it.hasNext()) {
            foundDeltaCRL = this.toRevocationCRL(it.next(), crlStore);
            if (LOG.isFineTraceEnabled())
                this.logTrace(new StringBuffer().append("Found CRL (").append(foundDeltaCRL.getDescription()).append(")").toString());
            theTime = foundDeltaCRL.getNextUpdate();
            if (theTime == null) {
                mayInspectFurther = true;
            } else {
                baseMilliSecond = theTime.getTime();
                if (baseMilliSecond <= System.currentTimeMillis()) {
                    gracePeriodTime = baseMilliSecond + clientSettings.getCRLGracePeriod() * 3600000;
                    if (gracePeriodTime <= System.currentTimeMillis()) {
                        if (!LOG.isFineTraceEnabled()) continue;
                        this.logTrace("The CRL is not valid based on its 'nextUpdate' field; discarding and continuing search");
                        continue;
                    }
                    mayInspectFurther = true;
                }
            }
            if ((foundDeltaCRLIndicator = foundDeltaCRL.getDeltaCRLIndicator()) == null) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The CRL is not a delta CRL; discarding and continuing search");
                if (crlStore != this.memoryCRLCache) {
                    this.memoryCRLCache.cacheCRL(indexedCRL, foundDeltaCRL);
                }
                continue;
            }
            if (!crl.getIssuerDN().equals(foundDeltaCRL.getIssuerDN())) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The delta CRL does not have the same issuer as the complete CRL; discarding and continuing search");
                if (crlStore != this.memoryCRLCache) {
                    this.memoryCRLCache.cacheCRL(indexedCRL, foundDeltaCRL);
                }
                continue;
            }
            completeIDP = crl.getIssuingDistributionPoint();
            deltaIDP = foundDeltaCRL.getIssuingDistributionPoint();
            // Scope matches when both IssuingDistributionPoints are absent, or both are present
            // and equal; one present and one absent fails.
            if (completeIDP == null && deltaIDP != null || completeIDP != null && !completeIDP.equals(deltaIDP)) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The delta CRL does not have the same scope as the complete CRL; discarding and continuing search");
                if (crlStore != this.memoryCRLCache) {
                    this.memoryCRLCache.cacheCRL(indexedCRL, foundDeltaCRL);
                }
                continue;
            }
            byte[] completeKeyID = null;
            AuthorityKeyIdentifier completeAKI = crl.getAuthorityKeyIdentifier();
            if (completeAKI != null)
                completeKeyID = completeAKI.getKeyIdentifier();
            byte[] deltaKeyID = null;
            AuthorityKeyIdentifier deltaAKI = foundDeltaCRL.getAuthorityKeyIdentifier();
            if (deltaAKI != null)
                deltaKeyID = deltaAKI.getKeyIdentifier();
            // Arrays.equals treats two missing key ids as equal, so CRLs pass this check when both
            // lack an AuthorityKeyIdentifier.
            if (!Arrays.equals(completeKeyID, deltaKeyID)) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The delta CRL and the complete CRL do not have matching AuthorityKeyIdentifier extensions; discarding and continuing search");
                if (crlStore != this.memoryCRLCache) {
                    this.memoryCRLCache.cacheCRL(indexedCRL, foundDeltaCRL);
                }
                continue;
            }
            // Example: a complete CRL numbered 10 accepts a delta with base number 8 and CRL
            // number 12. A delta with base number 11 fails the first test (10 < 11), and one
            // numbered 10 fails the second (10 <= 10). A missing delta CRLNumber skips the second
            // test, and a complete CRL without a number skips both.
            if ((completeCRLNumber = crl.getBaseCRLNumber()) != null) {
                if (completeCRLNumber.getCRLNumber().compareTo(foundDeltaCRLIndicator.getBaseCRLNumber()) < 0) {
                    if (LOG.isFineTraceEnabled()) {
                        this.logTrace("The delta CRL must have a BaseCRLNumber that is equal to or less than the CRLNumber from the complete CRL; discarding and continuing search");
                    }
                    if (crlStore != this.memoryCRLCache) {
                        this.memoryCRLCache.cacheCRL(indexedCRL, foundDeltaCRL);
                    }
                    continue;
                }
                if ((deltaCRLNumber = foundDeltaCRL.getCRLNumberExtension()) != null && deltaCRLNumber.getCRLNumber().compareTo(completeCRLNumber.getCRLNumber()) <= 0) {
                    if (LOG.isFineTraceEnabled()) {
                        this.logTrace("The delta CRL must have a CRLNumber that is greater than the CRLNumber from the complete CRL; discarding and continuing search");
                    }
                    if (crlStore != this.memoryCRLCache) {
                        this.memoryCRLCache.cacheCRL(indexedCRL, foundDeltaCRL);
                    }
                    continue;
                }
            }
            // Uses the issuer certificate that validateCrlIssuer stored on the base CRL, which is
            // why delta search runs only after base CRLs are validated.
            if (!this.verifyCRLSignature(foundDeltaCRL, crl.getIssuerCertificate())) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The delta CRL has been tampered or contains invalid extensions; discarding and continuing search");
                continue;
            }
            // Cached only after the signature and extension checks pass, and before the freshness
            // comparison with the delta already attached.
            if (crlStore != this.memoryCRLCache)
                this.memoryCRLCache.cacheCRL(indexedCRL, foundDeltaCRL);
            X509CRL currentDeltaCRL = null;
            // Keeps only the newest delta: a candidate must have a strictly later thisUpdate than
            // the delta already attached, which may have been set by an earlier candidate in this
            // same loop.
            if ((currentDeltaCRL = crl.getDeltaCRL()) != null && !foundDeltaCRL.getThisUpdate().after(currentDeltaCRL.getThisUpdate())) {
                if (LOG.isFineTraceEnabled())
                    this.logTrace("The delta CRL is not newer than the delta CRL that is already associated with the base CRL; discarding and continuing search");
                continue;
            }
            crl.setDeltaCRL(foundDeltaCRL);
            foundSuitableDeltaCRL = true;
        }
        if (foundSuitableDeltaCRL) {
            if (LOG.isBasicTraceEnabled()) {
                this.logTrace(new StringBuffer().append("Delta CRL found; a valid and appropriate delta CRL was found in the ").append(crlStore.getName()).toString());
            }
            return mayInspectFurther;
        }
        if (LOG.isBasicTraceEnabled()) {
            this.logTrace(new StringBuffer().append("Delta CRL not found; a valid and appropriate delta CRL was not found in the ").append(crlStore.getName()).toString());
        }
        return true;
    }

    /**
     * Stores may return ready RevocationCRL objects or plain X509CRL objects, which are wrapped
     * here. Any other type raises an unchecked exception that names the store class.
     */
    private RevocationCRL toRevocationCRL(Object obj, RevocationStore thisStore) {
        if (obj instanceof RevocationCRL) {
            return (RevocationCRL)obj;
        }
        if (obj instanceof X509CRL) {
            return new RevocationCRL((X509CRL)obj);
        }
        throw new RuntimeException(new StringBuffer().append("Invalid RevocationStore implementation; The '").append(thisStore.getClass().getName()).append("' getCrlsByType() API must retrieve CRLs as 'iaik.x509.X509CRL' objects").toString());
    }

    /**
     * Finds the certificate that signed the CRL and decides whether the CRL is accepted. The
     * issuer is looked up first in the supplied chain, then in the certificate store, where the
     * first matching candidate is validated in a nested run, and finally among the CA and root CA
     * certificates from client settings. The certificate found must verify the signature, allow
     * CRL signing by its KeyUsage and pass the extension tester; on success it is stored on the
     * CRL.
     */
    private boolean validateCrlIssuer(RevocationCRL crl, X509Certificate[] sslCertChain) {
        if (LOG.isFinerTraceEnabled()) this.logTrace("Searching for the CRL issuer certificate in the provided certificate chain");
        AuthorityKeyIdentifier aki = crl.getAuthorityKeyIdentifier();
        byte[] aki_ski = null;
        if (aki != null) {
            aki_ski = aki.getKeyIdentifier();
        }
        Principal crlIssuer = crl.getIssuerDN();
        X509Certificate crlIssuerCert = null;
        int chainLength = 0;
        if (sslCertChain != null) {
            chainLength = sslCertChain.length;
        }
        for (int x = 0; x < chainLength; ++x) {
            X509Certificate iCert = sslCertChain[x];
            // Both the subject DN and isMatchingIssuerCertificate must agree, and the first chain
            // certificate that passes both is used.
            if (!crlIssuer.equals(iCert.getSubjectDN()) || !this.isMatchingIssuerCertificate(iCert, crl, aki_ski)) continue;
            crlIssuerCert = iCert;
            break;
        }
        boolean selfValidated = false;
        if (crlIssuerCert == null) {
            if (LOG.isFinerTraceEnabled()) this.logTrace("The CRL issuer certificate was not found in the provided certificate chain; checking the certificate store");
            CertificateSet certSet = this.validationInfo.getCertificateStore().find(crlIssuer);
            X509Certificate[] possibleCrlIssuerCerts = null;
            int count = 0;
            if (certSet != null) {
                possibleCrlIssuerCerts = certSet.getCertificates();
                count = possibleCrlIssuerCerts.length;
            }
            // Only the first candidate that matches is used. If its nested validation fails, the
            // method returns false without trying the remaining candidates.
            for (int x = 0; x < count; ++x) {
                if (!this.isMatchingIssuerCertificate(possibleCrlIssuerCerts[x], crl, aki_ski)) continue;
                // Skip nested validation when this chain is already being validated on this thread
                List selfValidatedChains = (List)nestedValidationChains.get();
                if (selfValidatedChains != null) {
                    Iterator itr = selfValidatedChains.iterator();
                    while (itr.hasNext()) {
                        X509Certificate[] chain = (X509Certificate[])itr.next();
                        if (!Arrays.equals(sslCertChain, chain)) continue;
                        selfValidated = true;
                        break;
                    }
                } else {
                    // The per-thread list is created on first use and reused afterwards.
                    selfValidatedChains = new LinkedList();
                    nestedValidationChains.set(selfValidatedChains);
                }
                if (!selfValidated) {
                    if (LOG.isFinerTraceEnabled()) this.logTrace("Found CRL issuer certificate, attempting to validate");
                    // The chain is registered before validate and removed in finally, so an
                    // exception leaves no stale entry that would skip later validations on this
                    // thread. A null chain is registered as well, and Arrays.equals treats two
                    // null chains as equal.
                    selfValidatedChains.add(sslCertChain);
                    try {
                        if (LOG.isFinerTraceEnabled()) this.logTrace("  ********** NESTED CRL ISSUER VALIDATION MESSAGES - START **********");
                        this.validationInfo.getCertificateStore().validate(possibleCrlIssuerCerts[x]);
                        if (LOG.isFinerTraceEnabled()) this.logTrace("  ********** NESTED CRL ISSUER VALIDATION MESSAGES - END   **********");
                    }
                    catch (CertificationException ce) {
                        if (LOG.isFinerTraceEnabled()) this.logTrace("  ********** NESTED CRL ISSUER VALIDATION MESSAGES - END   **********");
                        if (LOG.isFinerTraceEnabled()) this.logTraceError("CRL issuer certificate is not valid", ce);
                        return false;
                    }
                    finally {
                        selfValidatedChains.remove(sslCertChain);
                    }
                }
                crlIssuerCert = possibleCrlIssuerCerts[x];
                break;
            }
        }
        // Client settings are the last resort. Each of the two certificates must match the CRL
        // issuer DN and key, otherwise the result stays null.
        if (crlIssuerCert == null) {
            if (LOG.isFinerTraceEnabled()) this.logTrace("The CRL issuer certificate was not found in the provided certificate chain or the certificate store; checking the CA certificates in client settings");
            crlIssuerCert = this.clientSettings.getCaCertificate(true);
            if (crlIssuerCert == null || !crlIssuer.equals(crlIssuerCert.getSubjectDN()) || !this.isMatchingIssuerCertificate(crlIssuerCert, crl, aki_ski)) {
                crlIssuerCert = this.clientSettings.getRootCaCertificate(true);
                if (crlIssuerCert == null || !crlIssuer.equals(crlIssuerCert.getSubjectDN()) || !this.isMatchingIssuerCertificate(crlIssuerCert, crl, aki_ski)) {
                    crlIssuerCert = null;
                }
            }
        }
        if (crlIssuerCert == null) {
            if (LOG.isFinerTraceEnabled()) {
                if (aki_ski != null) {
                    this.logTrace("The CRL issuer certificate could not be found");
                } else {
                    this.logTrace("The CRL issuer certificate could not be found or the CRL was tampered (CRL AuthorityKeyIdentifier missing)");
                }
            }
            return false;
        }
        if (LOG.isFinerTraceEnabled()) {
            this.logTrace(new StringBuffer().append("Found CRL issuer certificate; serial number = '").append(crlIssuerCert.getSerialNumber()).append("', subject DN = '").append(crlIssuerCert.getSubjectDN()).append("', issuer DN = '").append(crlIssuerCert.getIssuerDN()).append("'").toString());
        }
        // Without an AuthorityKeyIdentifier, the match step already verified the signature with
        // this key, so the signature is verified here only when the match was made by key
        // identifier.
        if (aki_ski != null) {
            try {
                crl.verify(crlIssuerCert.getPublicKey());
            }
            catch (Exception e) {
                if (LOG.isFinerTraceEnabled()) this.logTraceError("CRL signature verification failed (CRL has been tampered)", e);
                return false;
            }
        }
        KeyUsage ku = crlIssuerCert.getKeyUsageExtension();
        // An issuer without a KeyUsage extension passes; with one, the flag tested with the value
        // 64 must be set.
        if (ku != null && !ku.isSet(64)) {
            if (LOG.isFinerTraceEnabled()) this.logTrace("The CRL issuer certificate does not have CRL signing privileges");
            return false;
        }
        try {
            this.validationInfo.getExtensionTester().validate(crl, crlIssuerCert);
        }
        catch (Exception e) {
            if (LOG.isFinerTraceEnabled()) this.logTraceError("CRL contains invalid extensions", e);
            return false;
        }
        // When nested validation was skipped because this chain was already in progress, the
        // issuer certificate was not validated here, so it is at least checked against the CRL it
        // signed.
        if (selfValidated) {
            if (crl.isRevoked(crlIssuerCert)) {
                if (LOG.isFinerTraceEnabled()) this.logTrace("The CRL issuer certificate has been revoked");
                return false;
            }
        }
        // Stored for the delta CRL signature checks in searchDeltaCRLsInStore.
        crl.setIssuerCertificate(crlIssuerCert);
        return true;
    }

    /**
     * With no key identifier, the only way to match is a successful signature verification, so any
     * exception means no match. With one, only the SubjectKeyIdentifier is compared, and the
     * caller checks the signature later.
     */
    private boolean isMatchingIssuerCertificate(X509Certificate issuerCert, X509CRL crl, byte[] aki_ski) {
        if (aki_ski == null) {
            try {
                crl.verify(issuerCert.getPublicKey());
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        if (this.matchesSubjectKeyIdentifier(issuerCert, aki_ski)) {
            return true;
        }
        return false;
    }

    /**
     * Used for delta CRLs, whose issuer certificate is taken from the base CRL; both the signature
     * and the extension tester must pass.
     */
    private boolean verifyCRLSignature(X509CRL crl, X509Certificate crlIssuerCert) {
        try {
            crl.verify(crlIssuerCert.getPublicKey());
        }
        catch (Exception e) {
            if (LOG.isFinerTraceEnabled()) this.logTraceError("CRL signature verification failed (CRL has been tampered)", e);
            return false;
        }
        try {
            this.validationInfo.getExtensionTester().validate(crl, crlIssuerCert);
        }
        catch (Exception e) {
            if (LOG.isFinerTraceEnabled()) this.logTraceError("CRL contains invalid extensions", e);
            return false;
        }
        return true;
    }

    /**
     * With cRLIssuer names from the distribution point, the CRL must be marked indirect in its
     * IssuingDistributionPoint. Its issuer must also equal one of the names of type 4, the
     * directoryName choice of GeneralName. Without such names, the CRL issuer must equal the
     * certificate issuer.
     */
    private boolean checkCRLIssuer(Principal crlIssuer, IssuingDistributionPoint idp, GeneralNames issuerNames, Principal certIssuer) {
        boolean crlIssuerMatches = false;
        if (issuerNames != null) {
            if (idp == null || !idp.getIndirectCRL()) {
                if (LOG.isFinerTraceEnabled()) this.logTrace("CRL must be an indirect CRL; IssuingDistrubutionPoint is missing or does not indicate an indirect CRL");
                return false;
            }
            Enumeration issuerListEnum = issuerNames.getNames();
            while (issuerListEnum.hasMoreElements()) {
                GeneralName gn = (GeneralName)issuerListEnum.nextElement();
                if (gn.getType() != 4 || !crlIssuer.equals(gn.getName())) continue;
                crlIssuerMatches = true;
                break;
            }
            if (!crlIssuerMatches) {
                if (LOG.isFinerTraceEnabled()) this.logTrace("CRL issuer must match the cRLIssuer in the DistributionPoint");
                return false;
            }
            return true;
        }
        if (!crlIssuer.equals(certIssuer)) {
            if (LOG.isFinerTraceEnabled()) this.logTrace("CRL issuer must match the certificate issuer");
            return false;
        }
        return true;
    }

    /**
     * An IssuingDistributionPoint without a name matches any distribution point. A relative name
     * is appended to a copy of the CRL issuer, and the result matches when any searched name
     * equals any IssuingDistributionPoint name.
     */
    private boolean matchesDistributionPoint(Name crlIssuer, IssuingDistributionPoint idp, GeneralNames dpnfce) {
        ASN1Type idp_dpn = idp.getDistributionPointName();
        if (idp_dpn == null) {
            return true;
        }
        GeneralNames idpNames = null;
        if (idp_dpn instanceof RDN) {
            Name tempName = (Name)crlIssuer.clone();
            tempName.addRDN((RDN)idp_dpn);
            idpNames = new GeneralNames(new GeneralName(GeneralName.directoryName, tempName));
        } else {
            idpNames = (GeneralNames)idp_dpn;
        }
        Enumeration dpns = dpnfce.getNames();
        while (dpns.hasMoreElements()) {
            GeneralName dpn = (GeneralName)dpns.nextElement();
            Enumeration idpEnum = idpNames.getNames();
            while (idpEnum.hasMoreElements()) {
                if (!dpn.equals(idpEnum.nextElement())) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure while reading the extension is treated as a missing SubjectKeyIdentifier, which
     * means no match.
     */
    private boolean matchesSubjectKeyIdentifier(X509Certificate issuerCert, byte[] aki_ski) {
        SubjectKeyIdentifier ski = null;
        try {
            ski = (SubjectKeyIdentifier)issuerCert.getExtension(SubjectKeyIdentifier.oid);
        }
        catch (Exception e) {}
        if (ski == null) {
            return false;
        }
        if (Arrays.equals(aki_ski, ski.get())) {
            return true;
        }
        return false;
    }

    /**
     * CA certificates cannot use a CRL limited to user certificates, and end-entity certificates
     * cannot use one limited to CA certificates. With neither flag set, any certificate type is in
     * scope.
     */
    private boolean checkCertificateTypeScope(boolean isCaCert, IssuingDistributionPoint idp) {
        if (isCaCert) {
            if (idp.getOnlyContainsUserCerts()) {
                if (LOG.isFinerTraceEnabled()) this.logTrace("CRL can only be used to determine the revocation status of user certificates; CRL cannot be used to determine revocation status of the certificate, which is a CA certificate");
                return false;
            }
        } else if (idp.getOnlyContainsCaCerts()) {
            if (LOG.isFinerTraceEnabled()) this.logTrace("CRL can only be used to determine the revocation status of CA certificates; CRL cannot be used to determine revocation status of the certificate, which is a user certificate");
            return false;
        }
        return true;
    }

    /**
     * Converts the grace period from hours to milliseconds and uses 2 hours when there are no
     * client settings. Example: a setting of 3 gives 3 × 3,600,000 = 10,800,000 ms, and the
     * default gives 7,200,000 ms.
     */
    static long getCrlGracePeriodMillis(ValidationInfo vInfo) {
        long gracePeriodMillis = 0L;
        ClientSettings cs = null;
        if ((cs = vInfo.getClientSettings()) != null) {
            gracePeriodMillis = cs.getCRLGracePeriod();
        } else {
            gracePeriodMillis = 2L;
        }
        return gracePeriodMillis * 3600000L;
    }

    public void setMaximumCRLLifetime(int maxLifetimeInSeconds) {
    }

    /**
     * The key combines the point names, the cRLIssuer names and the certificate type, so the same
     * point is recorded separately for CA certificates and end-entity certificates.
     */
    private void recordInvalidSearch(GeneralNames dpnfce, GeneralNames crlIssuer, boolean isCaCert) {
        String key = this.invalidSearchKey(dpnfce, crlIssuer, isCaCert);
        Long now = new Long(System.currentTimeMillis());
        invalidSearchCache.put(key, now);
        if (LOG.isBasicTraceEnabled()) {
            this.logTrace(new StringBuffer().append("The search for CRLs using the following parameters did not locate any valid CRLs; considering this an invalid search - Distribution Point: ").append(dpnfce.toMessageString()).append(", CRL Issuer: ").append(crlIssuer == null ? "null" : crlIssuer.toMessageString()).append(", Certificate Type '").append(isCaCert ? "CA" : "User").append(" Certificate'").toString());
        }
    }

    /**
     * A timeout of zero or less turns the cache off. An entry suppresses the search while its
     * record time plus the timeout is still in the future; once it expires it is removed and the
     * search runs again. Example: with a 600,000 ms timeout and a record at t = 1,000,000,
     * searches are skipped until t reaches 1,600,000.
     */
    private boolean isKnownInvalidSearch(GeneralNames dpnfce, GeneralNames crlIssuer, boolean isCaCert) {
        long timeoutMillis = this.getInvalidSearchTimeout();
        if (timeoutMillis <= 0L) {
            return false;
        }
        String key = this.invalidSearchKey(dpnfce, crlIssuer, isCaCert);
        Long cacheTime = (Long)invalidSearchCache.get(key);
        if (cacheTime == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (cacheTime + timeoutMillis > now) {
            if (LOG.isBasicTraceEnabled()) {
                this.logTrace(new StringBuffer().append("Not proceeding with known invalid CRL search - Distribution Point: ").append(dpnfce.toMessageString()).append(", CRL Issuer: ").append(crlIssuer == null ? "null" : crlIssuer.toMessageString()).append(", Certificate Type '").append(isCaCert ? "CA" : "User").append(" Certificate'").toString());
            }
            return true;
        }
        invalidSearchCache.remove(key);
        return false;
    }

    /**
     * Example key: '<point names>:null:false' for an end-entity certificate whose distribution
     * point had no cRLIssuer. Keys depend on toMessageString output, so names that print the same
     * way share one entry.
     */
    private String invalidSearchKey(GeneralNames dpnfce, GeneralNames crlIssuer, boolean isCaCert) {
        return new StringBuffer().append(dpnfce.toMessageString()).append(":").append(crlIssuer == null ? "null" : crlIssuer.toMessageString()).append(":").append(isCaCert).toString();
    }

    /**
     * The NullPointerException catch covers a missing client settings, user or user config object,
     * and falls back to the default configuration's timeout.
     */
    private long getInvalidSearchTimeout() {
        long retVal = 0L;
        try {
            retVal = this.validationInfo.getClientSettings().getUser().getUserConfigSettings().getCRLInvalidSearchTimeout();
        }
        catch (NullPointerException npe) {
            retVal = UserConfigSettings.DEFAULT_USER_CONFIG_SETTINGS.getCRLInvalidSearchTimeout();
        }
        return retVal;
    }

    /**
     * A null config leaves everything unchanged. Otherwise the store list, including the stores
     * added by the constructor, is replaced by the config's stores in their order, and requireCRL
     * is taken from the config. memoryCRLCache still receives cached CRLs even when it is not
     * among the new stores.
     */
    public void setCRLConfig(CRLConfig crlConfig) {
        if (crlConfig != null) {
            RevocationStore[] stores = crlConfig.getRevocationStores(validationInfo);
            this.clearStores();
            for (RevocationStore store : stores) {
                this.attach(store);
            }
            this.requireCRL = crlConfig.getRequireCRL();
        }
    }

    /**
     * Copies the current stores into a fresh array, so later attach calls do not change the array
     * held by the returned config.
     */
    public CRLConfig getCRLConfig() {
        RevocationStore[] stores = (RevocationStore[])this.revocationStores.toArray(new RevocationStore[0]);
        return new CRLConfig(stores, this.requireCRL);
    }
}
