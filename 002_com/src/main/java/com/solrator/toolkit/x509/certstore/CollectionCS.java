package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.SubjectInfoAccess;

import java.lang.ref.Reference;
import java.security.Principal;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.TimeLimitExceededException;

/**
 * A Certificate Chain Validator and Picker.
 */
public final class CollectionCS extends CertificateStore {

    //--- Private constants
    private static TraceLog log = TraceLogFactory.getInstance()
            .getTraceLogInstance("com.solrator.toolkit.x509.certstore.CollectionCS", "CollectionCS");
    //--- Private static variables:
    private static int extensionSearchLimit = 100;

    //--- Private variables
    private CertificateNode rootNode;
    private ValidationInfo validationInfo;
    private CertificateGraph graph;
    /**
     * Stores are queried in the order they were attached.
     */
    private Vector stores;
    private ChainCache chainCache;

    private boolean allowAIAFollowing;
    private boolean allowSIAFollowing;

    /**
     * Per-thread validation depth and per-thread store query maps, shared by all instances.
     */
    private static Map threadDepths = new HashMap();
    private static Map threadChains = new HashMap();

    /**
     * Creates a new CollectionCS object, and saves the ValidationInfo
     * for doing revocation checks. Implicitly creates a new
     * CertificateGraph for caching.
     * 
     * @param info The ValidationInfo object for doing
     *        revocation checks.
     * @exception NullPointerException Thrown if the ValidationInfo
     *            object is set to null.
     */
    public CollectionCS(ValidationInfo info)
            throws NullPointerException {

        String extensionSearchLimitString = null;
        // The system property is read each time an instance is built and is stored in a static
        // field, so the latest value applies to every instance. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException from the constructor.
        if ((extensionSearchLimitString = System.getProperties().getProperty("com.solrator.toolkit.x509.certstore.CollectionCS.ExtensionSearchLimit")) != null) {
            extensionSearchLimit = Integer.parseInt(extensionSearchLimitString);
        }

        this.rootNode = null;
        this.validationInfo = null;

        // Create CertificateGraph cache
        this.graph = CertificateGraph.Graph();

        // Create Vector for Certificate Stores
        this.stores = new Vector();

        // Create chain cache
        this.chainCache = new ChainCache();

        // Enable AIA & SIA following by default
        this.allowAIAFollowing = true;
        this.allowSIAFollowing = true;

        // Required
        if (info == null) {
            throw new NullPointerException();
        }
        this.validationInfo = info;

        // Attach DIR, CA, and HTTP Certificate Stores by default
        this.stores.addElement(new DirectoryCS(info));
        this.stores.addElement(new CACrossCertCS(info));
        this.stores.addElement(new HTTPCS(info));

        // Add the TrustedCA as a trusted root certificate
        this.graph.addNode(info.getRootOfTrust(), true);
        CertificateNode trustRootNode = this.graph.getNode(info.getRootOfTrust());

        // Create a node for the root
        this.rootNode = new CertificateNode(null);

        // Connect the edges
        trustRootNode.addParent(rootNode);
    }

    /**
     * Adds a certificate to the chain validator graph, and makes it a trusted
     * certificate. This operation is not allowed unless the ClientSettings object
     * of the ValidationInfo object for this CollectionCS allows for Private Address Book.
     * 
     * @param cert the certificate to add to the chain validator graph.
     * @throws CertificationRootException
     */
    public void addTrustedCertificate(X509Certificate cert) throws CertificationRootException {
        addTrustedCertificate(cert, true);
    }

