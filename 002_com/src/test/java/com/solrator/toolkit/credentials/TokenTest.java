package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserException;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Token jobs: initialize a token with an identity, log in from it; a wrong PIN is refused. */
public class TokenTest {

    private static final String PASSWORD = "Start-Pass1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static java.security.cert.X509Certificate cert(String issuer, PrivateKey issuerKey, String subject,
            PublicKey key, boolean ca, int usage, long serial) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
                new Date(now - 3600000L), new Date(now + 365L * 86400000L), new X500Name(subject), key);
        if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        else b.addExtension(new ASN1ObjectIdentifier("2.16.840.1.114027.32.1"), false, DERNull.INSTANCE);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    @Test
    public void initializedTokenLogsInAndRefusesWrongPin() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair rootKeys = kpg.generateKeyPair(), signKeys = kpg.generateKeyPair(), encKeys = kpg.generateKeyPair();
        java.security.cert.X509Certificate root = cert("CN=Root,O=Test", rootKeys.getPrivate(), "CN=Root,O=Test", rootKeys.getPublic(), true, KeyUsage.keyCertSign, 1);
        java.security.cert.X509Certificate signCert = cert("CN=Root,O=Test", rootKeys.getPrivate(), "CN=Bob,O=Test", signKeys.getPublic(), false, KeyUsage.digitalSignature, 2);
        java.security.cert.X509Certificate encCert = cert("CN=Root,O=Test", rootKeys.getPrivate(), "CN=Bob,O=Test", encKeys.getPublic(), false, KeyUsage.keyEncipherment, 3);
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(null, null);
        ks.setKeyEntry("sign", signKeys.getPrivate(), null, new java.security.cert.Certificate[] { signCert, root });
        ks.setKeyEntry("enc", encKeys.getPrivate(), null, new java.security.cert.Certificate[] { encCert, root });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD.toCharArray());

        PKCS11LibraryConnection token = new PKCS11LibraryConnection("softtoken-test.so");
        long slot = new PKCS11Information(token).getSlotList(true).getSlotIDs()[0];
        User user = new User();
        user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer(PASSWORD.toCharArray()));
        user.setCredentialWriter(new TokenInitializer(slot, token, new SecureStringBuffer("so-pin".toCharArray()), "Bob's token", tmp.getRoot().getPath(), "bob"));
        user.write();
        user.logout();

        User fromToken = new User();
        fromToken.login(new TokenReader(token, slot), new SecureStringBuffer(PASSWORD.toCharArray()));
        assertArrayEquals(signCert.getEncoded(), fromToken.getVerificationCertificate().getEncoded());
        assertEquals("RSA", fromToken.getSigningKey().getAlgorithm());
        fromToken.logout();

        try {
            new User().login(new TokenReader(token, slot), new SecureStringBuffer("Wrong-Pass1".toCharArray()));
            fail();
        } catch (UserException expected) {
        }
    }
}
