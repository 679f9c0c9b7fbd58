package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.x509.certstore.CapiCS;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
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
import org.junit.Test;

/** CAPI jobs: write an identity into the CAPI stores, find it, log in from it, the CAPI certificate store, key generation. */
public class CapiTest {

    private static final String PASSWORD = "Start-Pass1";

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
    public void identityWrittenToCapiIsFoundAndLogsIn() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair rootKeys = kpg.generateKeyPair(), signKeys = kpg.generateKeyPair(), encKeys = kpg.generateKeyPair();
        java.security.cert.X509Certificate root = cert("CN=Capi Root,O=Test", rootKeys.getPrivate(), "CN=Capi Root,O=Test", rootKeys.getPublic(), true, KeyUsage.keyCertSign, 1);
        java.security.cert.X509Certificate signCert = cert("CN=Capi Root,O=Test", rootKeys.getPrivate(), "CN=Carol,O=Test", signKeys.getPublic(), false, KeyUsage.digitalSignature, 2);
        java.security.cert.X509Certificate encCert = cert("CN=Capi Root,O=Test", rootKeys.getPrivate(), "CN=Carol,O=Test", encKeys.getPublic(), false, KeyUsage.keyEncipherment, 3);
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(null, null);
        ks.setKeyEntry("sign", signKeys.getPrivate(), null, new java.security.cert.Certificate[] { signCert, root });
        ks.setKeyEntry("enc", encKeys.getPrivate(), null, new java.security.cert.Certificate[] { encCert, root });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD.toCharArray());

        JniInitializer.initializeCapi();
        User user = new User();
        user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer(PASSWORD.toCharArray()));
        user.setCredentialWriter(new CapiCredentialWriter());
        user.write();
        user.logout();

        CapiIdentities found = CapiIdentities.findIdentities();
        assertEquals(1, found.size());
        CapiIdentity identity = (CapiIdentity) found.iterator().next();
        assertEquals(2, identity.getCertificateAndKeyInfo().size());

        User fromCapi = new User();
        fromCapi.login(new CapiCredentialReader(identity), new SecureStringBuffer(PASSWORD.toCharArray()));
        assertArrayEquals(signCert.getEncoded(), fromCapi.getVerificationCertificate().getEncoded());
        assertTrue(fromCapi.getSigningKey() instanceof CapiPrivateKey);
        fromCapi.logout();
        // the CA certificates went to the CAPI stores that DigitalIdentity's CapiCS searches
        iaik.x509.X509Certificate rootCert = new iaik.x509.X509Certificate(root.getEncoded());
        assertArrayEquals(root.getEncoded(), new CapiCS().findCerts(rootCert.getSubjectDN()).getCertificates()[0].getEncoded());

        KeyPair generated = new CapiKeyGenerator("carol", null, null, null, null).generateKeyPair(
                new KeyGenerationParams(EntrustAsymKeyType.getInstance("RSA-2048"), "verification", null, null, null, 0, false));
        CryptProvider container = ((CapiPrivateKey) generated.getPrivate()).getCryptProvider();
        CryptProvider reopened = CryptProvider.getInstance(container.getContainerName(),
                container.getProviderInfo().getProviderName(), container.getProviderInfo().getProviderType(), 0);
        assertEquals(generated.getPublic(), CryptKey.getInstance(reopened, KeySpec.AT_SIGNATURE).getPublicKey());
    }
}