    /**
     * Adds a certificate to the chain validator graph, and makes it a trusted
     * certificate.
     * If checkPab is true, this operation is not allowed unless the ClientSettings
     * object of the ValidationInfo object for this CollectionCS allows for Private Address Book.
     * 
     * @param cert the certificate to add to the chain validator graph.
     * @param checkPab true if checks for any private address book rules should be done
     *  in this method. If false, this method will not check for such rules regardless
     *  of what the ClientSettings for this CollectionCS allows.
     *  <b>USE THIS VALUE ON YOUR OWN RISK</b>
     * @throws CertificationRootException
     */
    public void addTrustedCertificate(X509Certificate cert, boolean checkPab) throws CertificationRootException {

        if (cert == null) {
            return;
        }

        ClientSettings cs = validationInfo.getClientSettings();
        // This rejects the certificate before checking its type when neither kind of Private
        // Address Book is allowed. The checks below then apply the rule for the certificate's
        // actual type.
        if (checkPab && !cs.getPermitCApab() && !cs.getPermitPAB()) {
            throw new CertificationRootException("Private Address Book not permitted");
        }

        boolean isCACert = X509Certificate.isCertIssuingCaCert(cert, validationInfo.getForceV1CertAsCA());
        if (checkPab) {
            if (isCACert && !cs.getPermitCApab()) {
                throw new CertificationRootException("Private Address Book for CA certificates not permitted");
            }

            if (!isCACert && !cs.getPermitPAB()) {
                throw new CertificationRootException("Private Address Book for end user certificates not permitted");
            }
        }

        // Add Certificate to Graph and throw on failure
        if (!graph.addNode(cert, true)) {
            // addNode reports failure by returning false, and that is turned into an exception
            // here.
            throw new CertificationRootException("Failed to add certificate. The certificate might be invalid.");
        }

        // Check whether this certificate is already a root of trust
        X509Certificate[] rootCerts = getRootsOfTrust();
        boolean existsInRoots = false;
        for (int i = 0; i < rootCerts.length; i++) {
            if (rootCerts[i].equals(cert)) {
                existsInRoots = true;
                break;
            }
        }

        // Add certificate to root vector
        if (!existsInRoots) {
            graph.getNode(cert).addParent(rootNode);
        }
    }

    /**
     * Adds a collection of certificates to the chain validator
     * graph, and makes them trusted certificates. 
     * No Private Address Book checks are done for these certificates.
     * 
     * @param certs The collection of trusted certificates, will be interpreted as 
     * individual CA certificates.
     */
    public void addTrustedCertificates(X509Certificate[] certs) {

        if (certs == null || certs.length == 0) {
            return;
        }

        // Add the certificates to the store. Do not return on failure,
        // try to add as many certificates as possible.
        for (int i = 0; i < certs.length; i++) {
            try {
                addTrustedCertificate(certs[i], false);

            } catch (CertificationRootException cre) {
                log.trace("Error occured when adding Certificate with issuer "
                        + certs[i].getIssuerDN() + " and subject " + certs[i].getSubjectDN());
                log.trace(cre);
            }
        }
    }

    /**
     * Attempts to validate a certificate and produce
     * a certification path.
     * 
     * @param subject An X509Certificate to validate.
     * @return An X509Certificate[] containing a
     *          certification path from the subject
     *          to the trusted root.
     * @exception CertificationException
     */
    public X509Certificate[] validate(X509Certificate subject) throws CertificationException {

        try {
            // The lifespan is checked against the current time before any chain is built, so an
            // expired subject never reaches the stores.
            subject.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new LifespanException("certificate expired on " + subject.getNotAfter().toString(), e);
        } catch (CertificateNotYetValidException e) {
            throw new LifespanException("certificate not valid until " + subject.getNotBefore().toString(), e);
        }

        return validateGuarded(subject);
    }

    /**
     * Attempts to validate a certificate and produce
     * a certification path.
     * 
     * @param subject An X509Certificate to validate.
     * @param validationDate A specific date and time for which
     *         certificate verification should occur
     * @return An X509Certificate[] containing a
     *          certification path from the subject
     *          to the trusted root.
     * @exception CertificationException If an exception came up 
     * while trying to validate the certificate
     */
    public X509Certificate[] validate(X509Certificate subject, Date validationDate)
            throws CertificationException {

        try {
            subject.checkValidity(validationDate);
        } catch (CertificateExpiredException e) {
            throw new LifespanException("The certificate expired on '" + subject.getNotAfter() + "'", e);
        } catch (CertificateNotYetValidException e) {
            throw new LifespanException("The certificate is not valid until '" + subject.getNotBefore() + "'", e);
        }

        // A revocation dated after validationDate becomes a RevocationWarningException. A
        // revocation on or before that date is rethrown unchanged.
        try {
            return (validateGuarded(subject));
        } catch (RevocationException re) {
            Date revocationDate = re.getRevocationDate();
            if (validationDate.before(revocationDate)) {

                // A certificate revoked after the validation date is still
                // considered valid at that date.
                throw new RevocationWarningException("The certificate was revoked on '" + revocationDate
                        + "', but considered valid at the time of validation '"
                        + validationDate + "'", re);
            }
            throw re;
        }
    }

