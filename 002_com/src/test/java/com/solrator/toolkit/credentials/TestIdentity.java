/*
 * Generates an RSA identity for tests: a self-signed root, plus a signing certificate and an
 * encryption certificate that the root issues, all stored as PKCS#12 bytes protected by PASSWORD.
 * Other tests compare against signCert, write pkcs12 to disk, or log in through login(), which
 * reads those bytes with PKCS12Reader and the same password. Each construction makes three fresh
 * 2048-bit key pairs, so two identities never share keys.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A user's identity made for a test, as a PKCS#12 file: a signing and an encryption key certified by a root. */
final class TestIdentity {

    /**
     * The password of the PKCS#12 bytes; tests reuse it for logins from tokens and profiles made
     * from this identity.
     */
    static final String PASSWORD = "Start-Pass1";

    /**
     * All of these are set once, in the constructor.
     */
    final X509Certificate root, signCert, encCert;
    final byte[] pkcs12;

    TestIdentity(String subject) throws Exception {
        // Needed for the "BC" PKCS12 key store below; addProvider returns -1 and changes nothing
        // when the provider is already installed, so building several identities is harmless.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair rootKeys = kpg.generateKeyPair(), signKeys = kpg.generateKeyPair(), encKeys = kpg.generateKeyPair();
        String ca = "CN=Root of " + subject;
        // The root is self-signed: issuer and subject are both ca and its own private key signs
        // it. Serials 1, 2 and 3 keep the three certificates from the same issuer distinct.
        root = cert(ca, rootKeys.getPrivate(), ca, rootKeys.getPublic(), true, KeyUsage.keyCertSign, 1);
        signCert = cert(ca, rootKeys.getPrivate(), subject, signKeys.getPublic(), false, KeyUsage.digitalSignature, 2);
        encCert = cert(ca, rootKeys.getPrivate(), subject, encKeys.getPublic(), false, KeyUsage.keyEncipherment, 3);
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(null, null);
        // Each chain lists the end certificate first and the root after it; the aliases sign and
        // enc tell the two keys apart.
        ks.setKeyEntry("sign", signKeys.getPrivate(), null, new Certificate[] { signCert, root });
        ks.setKeyEntry("enc", encKeys.getPrivate(), null, new Certificate[] { encCert, root });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD.toCharArray());
        pkcs12 = out.toByteArray();
    }

    private static X509Certificate cert(String issuer, PrivateKey issuerKey, String subject, PublicKey key, boolean ca,
            int usage, long serial) throws Exception {
        // Validity runs from one hour back (3600000 ms) to 365 days ahead (365 × 86400000 ms), so
        // a small clock difference does not make a new certificate not yet valid.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(now - 3600000L), new Date(now + 365L * 86400000L), new X500Name(subject), key);
        // Only the root gets a critical basicConstraints marking it as a CA. End certificates
        // instead carry the non-critical extension with a DER NULL value.
        if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        else b.addExtension(new ASN1ObjectIdentifier("2.16.840.1.114027.32.1"), false, DERNull.INSTANCE); // PKCS12ExportPermission
        // Key usage is critical and holds the single usage bit passed in, so each certificate is
        // limited to its one role.
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    static SecureStringBuffer pw(String s) {
        return new SecureStringBuffer(s.toCharArray());
    }

    /** A User logged in from the PKCS#12 file. */
    User login() throws Exception {
        User user = new User();
        user.login(new PKCS12Reader(new ByteArrayInputStream(pkcs12)), pw(PASSWORD));
        return user;
    }
}
