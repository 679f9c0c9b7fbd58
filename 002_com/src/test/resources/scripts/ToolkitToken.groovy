// The toolkit's token job as a onehub-test script (-s): a User logs in from a PKCS#12 file made here,
// writes its digital identity to a PKCS#11 token it initializes (the software token stand-in), and
// logs in again from the token; a wrong PIN is refused.
import com.solrator.toolkit.User
import com.solrator.toolkit.credentials.PKCS12Reader
import com.solrator.toolkit.credentials.TokenInitializer
import com.solrator.toolkit.credentials.TokenReader
import com.solrator.toolkit.exceptions.UserException
import com.solrator.toolkit.pkcs11.PKCS11Information
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection
import com.solrator.toolkit.util.SecureStringBuffer
import java.security.KeyPairGenerator
import java.security.KeyStore
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class ToolkitToken {

    static cert(caKey, String subject, publicKey, int usage, long serial) {
        def now = System.currentTimeMillis()
        def b = new JcaX509v3CertificateBuilder(new X500Name("CN=Script Root"), BigInteger.valueOf(serial),
            new Date(now - 3600000L), new Date(now + 86400000L), new X500Name(subject), publicKey)
        if (serial == 1) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
        else b.addExtension(new ASN1ObjectIdentifier("2.16.840.1.114027.32.1"), false, DERNull.INSTANCE)
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage))
        new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)))
    }

    static SecureStringBuffer pw(String s) { new SecureStringBuffer(s.toCharArray()) }

    @Test
    void pkcs12IdentityGoesToATokenAndBack() {
        def kpg = KeyPairGenerator.getInstance("RSA"); kpg.initialize(2048)
        def ca = kpg.generateKeyPair(), sign = kpg.generateKeyPair(), enc = kpg.generateKeyPair()
        def root = cert(ca.private, "CN=Script Root", ca.public, KeyUsage.keyCertSign, 1)
        def signCert = cert(ca.private, "CN=Scripted User", sign.public, KeyUsage.digitalSignature, 2)
        def encCert = cert(ca.private, "CN=Scripted User", enc.public, KeyUsage.keyEncipherment, 3)
        def ks = KeyStore.getInstance("PKCS12"); ks.load(null, null)
        ks.setKeyEntry("sign", sign.private, "Script-Pass1".toCharArray(), [signCert, root] as java.security.cert.Certificate[])
        ks.setKeyEntry("enc", enc.private, "Script-Pass1".toCharArray(), [encCert, root] as java.security.cert.Certificate[])
        def p12 = new ByteArrayOutputStream(); ks.store(p12, "Script-Pass1".toCharArray())

        def user = new User()
        user.login(new PKCS12Reader(new ByteArrayInputStream(p12.toByteArray())), pw("Script-Pass1"))
        def token = new PKCS11LibraryConnection("softtoken-script.so")
        long slot = new PKCS11Information(token).getSlotList(true).slotIDs[0]
        def dir = File.createTempDir()
        user.setCredentialWriter(new TokenInitializer(slot, token, pw("so-pin"), "Script token", dir.path, "scripted"))
        user.write()
        user.logout()

        def again = new User()
        again.login(new TokenReader(token, slot), pw("Script-Pass1"))
        assertArrayEquals(signCert.encoded, again.verificationCertificate.encoded)
        assertArrayEquals(encCert.encoded, again.encryptionCertificate.encoded)
        again.logout()
        try {
            new User().login(new TokenReader(token, slot), pw("Wrong-Pass1"))
            fail()
        } catch (UserException expected) {
        }
        dir.deleteDir()
    }
}