    /**
     * Attempts to find a collection of valid certificates with an associated
     * subject name matching the given Principal.
     *
     * @param subject The subject name to look for.
     *
     * @return A CertificateSet containing the certificates
     *         with associated subject name matching the given Principal,
     *         or null if no certificates are available.
     */
    @Override
    public CertificateSet findCerts(Principal subject) {

        X509Certificate[] pickerCerts = null;
        X509Certificate[] hashCerts = null;
        CertificateSet certSet;

        // Return if found
        if ((certSet = graph.find(subject)) != null) {
            return certSet;
        }

        // Attempt other CertStores
        Enumeration e = stores.elements();
        while (e.hasMoreElements()) {
            CertificateStore store = (CertificateStore) e.nextElement();
            if ((certSet = store.find(subject)) != null) {
                return certSet;
            }
        }

        return null;
    }

    /**
     * Attempts to find a collection of all valid certificates contained in all certificate stores and the 
     * certificate graph with an associated subject name matching the given Principal.
     *
     * @param subject The subject name to look for.
     *
     * @return A CertificateSet containing all the certificates
     *         with associated subject name matching the given Principal,
     *         contained in all certificate stores and the certificate graph;
     *         the set is empty if no certificates are available.
     */
    public CertificateSet findAllCerts(Principal subject) {

        // Unlike findCerts, this queries every store and then the graph, and returns an empty set
        // rather than null when nothing is found.
        CertificateSet certSet = new CertificateSet(new X509Certificate[0]);

        // Attempt all CertStores
        Enumeration e = stores.elements();
        while (e.hasMoreElements()) {
            CertificateStore store = (CertificateStore) e.nextElement();
            addStoreCerts(store, subject, certSet);
        }

        addStoreCerts(graph, subject, certSet);

        return certSet;
    }

    private void addStoreCerts(CertificateStore store, Principal subject, CertificateSet certSet) {
        CertificateSet storeCerts = store.find(subject);
        if (storeCerts == null) {
            return;
        }

        // collect all the stored certificates
        Enumeration storeEnum = storeCerts.elements();
        while (storeEnum.hasMoreElements()) {
            X509Certificate storeCert = (X509Certificate) storeEnum.nextElement();
            if (storeCert == null) {
                continue;
            }
            certSet.addElement(storeCert);
        }
    }

    /**
     * Attempts to find a collection of valid certificates with an associated
     * subject name matching the given name.<br>
     * <b> Restrictions: Only names that are also a Principal are supported as
     * a parameter of this method</b>
     *
     * @param subjectName The subject name of the certificate that needs to
     *                    be found.
     *
     * @return A CertificateSet containing the certificates
     *         with associated subject name matching the given name,
     *         or null if no certificates are available.
     */
    @Override
    public CertificateSet findCerts(GeneralName subjectName) throws CertificationException {
        // We can find certificates from Principal names only 
        if (!(subjectName instanceof Principal)) {
            return null;
        }
        return findCerts((Principal) subjectName);
    }

    /**
     * Attaches a Certificate Store to CertificateStore vector.
     *
     * @param store The CertificateStore that will be attached.
     */
    public void attach(CertificateStore store) {
        stores.addElement(store);
    }

    private void detachStore(CertificateStore store) {
        stores.remove(store);
    }

    private void detachAllStores() {
        stores.clear();
    }

    /**
     * Gets the list of certificate stores (the poachers)
     * that make up this picker. The returned list is a copy,
     * so changes to the list will not modify the picker.
     * 
     * @return A list of the certificate stores in this picker.
     */
    public List getCertificateStores() {
        // Returns a copy, so changing the list does not change which stores are attached.
        return new LinkedList(stores);
    }

    /**
     * Checks to see if the certificate is trusted, that is, whether
     * its node in the certificate graph is directly linked to the
     * trusted root node.
     * 
     * @param certificate The certificate to check.
     * @return True To indicate that the certificate is trusted,
     *         false otherwise.
     */
    public boolean isTrustedCertificate(X509Certificate certificate) {
        // parentRefs holds References whose targets may be cleared, so cleared entries are dropped
        // while walking. The parents lock is released on both the found path and the not-found
        // path.
        CertificateNode node = graph.getNode(certificate);
        if (node != null && node.parentRefs.size() > 0) {
            node.lockParents();
            Iterator iter = node.parentRefs.iterator();
            while (iter.hasNext()) {
                CertificateNode ref = (CertificateNode) ((Reference) iter.next()).get();
                if (ref == null) {
                    iter.remove();
                } else if (ref.equals(rootNode)) {
                    node.unlockParents();
                    return true;
                }
            }
            node.unlockParents();
        }
        return false;
    }

