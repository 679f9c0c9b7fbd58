package stubs.directory;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in part: the revocation list of a certification authority, which the CA stand-in keeps
 * (it revokes certificates here) and the directory, the HTTP CRL distribution point and the OCSP
 * responder stand-ins answer from. It holds the CA's certificate and signing key, and builds a new
 * CRL (BouncyCastle's CRL builder) each time one is asked for.
 */
public class RevocationList {

    /** How long a CRL or an OCSP answer is good for. */
    static final long VALIDITY_MILLIS = 24L * 60 * 60 * 1000;

    private final X509Certificate issuer;

    private final PrivateKey issuerKey;

    private final Map revoked = new LinkedHashMap();

    private long crlNumber;

    public RevocationList(X509Certificate issuer, PrivateKey issuerKey) {
        this.issuer = issuer;
        this.issuerKey = issuerKey;
    }

    public X509Certificate getIssuer() {
        return issuer;
    }

    /** Revokes a certificate of this CA now, for a CRLReason code (0 unspecified, 1 key compromise, ...). */
    public void revoke(BigInteger serialNumber, int reason) {
        synchronized (revoked) {
            revoked.put(serialNumber, new Revocation(new Date(), reason));
        }
    }

    /** The revocation of a certificate of this CA, or null when it is not revoked. */
    public Revocation getRevocation(BigInteger serialNumber) {
        synchronized (revoked) {
            return (Revocation) revoked.get(serialNumber);
        }
    }

    /** A CRL of this CA listing every certificate revoked so far, signed by the CA (DER). */
    public byte[] toCRL() throws Exception {
        Date now = new Date();
        X509v2CRLBuilder b = new JcaX509v2CRLBuilder(issuer, now);
        b.setNextUpdate(new Date(now.getTime() + VALIDITY_MILLIS));
        synchronized (revoked) {
            for (Object e : revoked.entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                Revocation r = (Revocation) entry.getValue();
                b.addCRLEntry((BigInteger) entry.getKey(), r.date, r.reason);
            }
            b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(++crlNumber)));
        }
        b.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer));
        return b.build(signer()).getEncoded();
    }

    /** A signer with the CA key: SHA-256 with the key's algorithm. */
    ContentSigner signer() throws Exception {
        String alg = issuerKey.getAlgorithm();
        return new JcaContentSignerBuilder("EC".equals(alg) ? "SHA256withECDSA" : "SHA256with" + alg).build(issuerKey);
    }

    /** When and why a certificate was revoked. */
    public static class Revocation {

        final Date date;

        final int reason;

        Revocation(Date date, int reason) {
            this.date = date;
            this.reason = reason;
        }
    }
}
