/*
 * Exercises the CMS SecurityProvider against the platform's JCA: digests, content encryption, RSA
 * key transport and key wrapping in the first test, signatures over a precomputed hash or over raw
 * bytes in the second, and ECDH key agreement with domain-parameter checks in the third. Each test
 * fetches the provider itself and makes its own fresh key pairs.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.security.provider.Initializer;

import iaik.asn1.structures.AlgorithmID;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SecurityProviderTest {

    private static final byte[] DATA = "content to protect".getBytes();

    /**
     * Builds a new random key pair on each call, so each caller gets its own pair; for example
     * keyPair("EC", 256) gives a key on a 256-bit curve.
     */
    private static KeyPair keyPair(String alg, int size) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
        kpg.initialize(size);
        return kpg.generateKeyPair();
    }

    @Test
    public void digestsCiphersAndKeyTransport() throws Exception {
        SecurityProvider sp = SecurityProvider.getSecurityProvider();
        // The provider's SHA-256 must match the JCA's byte for byte on the same input.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), sp.getMessageDigest(AlgorithmID.sha256).digest(DATA));

        // A key length of -1 is expected to give the AES-128 default, which the next line checks
        // as 16 bytes.
        SecretKey cek = sp.getKeyGenerator(AlgorithmID.aes_128_CBC, -1).generateKey();
        assertEquals(16, cek.getEncoded().length);

        // Encryption stores the IV in the identifier; decryption reads it back from there.
        AlgorithmID contentAlg = (AlgorithmID) AlgorithmID.aes_128_CBC.clone();
        // The clone is what gets the IV written into it, so the shared aes_128_CBC constant stays
        // without parameters; the null spec leaves choosing the IV to the provider.
        byte[] encrypted = sp.getCipher(contentAlg, SecurityProvider.CIPHER_ENCRYPT, cek, (java.security.spec.AlgorithmParameterSpec) null).doFinal(DATA);
        assertNotNull(contentAlg.getParameter());
        // Decryption passes the same identifier and no spec, so it succeeds only if the IV stored
        // by the encrypting call is read back from contentAlg.
        Cipher dec = sp.getCipher(contentAlg, SecurityProvider.CIPHER_DECRYPT, cek, (java.security.spec.AlgorithmParameterSpec) null);
        assertArrayEquals(DATA, dec.doFinal(encrypted));

        KeyPair rsa = keyPair("RSA", 2048);
        // The content key is wrapped under the RSA public key and must unwrap with the private key
        // to the same encoded bytes.
        byte[] wrapped = sp.encryptKey(cek, AlgorithmID.rsaEncryption, rsa.getPublic());
        assertArrayEquals(cek.getEncoded(), sp.decryptKey(wrapped, AlgorithmID.rsaEncryption, rsa.getPrivate()).getEncoded());

        // A key encryption key weaker than the content key is refused.
        SecretKey aes256 = new SecretKeySpec(new byte[32], "AES");
        SecretKey desede = new SecretKeySpec(new byte[24], "DESede");
        try {
            // Wrapping a 256-bit AES key under a 192-bit triple-DES key must throw
            // InvalidKeyException; reaching fail means the wrap was accepted.
            sp.wrapKey(aes256, AlgorithmID.cms_3DES_wrap, desede, null);
            fail();
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void signsAndVerifiesPrecomputedHashes() throws Exception {
        Initializer.getInstance().setProviders();
        SecurityProvider sp = SecurityProvider.getSecurityProvider();
        byte[] hash = sp.getMessageDigest(AlgorithmID.sha256).digest(DATA);
        byte[] otherHash = sp.getMessageDigest(AlgorithmID.sha256).digest("other".getBytes());

        KeyPair rsa = keyPair("RSA", 2048);
        // The hash is passed already computed, with sha256 naming the digest it came from.
        byte[] sig = sp.calculateSignatureFromHash(AlgorithmID.sha256WithRSAEncryption, AlgorithmID.sha256, rsa.getPrivate(), hash);
        assertTrue(sp.verifySignatureFromHash(AlgorithmID.sha256WithRSAEncryption, AlgorithmID.sha256, rsa.getPublic(), hash, sig));
        // The same signature checked against the hash of "other" must be rejected, so verification
        // really compares hashes.
        assertFalse(sp.verifySignatureFromHash(AlgorithmID.sha256WithRSAEncryption, AlgorithmID.sha256, rsa.getPublic(), otherHash, sig));
        // The hash-based RSA signature is the ordinary PKCS#1 signature of the data.
        java.security.Signature plain = java.security.Signature.getInstance("SHA256withRSA");
        // This verifier hashes DATA itself instead of using the precomputed hash.
        plain.initVerify(rsa.getPublic());
        plain.update(DATA);
        assertTrue(plain.verify(sig));

        KeyPair ec = keyPair("EC", 256);
        byte[] ecSig = sp.calculateSignatureFromHash(AlgorithmID.ecdsa_with_Sha256, AlgorithmID.sha256, ec.getPrivate(), hash);
        assertTrue(sp.verifySignatureFromHash(AlgorithmID.ecdsa_with_Sha256, AlgorithmID.sha256, ec.getPublic(), hash, ecSig));

        // Here the method gets the raw DATA and the digest algorithm separately, with the bare
        // rsaEncryption identifier as signature algorithm; the test checks only that signing and
        // verifying agree.
        byte[] attrSig = sp.calculateSignatureFromSignedAttributes(AlgorithmID.rsaEncryption, AlgorithmID.sha256, rsa.getPrivate(), DATA);
        assertTrue(sp.verifySignatureFromSignedAttributes(AlgorithmID.rsaEncryption, AlgorithmID.sha256, rsa.getPublic(), DATA, attrSig));
    }

    @Test
    public void ecdhKeyAgreementGivesBothSidesTheSameKey() throws Exception {
        Initializer.getInstance().setProviders();
        SecurityProvider sp = SecurityProvider.getSecurityProvider();
        KeyPair recipient = keyPair("EC", 256);
        KeyPair originator = keyPair("EC", 256);
        // Both sides pass the same user keying material, key wrap algorithm and 128-bit length,
        // since these feed the key derivation as well as the shared secret.
        byte[] ukm = {1, 2, 3};
        AlgorithmID scheme = AlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme;
        // Each side combines its own private key with the other's public key; ECDH gives the same
        // shared secret from either direction.
        SecretKey kek1 = sp.createSharedKeyEncryptionKey(scheme, recipient.getPrivate(), originator.getPublic(), AlgorithmID.aes_128_wrap, 128, ukm, "AES");
        SecretKey kek2 = sp.createSharedKeyEncryptionKey(scheme, originator.getPrivate(), recipient.getPublic(), AlgorithmID.aes_128_wrap, 128, ukm, "AES");
        // A length of 128 bits gives 128 / 8 = 16 key bytes.
        assertEquals(16, kek1.getEncoded().length);
        assertArrayEquals(kek1.getEncoded(), kek2.getEncoded());

        sp.checkDomainParameters(recipient.getPrivate(), originator.getPublic());
        try {
            // A key on a 384-bit curve against the 256-bit recipient key must throw
            // InvalidParameterException.
            sp.checkDomainParameters(recipient.getPrivate(), keyPair("EC", 384).getPublic());
            fail();
        } catch (java.security.InvalidParameterException expected) {
        }
        // Other keys are compared by the parameters in their encodings.
        KeyPair dsa = keyPair("DSA", 2048);
        // A DSA private and public key from one generator carry the same parameters and so pass.
        sp.checkDomainParameters(dsa.getPrivate(), dsa.getPublic());
    }
}