    /**
     * Gets all the certificates held in the certificate graph
     * of this picker.
     * 
     * @return An array of X509Certificate objects that have
     *         been added to this picker.
     */
    public X509Certificate[] getTrustedCertificates() {
        return graph.getCertificates();
    }

    /**
     * Gets the Root(s) of Trust.
     * 
     * @return An array containing the Root(s) of Trust.
     */
    public X509Certificate[] getRootsOfTrust() {
        Vector rootVector = rootNode.children;
        X509Certificate[] roots = new X509Certificate[rootVector.size()];

        for (int i = 0; i < roots.length; i++) {
            roots[i] = ((CertificateNode) rootVector.elementAt(i)).certificate;
        }

        return roots;
    }

    private X509Certificate[] appendValidatedCert(X509Certificate[] partialChain, X509Certificate cert) throws CertificationException {

        // Do a revocation check on the top next
        // certificate with it's chain
        validationInfo.getRevocationChecker().check(cert, partialChain, partialChain.length);

        // Add the top next certificate to a copy of the chain, so that
        // a chain coming from the chainCache is not modified
        X509Certificate[] chain = new X509Certificate[partialChain.length + 1];
        System.arraycopy(partialChain, 0, chain, 0, partialChain.length);
        chain[partialChain.length] = cert;

        // Write some debug information
        if (log.isFineTraceEnabled()) {
            X509Certificate endUserCert = chain[0];
            log.trace("Validated chain FROM \"" + endUserCert.getIssuerDN().toString() + " " + endUserCert.getSubjectDN().toString() + " " + endUserCert.getSerialNumber().toString() + "\"" + " TO  \"" + cert.getIssuerDN().toString() + " " + cert.getSubjectDN().toString() + " " + cert.getSerialNumber().toString() + "\"", TraceLevel.FINE);
        }
        return chain;
    }

    // Looks up a chain for subjCert in the chain cache and checks its
    // extensions and revocation status; returns null if none is usable
    private X509Certificate[] validateCachedChain(X509Certificate topCert, X509Certificate subjCert) {
        X509Certificate[] chain = null;

        // This is the chainCache lookup part
        chain = chainCache.get(subjCert);
        if (chain == null) {
            return null;
        }

        // With topCert, only the cached chain extended by topCert is tested. A failure here
        // returns null but leaves the cached entry in place, because the cached chain itself was
        // not shown to fail.
        if (topCert != null) {
            try {
                X509Certificate[] newChain = new X509Certificate[chain.length + 1];
                System.arraycopy(chain, 0, newChain, 0, chain.length);
                newChain[chain.length] = topCert;

                validationInfo.getExtensionTester()
                        .validate(topCert, newChain);
            } catch (ExtensionException ee) {
                return null;
            }
        } else {
            try {
                validationInfo.getExtensionTester()
                        .validate(subjCert, chain);
            } catch (ExtensionException ee) {
                // Without topCert the cached chain itself failed the extension test, so it is
                // evicted.
                chainCache.remove(subjCert);
                return null;
            }
        }

        try {
            validationInfo.getRevocationChecker().check(chain);
            // The cached chain is a valid one
            if (log.isFinerTraceEnabled()) {
                log.trace("The certificate chain table has returned a valid chain");
                ChainCache.traceChain(chain, log);
            }
            return chain;
        } catch (RevocationException re) {
            // The cached chain is revoked, remove it from the cache
            chainCache.remove(subjCert);
            return null;
        } catch (CertificationException ce) {
            return null;
        }
    }

    // Tracks the validation nesting depth per thread, so that the per-thread
    // map of store lookups is shared by nested validations and released
    // when the outermost validation finishes
    private X509Certificate[] validateGuarded(X509Certificate subjCert)
            throws CertificationException {
        Integer depth = null;
        Map chains = null;
        Thread current = null;

        // Both maps are static, shared by every instance and keyed by Thread, so they are read and
        // written only while holding the threadDepths monitor. Depth 0 marks the outermost
        // validation on this thread, and any deeper call reuses the map that call created.
        synchronized (threadDepths) {
            current = Thread.currentThread();
            Integer threadDepth = (Integer) threadDepths.get(current);
            if (threadDepth == null) {
                depth = new Integer(0);
                // Holds one Set per CertificateStore, listing the issuer and subject names already
                // queried in that store. Each store is then asked about a name at most once per
                // outermost validation, across nested calls too.
                chains = new HashMap(100);
                threadChains.put(current, chains);
            } else {
                depth = new Integer(threadDepth.intValue() + 1);
                chains = (Map) threadChains.get(current);
            }

            threadDepths.put(current, depth);
        }

        // For example, an outer call runs at depth 0 and a nested call on the same thread at depth
        // 1. When the nested call ends, the depth goes back to 0 and the map stays. When the outer
        // call ends, the map is cleared and both entries are removed.
        try {
            return buildChain(subjCert, chains);
        } finally {
            synchronized (threadDepths) {
                if (depth.intValue() > 0) {
                    threadDepths.put(current,
                            new Integer(depth.intValue() - 1));
                } else {
                    chains.clear();
                    threadChains.remove(current);
                    threadDepths.remove(current);
                }
            }
        }
    }

