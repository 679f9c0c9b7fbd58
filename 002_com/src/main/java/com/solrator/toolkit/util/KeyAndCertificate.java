package com.solrator.toolkit.util;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Tests whether a private key belongs to a certificate.
 */
public class KeyAndCertificate {

    private static final byte[] TEST_DATA = "key and certificate match test".getBytes();

    /**
     * @return true if the key is the private key of the certificate's public key: an RSA key
     *         with the certificate's modulus, or another key whose test signature the
     *         certificate's key verifies.
     */
    public static boolean matchKeyToCert(PrivateKey key, X509Certificate cert) {
        if (key == null || cert == null) {
            return false;
        }
        if (key instanceof RSAPrivateKey && cert.getPublicKey() instanceof RSAPublicKey) {
            return ((RSAPrivateKey) key).getModulus().equals(((RSAPublicKey) cert.getPublicKey()).getModulus());
        }
        String alg = key.getAlgorithm();
        String sigAlg = "EC".equals(alg) || "ECDSA".equals(alg) ? "SHA256withECDSA" : "SHA256with" + alg;
        try {
            Signature s = Signature.getInstance(sigAlg);
            s.initSign(key);
            s.update(TEST_DATA);
            byte[] sig = s.sign();
            s.initVerify(cert.getPublicKey());
            s.update(TEST_DATA);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }
}
