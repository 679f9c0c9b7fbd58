package iaik.asn1.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.Test;

public class AlgorithmIDTest {

    private static final byte[] DATA = "algorithm identifier test data".getBytes();

    @Test
    public void findsAlgorithmsByOidAndNameAndMakesTheirJcaObjects() throws Exception {
        AlgorithmID byOid = new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.2.1"));
        assertEquals(AlgorithmID.sha256, byOid);
        assertEquals("SHA256", byOid.getImplementationName());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), byOid.getMessageDigestInstance().digest(DATA));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), AlgorithmID.sha1.getMessageDigestInstance().digest(DATA));

        AlgorithmID[] byName = iaik.cms.SecurityProvider.getSecurityProvider().getMicAlgs("sha256, SHA1, none");
        assertEquals(2, byName.length);
        assertEquals(AlgorithmID.sha256, byName[0]);
        assertEquals(AlgorithmID.sha1, byName[1]);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        Signature signer = AlgorithmID.sha256WithRSAEncryption.getSignatureInstance();
        signer.initSign(kp.getPrivate());
        signer.update(DATA);
        byte[] sig = signer.sign();
        Signature verifier = new AlgorithmID(new ObjectID("1.2.840.113549.1.1.11")).getSignatureInstance();
        verifier.initVerify(kp.getPublic());
        verifier.update(DATA);
        assertTrue(verifier.verify(sig));

        SecretKey key = AlgorithmID.aes_128_CBC.getKeyGeneratorInstance().generateKey();
        Cipher enc = AlgorithmID.aes_128_CBC.getCipherInstance();
        enc.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = enc.doFinal(DATA);
        Cipher dec = AlgorithmID.aes_128_CBC.getCipherInstance();
        dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
        assertArrayEquals(DATA, dec.doFinal(encrypted));
    }

    @Test
    public void encodesAndDecodes() throws Exception {
        AlgorithmID cbc = (AlgorithmID) AlgorithmID.des_EDE3_CBC.clone();
        cbc.setParameter(new iaik.asn1.OCTET_STRING(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        byte[] der = DerCoder.encode(cbc.toASN1Object());
        AlgorithmID decoded = new AlgorithmID(DerCoder.decode(der));
        assertEquals(AlgorithmID.des_EDE3_CBC, decoded);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, (byte[]) decoded.getParameter().getValue());
        assertArrayEquals(der, DerCoder.encode(decoded.toASN1Object()));

        // An absent parameter is written as NULL by default, and left out on request.
        AlgorithmID sha = new AlgorithmID(ObjectID.Algorithms.id_sha256);
        ASN1Object withNull = sha.toASN1Object();
        assertEquals(2, withNull.countComponents());
        assertTrue(withNull.getComponentAt(1).isA(ASN.NULL));
        assertEquals(1, new AlgorithmID(ObjectID.Algorithms.id_sha384).toASN1Object(false).countComponents());
        // Encoding with NULL first leaves the parameter absent; equal IDs hash alike.
        assertEquals(1, sha.toASN1Object(false).countComponents());
        assertTrue(new java.util.HashSet<>(java.util.Arrays.asList(decoded)).contains(new AlgorithmID(DerCoder.decode(der))));
    }

    @Test
    public void unknownOidHasNoImplementation() throws Exception {
        AlgorithmID unknown = new AlgorithmID(new ObjectID("1.3.6.1.4.1.99999.1"));
        try {
            unknown.getImplementationName();
            fail();
        } catch (NoSuchAlgorithmException expected) {
        }
        try {
            unknown.getMessageDigestInstance();
            fail();
        } catch (NoSuchAlgorithmException expected) {
        }
        try {
            unknown.getInstance();
            fail();
        } catch (NoSuchAlgorithmException expected) {
        }
    }

    @Test
    public void pssParametersComeFromSigningInit() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        AlgorithmID pss = (AlgorithmID) AlgorithmID.id_RSASAA_PSS.clone();
        Signature signer = pss.getSignatureInstance();
        pss.initSignatureSign(signer, kp.getPrivate());
        assertNotNull(pss.getParameter());
        signer.update(DATA);
        byte[] sig = signer.sign();

        AlgorithmID received = new AlgorithmID(DerCoder.decode(DerCoder.encode(pss.toASN1Object())));
        Signature verifier = received.getSignatureInstance();
        received.initSignatureVerify(verifier, kp.getPublic());
        verifier.update(DATA);
        assertTrue(verifier.verify(sig));
    }
}