    /** Search for certificates that are in the location that is listed in the passed
     * extension oid of the passed certificate, return the set of certificates
     * found */
    public CertificateSet findExtensionCerts(X509Certificate cert, ObjectID objIDDist, ObjectID extID)
            throws CertificationException {
        GeneralNames genNames = cert.getExtensionLocations(objIDDist, extID);
        CertificateSet foundCerts = null;
        Enumeration storeEnum;
        if (genNames == null) {
            log.trace("findExtensionCerts() - No locations found in this certificate");
            return null;
        }

        // Get an iterator to Certificate Stores
        Enumeration e = stores.elements();
        while (e.hasMoreElements()) {
            // Get the next Certificate Store
            CertificateStore store = (CertificateStore) e.nextElement();

            storeEnum = genNames.getNames();
            try {
                while (storeEnum.hasMoreElements()) {
                    // join the two sets together
                    foundCerts = CertificateSet.joinsets(foundCerts,
                            store.findCerts((GeneralName) storeEnum.nextElement()));
                }
            } catch (CertificationException certx) {
                log.trace("CertificationException thrown while finding certificates: ", certx);
            }
        }
        if (foundCerts != null && foundCerts.size() < 1) {
            log.trace("There were no certificates found when checking the extension location");
        }
        // Returns null when no location yields certificates.
        return foundCerts;
    }

    /**
     * Collect any certificates in a set into a list of certificates
     * to be processed.  Helper method.
     */
    private boolean collectCandidates(CertificateSet cs, List toCheck, Set checked, boolean findAll) {
        boolean foundNew = false;
        if (cs != null) {
            Enumeration csEnum = cs.elements();
            while (csEnum.hasMoreElements()) {
                X509Certificate attempt = (X509Certificate) csEnum.nextElement();
                if (!checked.contains(attempt)) {
                    toCheck.add(attempt);
                    checked.add(attempt);
                    // If we've found some cert we haven't tested, and we are keeping
                    // track of foundNew var, then note a new certificate was found
                    if (findAll && graph.addCertificate(attempt)) {
                        foundNew = true;
                    }
                }
            }
        }

        return foundNew;
    }

