package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserException;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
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

/** Single login: the token identity of the desktop's login is read through ELI; its writer refuses to write. */
public class SingleLoginTest {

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

    private static void write(File file, String text) throws Exception {
        Writer w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void desktopLoginGivesTheTokenIdentityWhichCannotBeWritten() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair rootKeys = kpg.generateKeyPair(), signKeys = kpg.generateKeyPair(), encKeys = kpg.generateKeyPair();
        java.security.cert.X509Certificate root = cert("CN=Root,O=Test", rootKeys.getPrivate(), "CN=Root,O=Test", rootKeys.getPublic(), true, KeyUsage.keyCertSign, 1);
        java.security.cert.X509Certificate signCert = cert("CN=Root,O=Test", rootKeys.getPrivate(), "CN=Dave,O=Test", signKeys.getPublic(), false, KeyUsage.digitalSignature, 2);
        java.security.cert.X509Certificate encCert = cert("CN=Root,O=Test", rootKeys.getPrivate(), "CN=Dave,O=Test", encKeys.getPublic(), false, KeyUsage.keyEncipherment, 3);
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(null, null);
        ks.setKeyEntry("sign", signKeys.getPrivate(), null, new java.security.cert.Certificate[] { signCert, root });
        ks.setKeyEntry("enc", encKeys.getPrivate(), null, new java.security.cert.Certificate[] { encCert, root });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD.toCharArray());

        String library = "softtoken-eli.so";
        User user = new User();
        user.login(new PKCS12Reader(new ByteArrayInputStream(out.toByteArray())), new SecureStringBuffer(PASSWORD.toCharArray()));
        PKCS11LibraryConnection token = new PKCS11LibraryConnection(library);
        user.setCredentialWriter(new TokenInitializer(new PKCS11Information(token).getSlotList(true).getSlotIDs()[0], token,
                new SecureStringBuffer("so-pin".toCharArray()), "Dave's token", tmp.getRoot().getPath(), "dave"));
        user.write();
        user.logout();

        File ini = new File(tmp.getRoot(), "entrust.ini");
        write(ini, "[Entrust Settings]\nCryptokiV2LibraryNT=" + library + "\n");
        write(new File(tmp.getRoot(), "eli.session"), "profile=" + new File(tmp.getRoot(), "dave.tkn").getAbsolutePath()
                + "\npassword=" + PASSWORD + "\nonline=0\n");

        User fromEli = new User();
        fromEli.login(new SingleLoginReader(ini.getPath(), ini.getPath(), null), null);
        assertArrayEquals(signCert.getEncoded(), fromEli.getVerificationCertificate().getEncoded());
        try {
            fromEli.write();
            fail();
        } catch (UserException expected) {
        }
        fromEli.logout();
    }
}
