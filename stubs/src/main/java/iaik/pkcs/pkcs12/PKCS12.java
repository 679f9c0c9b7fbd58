// Stand-in for the outside iaik library's iaik.pkcs.pkcs12.PKCS12 (PFX); reading, encryption and the MAC hand on to
// BouncyCastle's PKCS#12 classes.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * A PKCS#12 file. Read: parse, verify the MAC, decrypt, then read the safes. Write: build from bags, encrypt (keys
 * shrouded and certificates encrypted with PBE SHA-1/3-key triple DES, SHA-1 HMAC), then write.
 */
public class PKCS12 {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private PKCS12PfxPdu pfx;
    private AuthenticatedSafe[] safes;
    private KeyBag[] keyBags;
    private CertificateBag[] certBags;
    private int iterationCount = 2048;

    public PKCS12(InputStream in) throws PKCSParsingException, IOException {
        byte[] encoding = in.readAllBytes();
        try {
            pfx = new PKCS12PfxPdu(encoding);
        } catch (RuntimeException | IOException e) {
            throw new PKCSParsingException("Not a PKCS#12 file: " + e.getMessage(), e);
        }
    }

    /** A PKCS#12 file to be written, with the given PBE and MAC iteration count. */
    public PKCS12(KeyBag[] keyBags, CertificateBag[] certBags, int iterationCount) {
        this.keyBags = keyBags;
        this.certBags = certBags;
        if (iterationCount > 0) this.iterationCount = iterationCount;
    }

    /** Whether the MAC verifies with the password (true when the file has no MAC). */
    public boolean verify(char[] password) throws PKCSException {
        if (!pfx.hasMac()) return true;
        try {
            return pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password);
        } catch (org.bouncycastle.pkcs.PKCSException e) {
            throw new PKCSException("Cannot check the MAC: " + e.getMessage(), e);
        }
    }

    /** Decrypts the safes and their shrouded keys with the password. */
    public void decrypt(char[] password) throws PKCSException {
        List<AuthenticatedSafe> list = new ArrayList<>();
        try {
            for (ContentInfo ci : pfx.getContentInfos()) {
                PKCS12SafeBagFactory factory = ci.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                    ? new PKCS12SafeBagFactory(ci, new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC)
                        .build(password))
                    : new PKCS12SafeBagFactory(ci);
                List<SafeBag> bags = new ArrayList<>();
                for (PKCS12SafeBag bag : factory.getSafeBags()) {
                    SafeBag b = bag(bag, password);
                    if (b != null) bags.add(b);
                }
                list.add(new AuthenticatedSafe(bags.toArray(new SafeBag[0])));
            }
        } catch (Exception e) {
            throw new PKCSException("Cannot decrypt the PKCS#12 file: " + e.getMessage(), e);
        }
        safes = list.toArray(new AuthenticatedSafe[0]);
    }

    private static SafeBag bag(PKCS12SafeBag bag, char[] password) throws Exception {
        String name = null;
        byte[] keyId = null;
        for (Attribute a : bag.getAttributes() == null ? new Attribute[0] : bag.getAttributes()) {
            ASN1Encodable v = a.getAttrValues().getObjectAt(0);
            if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName)) {
                name = ((DERBMPString) v).getString();
            } else if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
                keyId = ASN1OctetString.getInstance(v).getOctets();
            }
        }
        Object value = bag.getBagValue();
        if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
            PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) value)
                .decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password));
            return new KeyBag(ObjectID.pkcs12_pkcs8ShroudedKeyBag, key(info), name, keyId);
        }
        if (value instanceof PrivateKeyInfo) {
            return new KeyBag(ObjectID.pkcs12_keyBag, key((PrivateKeyInfo) value), name, keyId);
        }
        if (value instanceof X509CertificateHolder) {
            return new CertificateBag(new X509Certificate(((X509CertificateHolder) value).getEncoded()), name, keyId);
        }
        return null;
    }

    private static PrivateKey key(PrivateKeyInfo info) throws IOException {
        return new JcaPEMKeyConverter().getPrivateKey(info);
    }

    /** The decrypted safes, or null before decrypt. */
    public AuthenticatedSafe[] getAuthenticatedSafes() {
        return safes;
    }

    /** Builds the file from the bags, protected by the password. */
    public void encrypt(char[] password) throws PKCSException {
        try {
            OutputEncryptor enc = new JcePKCSPBEOutputEncryptorBuilder(
                PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC).setProvider(BC)
                .setIterationCount(iterationCount).build(password);
            PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
            List<PKCS12SafeBag> certs = new ArrayList<>();
            for (CertificateBag c : certBags) {
                PKCS12SafeBagBuilder b = new PKCS12SafeBagBuilder(new X509CertificateHolder(c.getCertificate().getEncoded()));
                attributes(b, c);
                certs.add(b.build());
            }
            builder.addEncryptedData(enc, certs.toArray(new PKCS12SafeBag[0]));
            for (KeyBag k : keyBags) {
                PKCS12SafeBagBuilder b = new PKCS12SafeBagBuilder(
                    PrivateKeyInfo.getInstance(k.getPrivateKey().getEncoded()), enc);
                attributes(b, k);
                builder.addData(b.build());
            }
            pfx = builder.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC).setIterationCount(iterationCount), password);
        } catch (Exception e) {
            throw new PKCSException("Cannot encrypt the PKCS#12 file: " + e.getMessage(), e);
        }
    }

    private static void attributes(PKCS12SafeBagBuilder b, SafeBag bag) {
        if (bag.getFriendlyName() != null) {
            b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(bag.getFriendlyName()));
        }
        if (bag.getLocalKeyID() != null) {
            b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(bag.getLocalKeyID()));
        }
    }

    /** Writes the DER encoding. */
    public void writeTo(OutputStream out) throws IOException {
        if (pfx == null) throw new IOException("PKCS#12 file not encrypted yet.");
        out.write(pfx.toASN1Structure().getEncoded(ASN1Encoding.DER));
        out.flush();
    }
}