    /**
     * Builds a certification path for the given certificate, first from the
     * chain cache and the certificate graph, then by searching the attached
     * certificate stores and following the AIA and SIA extensions.
     **/
    private X509Certificate[] buildChain(X509Certificate wantedSubject, Map subjectCache) throws CertificationException {
        if (log.isBasicTraceEnabled()) {
            log.trace("Attempting to validate " + CertificateNode.describe(wantedSubject), TraceLevel.BASIC);
        }

        // If the certificate to be validated is already trusted,
        // return a certificate array with just that certificate.
        if (isTrustedCertificate(wantedSubject)) {
            return new X509Certificate[]{wantedSubject};
        }

        boolean subjectIsEndEntity = true;
        X509Certificate subjectCert = wantedSubject;
        if (X509Certificate.isCertIssuingCaCert(wantedSubject, validationInfo.getForceV1CertAsCA())) {
            subjectIsEndEntity = false;
            subjectCert = null;
        }

        List toCheck;
        CertificateNode finalNode = null;
        Set checked = new HashSet();

        // A CA subject becomes its own only candidate, and a chain found for its node is returned
        // as is. An end-entity subject starts from its issuer nodes in the graph and is appended
        // to their chain later.
        if (!subjectIsEndEntity) {
            graph.addNode(wantedSubject, true);
            toCheck = new ArrayList(1);
            toCheck.add(graph.getNode(wantedSubject));
        } else {
            toCheck = graph.getIssuerNodes(wantedSubject);
        }

        int formerSize = toCheck.size();

        CertificationException firstException = null;
        CertificateNode candidateNode = null;
        X509Certificate[] chain = null;
        Set checkedCerts = new HashSet();
        while (!toCheck.isEmpty()) {
            candidateNode = (CertificateNode) toCheck.remove(0);

            // subjectCert is null for a CA subject, so the cached chain is then tested on its own
            // rather than extended by the subject.
            chain = validateCachedChain(subjectCert, candidateNode.certificate);

            try {
                if (chain == null) {
                    chain = rootNode.findChain(candidateNode, null, validationInfo, wantedSubject, checkedCerts);
                    // Records candidates whose graph search has already run. The second phase
                    // skips them unless new certificates have since been added to the graph.
                    checked.add(candidateNode.certificate);
                    if (chain != null) {
                        requireCaCerts(chain);
                        chainCache.put(chain);
                    }
                }

                if (chain == null) {
                    continue;
                }

                requireCaCerts(chain);
                if (!subjectIsEndEntity) {
                    candidateNode.release();
                    return chain;
                }
                return appendValidatedCert(chain, wantedSubject);

            } catch (RevocationException revocEx) {
                // Only rethrow the revocation of the certificate being validated
                if (revocEx.getCertificate().equals(wantedSubject)) {
                    throw revocEx;
                }
            } catch (CertificationException e) {
                if (!subjectIsEndEntity) {
                    candidateNode.release();
                }
                // Directory time-outs and communication failures end the search at once instead of
                // trying further candidates.
                if (e.getCause() instanceof TimeLimitExceededException
                        || e.getCause() instanceof javax.naming.CommunicationException) {
                    throw e;
                }
                // The last failure is kept. It is rethrown at the end only if the final candidate
                // list held exactly one node.
                firstException = e;
            }
        }

        // Construct the collection of certificates to check

        Set checkedSubjectsAIA = new HashSet();
        Set checkedIssuersAIA = new HashSet();
        Set checkedSubjectsSIA = new HashSet();
        Set checkedIssuersSIA = new HashSet();
        Set checkedSubjects = new HashSet();
        // Breadth-first queue seeded with the subject and every root of trust. collectCandidates
        // appends newly found certificates, so their issuers are searched in later rounds.
        // checkedSubjects keeps any certificate from being queued twice.
        List toFind = new ArrayList();
        toFind.add(wantedSubject);

        rootNode.lockChildren();
        Enumeration rootEnum = rootNode.children.elements();
        while (rootEnum.hasMoreElements()) {
            CertificateNode node = (CertificateNode) rootEnum.nextElement();
            toFind.add(node.certificate);
            checkedSubjects.add(node.certificate);
        }
        rootNode.unlockChildren();
        checkedSubjects.add(wantedSubject);

        String extensionName;
        CertificateSet extensionCs = null;
        while (!toFind.isEmpty()) {
            subjectCert = (X509Certificate) toFind.remove(0);
            Principal subjectIssuer = subjectCert.getIssuerDN();
            Principal subjectSubject = subjectCert.getSubjectDN();

            // Query the graph for the issuer name, and for a CA subject also for the subject name.
            CertificateSet storeCs = graph.find(subjectIssuer);
            if (!subjectIsEndEntity) {
                CertificateSet sameSubjectCerts = graph.find(subjectSubject);
                if (sameSubjectCerts != null) {
                    if (storeCs != null) {
                        storeCs = storeCs.union(sameSubjectCerts);
                    } else {
                        storeCs = sameSubjectCerts;
                    }
                }
            }
            // findAll is false for graph results because those certificates are already in the
            // graph, so this can never signal new graph connections.
            collectCandidates(storeCs, toFind, checkedSubjects, false);

            // IF allowAIAFollowing ONLY THEN FOLLOW, check if subject has been checked if not
            // follow the AIA extension
            boolean foundExtensionAIACerts = false;
            boolean foundExtensionSIACerts = false;

            // AIA is followed at most once per queued certificate. SIA is followed only for a CA
            // subject.
            if (allowAIAFollowing && !checkedSubjectsAIA.contains(subjectCert)) {
                extensionName = "AIA";
                extensionCs = findExtensionCerts(subjectCert, ObjectID.caIssuers, AuthorityInfoAccess.oid);
                storeCs = CertificateSet.joinsets(storeCs, extensionCs);
                checkFollowLimit(extensionCs, checkedIssuersAIA, checkedSubjectsAIA, wantedSubject, extensionName);
                // True only if following the extension added a certificate the graph did not
                // already hold. This is what allows candidates that were already checked to be
                // searched again.
                foundExtensionAIACerts = collectCandidates(storeCs, toFind, checkedSubjects, true);
                checkedSubjectsAIA.add(subjectCert);
            }

            // IF allowSIAFollowing AND the subject is a CA certificate ONLY THEN FOLLOW,
            // check if subject has been checked if not follow the SIA extension
            if (allowSIAFollowing && !subjectIsEndEntity && !checkedSubjectsSIA.contains(subjectCert)) {
                extensionCs = findExtensionCerts(subjectCert, ObjectID.caRepository, SubjectInfoAccess.oid);
                storeCs = CertificateSet.joinsets(storeCs, extensionCs);
                extensionName = "SIA";
                checkFollowLimit(extensionCs, checkedIssuersSIA, checkedSubjectsSIA, wantedSubject, extensionName);
                foundExtensionSIACerts = collectCandidates(storeCs, toFind, checkedSubjects, true);
                checkedSubjectsSIA.add(subjectCert);

            }

            boolean foundDepth1Certs = false;
            // Search all stores for certificates
            Enumeration storeEnum = stores.elements();
            while (storeEnum.hasMoreElements()) {
                CertificateStore csTemp = (CertificateStore) storeEnum.nextElement();
                Set checkedCsSubjects = (Set) subjectCache.get(csTemp);
                storeCs = null;
                // Issuer names already asked of this store during this outermost validation are
                // skipped, and storeCs stays null for them.
                if (checkedCsSubjects == null || !checkedCsSubjects.contains(subjectIssuer)) {
                    storeCs = csTemp.findCerts(subjectIssuer);
                    if (checkedCsSubjects == null) {
                        checkedCsSubjects = new HashSet();
                        subjectCache.put(csTemp, checkedCsSubjects);
                    }
                    checkedCsSubjects.add(subjectIssuer);
                }
                if (!subjectIsEndEntity && !checkedCsSubjects.contains(subjectSubject)) {
                    CertificateSet sameSubjectCerts = csTemp.find(subjectSubject);
                    if (sameSubjectCerts != null) {
                        if (storeCs != null) {
                            storeCs = storeCs.union(sameSubjectCerts);
                        } else {
                            storeCs = sameSubjectCerts;
                        }
                    }
                    checkedCsSubjects.add(subjectSubject);
                }

                boolean newPoached = collectCandidates(storeCs, toFind, checkedSubjects, true);

                // An end-entity subject needs an issuer node in the graph. If none exists yet, the
                // next store is tried. After the last store of this round the search fails, even
                // if toFind still holds certificates.
                if (subjectIsEndEntity) {
                    if (toCheck.isEmpty()) {
                        toCheck = graph.getIssuerNodes(wantedSubject);
                    }
                    if (toCheck.isEmpty()) {
                        if (storeEnum.hasMoreElements()) {
                            continue;
                        }
                        throw new CertificationRootException("Could not find the CA " +
                                "certificate that " +
                                "issued this certificate");
                    }
                } else {
                    // For a CA subject the only candidate is always its own node, rebuilt for each
                    // store.
                    toCheck = new ArrayList(1);
                    toCheck.add(graph.getNode(wantedSubject));
                }

                formerSize = toCheck.size();

                while (!toCheck.isEmpty()) {
                    candidateNode = (CertificateNode) toCheck.remove(0);

                    try {
                        // As an optimization, only perform the expensive
                        // chain search if the graph connections
                        // have been modified in such a way that additional valid
                        // certificate chains might be found by attempting the validation
                        // process again.
                        if (checked.contains(candidateNode.certificate) &&
                                !(newPoached || foundExtensionSIACerts || foundExtensionAIACerts)) {

                            if (subjectIsEndEntity) {
                                continue;
                            }

                            candidateNode.release();
                            continue;
                        }

                        chain = rootNode.findChain(candidateNode, null, validationInfo, wantedSubject, checkedCerts);
                        checked.add(candidateNode.certificate);

                        if (chain == null) {
                            continue;
                        }

                        requireCaCerts(chain);

                        chainCache.put(chain);

                        if (!subjectIsEndEntity) {
                            candidateNode.release();
                            return chain;
                        }
                        return appendValidatedCert(chain, wantedSubject);
                    } catch (RevocationException revocEx) {
                        if (revocEx.getCertificate().equals(wantedSubject)) {
                            throw revocEx;
                        }
                    } catch (CertificationException e) {
                        if (!subjectIsEndEntity) {
                            candidateNode.release();
                        }
                        if (e.getCause() instanceof TimeLimitExceededException
                                || e.getCause() instanceof javax.naming.CommunicationException) {
                            throw e;
                        }
                        firstException = e;
                    }
                }
            }
        }
        // With exactly one candidate, its specific failure is more useful than the generic "no
        // chain found" message below.
        if (formerSize == 1 && firstException != null) {
            throw firstException;
        }

        if (!subjectIsEndEntity) {
            candidateNode.release();
        }
        String noNode = "no chain found for " + wantedSubject.getSubjectDN();

        throw new CertificationRootException(noNode);
    }

