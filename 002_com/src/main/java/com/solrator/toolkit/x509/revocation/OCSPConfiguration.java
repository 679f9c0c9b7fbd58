package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * How an {@link OCSPRevocationChecker} asks an OCSP responder: where (a local responder URL
 * and/or the certificate's AuthorityInfoAccess), which CAs it answers for, the responder
 * certificates it trusts, how requests are built and signed, and the connection timeouts and
 * retries.
 */
public class OCSPConfiguration {

    /** Include the signer's verification chain in a signed request. */
    public static final int INCLUDE_VERIFICATION_CHAIN = 0;

    /** Include all certificates in a signed request. */
    public static final int INCLUDE_ALL_CERTS = 1;

    /** Include no certificates in a signed request. */
    public static final int INCLUDE_NO_CERTS = 2;

    private URL urlLocation;

    private boolean aiaChecking = true;

    private AlgorithmID certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha1;

    private boolean includeRequestorName;

    private boolean includeAcceptableResponses;

    private boolean useNonce = true;

    private int connectTimeout = 10000;

    private int readTimeout = 10000;

    private int retries = 1;

    private boolean signRequest;

    private int includeVerificationChain = INCLUDE_VERIFICATION_CHAIN;

    private AlgorithmID signingAlgorithm = AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;

    private final ArrayList responderCertificates = new ArrayList();

    private final ArrayList caDNs = new ArrayList();

    /**
     * The URL of an access location if it is a URI of a protocol OCSP requests can be sent over
     * (http or https), else null.
     */
    public static URL convertAccessLocation(GeneralName location) {
        if (location == null || location.getType() != GeneralName.uniformResourceIdentifier) {
            return null;
        }
        try {
            URL url = new URL(String.valueOf(location.getName()));
            String p = url.getProtocol();
            return "http".equalsIgnoreCase(p) || "https".equalsIgnoreCase(p) ? url : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL getURLLocation() {
        return urlLocation;
    }

    public void setURLLocation(URL url) {
        this.urlLocation = url;
    }

    /** The local responder URL as a general name, or null. */
    public GeneralName getAccessLocation() {
        return urlLocation == null ? null : new GeneralName(GeneralName.uniformResourceIdentifier, urlLocation.toString());
    }

    /** Whether the responder named in a certificate's AuthorityInfoAccess extension is asked. */
    public boolean getAIAChecking() {
        return aiaChecking;
    }

    public void setAIAChecking(boolean aiaChecking) {
        this.aiaChecking = aiaChecking;
    }

    public AlgorithmID getCertIDHashAlgorithm() {
        return certIDHashAlgorithm;
    }

    /**
     * Sets the digest of the certificate IDs by name: sha1, sha256, sha384 or sha512 (with or
     * without a dash). Null or another name keeps the current one.
     */
    public void setCertIDHashAlgorithm(String name) {
        if (name == null) {
            return;
        }
        String n = name.replace("-", "").toLowerCase();
        if (n.equals("sha1") || n.equals("sha")) {
            certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha1;
        } else if (n.equals("sha256")) {
            certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha256;
        } else if (n.equals("sha384")) {
            certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha384;
        } else if (n.equals("sha512")) {
            certIDHashAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha512;
        }
    }

    public boolean getIncludeRequestorName() {
        return includeRequestorName;
    }

    public void setIncludeRequestorName(boolean include) {
        this.includeRequestorName = include;
    }

    public boolean getIncludeAcceptableResponses() {
        return includeAcceptableResponses;
    }

    public void setIncludeAcceptableResponses(boolean include) {
        this.includeAcceptableResponses = include;
    }

    public boolean getUseNonce() {
        return useNonce;
    }

    public void setUseNonce(boolean useNonce) {
        this.useNonce = useNonce;
    }

    /** Connect timeout in milliseconds. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int millis) {
        this.connectTimeout = millis;
    }

    /** Read timeout in milliseconds. */
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int millis) {
        this.readTimeout = millis;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public boolean getSignRequest() {
        return signRequest;
    }

    /**
     * Sets request signing.
     *
     * @param includeCerts {@link #INCLUDE_VERIFICATION_CHAIN}, {@link #INCLUDE_ALL_CERTS} or
     *        {@link #INCLUDE_NO_CERTS}.
     * @param algorithm the signature algorithm name (e.g. sha256WithRSAEncryption); null or an
     *        unknown name keeps the current one.
     */
    public void setSignRequest(boolean sign, int includeCerts, String algorithm) {
        this.signRequest = sign;
        this.includeVerificationChain = includeCerts;
        AlgorithmID alg = signatureAlgorithm(algorithm);
        if (alg != null) {
            this.signingAlgorithm = alg;
        }
    }

    private static AlgorithmID signatureAlgorithm(String name) {
        AlgorithmID[] algs = {AlgorithmID.SignatureAlgs.sha1WithRSAEncryption, AlgorithmID.SignatureAlgs.sha256WithRSAEncryption,
            AlgorithmID.SignatureAlgs.sha384WithRSAEncryption, AlgorithmID.SignatureAlgs.sha512WithRSAEncryption,
            AlgorithmID.SignatureAlgs.dsaWithSHA1, AlgorithmID.SignatureAlgs.ecdsaWithSHA1};
        String[] names = {"sha1WithRSAEncryption", "sha256WithRSAEncryption", "sha384WithRSAEncryption",
            "sha512WithRSAEncryption", "dsaWithSHA1", "ecdsaWithSHA1"};
        for (int i = 0; name != null && i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return algs[i];
            }
        }
        return null;
    }

    public int getIncludeVerificationChain() {
        return includeVerificationChain;
    }

    public AlgorithmID getSigningAlgorithm() {
        return signingAlgorithm;
    }

    /** Adds certificates the responder may sign responses with; null adds none. */
    public void addResponderCertificates(X509Certificate[] certs) {
        if (certs == null) {
            return;
        }
        for (int i = 0; i < certs.length; i++) {
            if (certs[i] != null && !responderCertificates.contains(certs[i])) {
                responderCertificates.add(certs[i]);
            }
        }
    }

    public X509Certificate[] getResponderCertificates() {
        return (X509Certificate[]) responderCertificates.toArray(new X509Certificate[0]);
    }

    public ArrayList getResponderCertificateList() {
        return responderCertificates;
    }

    /** Adds names (iaik Name) of the CAs whose certificates the local responder answers for. */
    public void addCADNList(ArrayList names) {
        if (names != null) {
            caDNs.addAll(names);
        }
    }

    public ArrayList getCADNList() {
        return caDNs;
    }

    public Name[] getCADNs() {
        return (Name[]) caDNs.toArray(new Name[0]);
    }

    public boolean equals(Object o) {
        if (!(o instanceof OCSPConfiguration)) {
            return false;
        }
        OCSPConfiguration c = (OCSPConfiguration) o;
        return String.valueOf(urlLocation).equals(String.valueOf(c.urlLocation)) && aiaChecking == c.aiaChecking
                && certIDHashAlgorithm.equals(c.certIDHashAlgorithm) && includeRequestorName == c.includeRequestorName
                && includeAcceptableResponses == c.includeAcceptableResponses && useNonce == c.useNonce
                && connectTimeout == c.connectTimeout && readTimeout == c.readTimeout && retries == c.retries
                && signRequest == c.signRequest && includeVerificationChain == c.includeVerificationChain
                && signingAlgorithm.equals(c.signingAlgorithm) && responderCertificates.equals(c.responderCertificates)
                && caDNs.equals(c.caDNs);
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[]{String.valueOf(urlLocation), Boolean.valueOf(aiaChecking), Integer.valueOf(retries)});
    }
}
