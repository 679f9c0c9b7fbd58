// Part of the stand-in for the outside iaik library's SSL layer: a handshake message that is sent, and the
// encoding helpers of the message bodies.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;

/** A handshake message this side sends: its type and body. */
abstract class HandshakeMessage {

    abstract int getType();

    /** The body, encoded for the negotiated version. */
    abstract byte[] getBody(int version) throws IOException;

    static void putInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) out.write(value >>> (8 * i));
    }

    /** A vector with a length prefix of this many bytes. */
    static void putOpaque(ByteArrayOutputStream out, byte[] data, int lengthBytes) {
        putInt(out, data.length, lengthBytes);
        out.write(data, 0, data.length);
    }

    static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        if (b.length > 1 && b[0] == 0) return java.util.Arrays.copyOfRange(b, 1, b.length);
        return b;
    }

    /**
     * A digital signature as TLS puts it in server_key_exchange and certificate_verify: for TLS 1.2 the
     * SignatureAndHashAlgorithm (SHA-256 with RSA or DSA) and the signature; before, the signature over MD5 and SHA-1
     * (RSA) or SHA-1 (DSA) alone.
     */
    static void putSignature(ByteArrayOutputStream out, PrivateKey key, byte[] data, int version) throws IOException {
        boolean rsa = "RSA".equals(key.getAlgorithm());
        try {
            Signature sig;
            if (version >= SSLContext.TLS12) {
                out.write(4);
                out.write(rsa ? 1 : 2);
                sig = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withDSA");
                sig.initSign(key);
                sig.update(data);
            } else {
                sig = Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithDSA");
                sig.initSign(key);
                sig.update(legacyDigest(data, rsa));
            }
            putOpaque(out, sig.sign(), 2);
        } catch (Exception e) {
            throw new SSLException("Cannot sign: " + e);
        }
    }

    /** Verifies a signature read as {@link #putSignature} writes it ({@code hashAndSig} null before TLS 1.2). */
    static boolean verifySignature(PublicKey key, byte[] data, int[] hashAndSig, byte[] signature) {
        boolean rsa = key instanceof RSAKey;
        try {
            Signature sig;
            if (hashAndSig != null) {
                String[] hashes = { null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
                String[] sigs = { null, "RSA", "DSA", "ECDSA" };
                sig = Signature.getInstance(hashes[hashAndSig[0]] + "with" + sigs[hashAndSig[1]]);
                sig.initVerify(key);
                sig.update(data);
            } else {
                sig = Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithDSA");
                sig.initVerify(key);
                sig.update(legacyDigest(data, rsa));
            }
            return sig.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] legacyDigest(byte[] data, boolean rsa) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
        return rsa ? CipherState.concat(MessageDigest.getInstance("MD5").digest(data), sha1) : sha1;
    }
}