    /**
     * Every certificate in a chain returned by the graph or the cache must be a CA-issuing
     * certificate. A chain containing an end-entity certificate is rejected. The forceV1CertAsCA
     * setting decides how v1 certificates count.
     */
    private void requireCaCerts(X509Certificate[] chain) throws CertificationException {
        for (int i = 0; i < chain.length; i++) {
            if (!X509Certificate.isCertIssuingCaCert(chain[i], validationInfo.getForceV1CertAsCA())) {
                throw new CertificationException("The chain contains one or more end-entity certificates!");
            }
        }
    }

    /**
     * Counts distinct certificates found by following one extension type during a single
     * buildChain call. With the default limit of 100, the 101st distinct certificate removes all
     * of them from the graph, clears the issuer and chain caches and fails the validation.
     */
    private void checkFollowLimit(CertificateSet newCerts, Set allCerts, Set checkedSubjects, X509Certificate wantedSubject, String extensionName) throws CertificationRootException {
        if (newCerts != null && newCerts.size() > 0) {
            X509Certificate[] newCertsArray = newCerts.getCertificates();

            for (int i = 0; i < newCertsArray.length; i++) {
                if (!allCerts.contains(newCertsArray[i])) {
                    allCerts.add(newCertsArray[i]);
                }
            }
        }
        // Checked even when newCerts is empty, so a limit lowered through the system property can
        // fail on certificates gathered earlier in the same call.
        if (allCerts.size() > extensionSearchLimit) {
            log.trace("validateHelper():  Warning!  - More than " + extensionSearchLimit + " certificates were found when following"
                    + " the " + extensionName + " extension of certificate with subject name '" + wantedSubject.getSubjectDN());

            // if we find too many certificates then we need to remove all of them from the graph
            X509Certificate[] allCertsArray = (X509Certificate[]) allCerts.toArray(new X509Certificate[0]);

            for (int i = 0; i < allCertsArray.length; i++) {
                graph.removeCertificate(allCertsArray[i]);
            }
            checkedSubjects.clear();
            allCerts.clear();
            X509Certificate.clearIssuerCache();
            ChainCache.clearAll();
            throw new CertificationRootException("Warning!  - More than " + extensionSearchLimit + " certificates were found when following"
                    + " the " + extensionName + " extension of certificate with subject name '" + wantedSubject.getSubjectDN());
        }
    }

