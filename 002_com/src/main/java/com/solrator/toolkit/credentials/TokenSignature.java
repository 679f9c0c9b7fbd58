/*
 * Signing takes two calls in order: initKey checks and keeps the key, then sign builds the input
 * and has the token sign it. Each subclass fixes a digest name and a prefix for the constructor.
 * RawRSA passes null for both, so its input reaches the token unchanged. Digest and token failures
 * both come back as SignatureException.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

/**
 * RSA signatures made on a PKCS#11 token with a TokenRSAPrivateKey (PKCS#1 v1.5, CKM_RSA_PKCS):
 * RawRSA signs the given bytes (a DigestInfo), the others hash the data and sign its DigestInfo.
 */
public abstract class TokenSignature extends DeviceSignature
{
    /**
     * Mechanism passed with every sign call, so the token applies PKCS#1 v1.5 padding to whatever
     * input it receives.
     */
    private static final long CKM_RSA_PKCS = 1;

    private final String digest;
    private final byte[] digestInfoPrefix;
    private TokenRSAPrivateKey key;

    TokenSignature(String digest, byte[] digestInfoPrefix)
    {
        this.digest = digest;
        this.digestInfoPrefix = digestInfoPrefix;
    }

    /**
     * Any other key is refused, including token DSA or EC keys, so sign only ever reaches an RSA
     * key on a token.
     */
    void initKey(PrivateKey privateKey) throws InvalidKeyException
    {
        if (!(privateKey instanceof TokenRSAPrivateKey)) {
            throw new InvalidKeyException("Only RSA keys on a PKCS#11 token are supported");
        }
        key = (TokenRSAPrivateKey) privateKey;
    }

    byte[] sign(byte[] input) throws SignatureException
    {
        try {
            // Null only for RawRSA. SHA256withRSA joins 19 prefix bytes and a 32-byte hash into a
            // 51-byte input, and SHA1withRSA joins 15 and 20 bytes into 35.
            if (digest != null) {
                byte[] hash = MessageDigest.getInstance(digest).digest(input);
                input = new byte[digestInfoPrefix.length + hash.length];
                System.arraycopy(digestInfoPrefix, 0, input, 0, digestInfoPrefix.length);
                System.arraycopy(hash, 0, input, digestInfoPrefix.length, hash.length);
            }
            return key.sign(CKM_RSA_PKCS, input);
        } catch (NoSuchAlgorithmException e) {
            // Raised when no installed provider knows the digest name; only the message is carried
            // over, not the cause.
            throw new SignatureException(e.getMessage());
        } catch (UserFatalException e) {
            throw new SignatureException("The token could not sign: " + e.getMessage());
        }
    }

    /** The DER DigestInfo header before a hash of the algorithm (PKCS#1). */
    private static byte[] prefix(int... bytes)
    {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return b;
    }

    public static final class RawRSA extends TokenSignature
    {
        public RawRSA()
        {
            super(null, null);
        }
    }

    public static final class SHA1withRSA extends TokenSignature
    {
        public SHA1withRSA()
        {
            super("SHA-1", prefix(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00,
                0x04, 0x14));
        }
    }

    public static final class SHA256withRSA extends TokenSignature
    {
        public SHA256withRSA()
        {
            super("SHA-256", prefix(0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
                0x02, 0x01, 0x05, 0x00, 0x04, 0x20));
        }
    }
}