    /**
     * Configures the picker to the settings specified by
     * the ValidationConfig object. The certificate stores
     * specified in the ValidationConfig will act as the
     * picker's certificate stores (the poachers).
     * 
     * @param validationConfig A ValidationConfig object
     *            that represents the desired configuration
     *            for this picker.
     */
    public void setValidationConfig(ValidationConfig validationConfig) {
        // A null config leaves both the stores and the AIA/SIA settings unchanged.
        if (validationConfig == null) {
            return;
        }

        CertificateStore[] configStores = validationConfig.getCertificateStores();

        // The configured stores replace all attached stores, including the default ones.
        detachAllStores();
        for (CertificateStore store : configStores) {
            attach(store);
        }

        this.allowAIAFollowing = validationConfig.getAllowAIAExtensionFollowing();
        this.allowSIAFollowing = validationConfig.getAllowSIAExtensionFollowing();
    }

    /**
     * Gets the configuration of this picker.
     * A new ValidationConfig object is created each time
     * this method is invoked.
     * 
     * @return A ValidationConfig object that represents
     * the current configuration of this picker.
     */
    public ValidationConfig getValidationConfig() {
        // Retrieve current Certificate Stores
        List storeList = new LinkedList();
        for (Object o : stores) {
            CertificateStore store = (CertificateStore) o;
            storeList.add(store);
        }

        // Creates a new configuration from current client configuration
        return new ValidationConfig((CertificateStore[]) storeList.toArray(new CertificateStore[0]),
                allowAIAFollowing,
                allowSIAFollowing);
    }
}
