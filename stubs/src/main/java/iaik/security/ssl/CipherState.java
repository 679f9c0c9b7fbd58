// Part of the stand-in for the outside iaik library's SSL layer: the record protection of one direction, handed to
// the JDK's AES (CBC with HMAC, or GCM).
package iaik.security.ssl;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts or decrypts the records of one direction (TLS 1.0 to 1.2 record protection), counting sequence numbers. */
class CipherState {

    private final boolean aead;
    private final SecretKeySpec key;
    private final byte[] iv;
    private final Mac mac;
    private final int version;
    private final SecureRandom random = new SecureRandom();
    private Cipher chained; // TLS 1.0 CBC: the IV runs on from record to record
    private long seq;

    CipherState(KeyMaterial keys, byte[] iv, String cipherAlgorithm, int version, boolean encrypt)
            throws GeneralSecurityException {
        this.aead = cipherAlgorithm.endsWith("_GCM");
        // In this stub every bulk key is made an AES key, because only AES suites are defined
        // here, whereas the library's SSL layer also offers other bulk ciphers such as triple DES.
        this.key = new SecretKeySpec(keys.key, "AES");
        this.iv = iv;
        this.version = version;
        if (aead) {
            mac = null;
        } else {
            mac = Mac.getInstance(keys.macName);
            mac.init(new SecretKeySpec(keys.macKey, keys.macName));
            if (version < SSLContext.TLS11) {
                chained = Cipher.getInstance("AES/CBC/NoPadding");
                chained.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            }
        }
    }

    private byte[] header(int type, int length) {
        byte[] h = new byte[13];
        for (int i = 0; i < 8; i++) h[i] = (byte) (seq >>> (56 - 8 * i));
        h[8] = (byte) type;
        h[9] = (byte) (version >> 8);
        h[10] = (byte) version;
        h[11] = (byte) (length >> 8);
        h[12] = (byte) length;
        return h;
    }

    byte[] seal(int type, byte[] plain) throws GeneralSecurityException {
        byte[] out;
        if (aead) {
            byte[] explicit = Arrays.copyOfRange(header(type, 0), 0, 8);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, concat(iv, explicit)));
            c.updateAAD(header(type, plain.length));
            out = concat(explicit, c.doFinal(plain));
        } else {
            mac.update(header(type, plain.length));
            byte[] tag = mac.doFinal(plain);
            int pad = 15 - (plain.length + tag.length) % 16;
            byte[] data = new byte[plain.length + tag.length + pad + 1];
            System.arraycopy(plain, 0, data, 0, plain.length);
            System.arraycopy(tag, 0, data, plain.length, tag.length);
            Arrays.fill(data, plain.length + tag.length, data.length, (byte) pad);
            if (chained != null) {
                out = chained.update(data);
            } else {
                byte[] recordIv = new byte[16];
                random.nextBytes(recordIv);
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(recordIv));
                out = concat(recordIv, c.doFinal(data));
            }
        }
        seq++;
        return out;
    }

    byte[] open(int type, byte[] fragment) throws SSLException {
        try {
            byte[] plain;
            if (aead) {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, concat(iv, Arrays.copyOf(fragment, 8))));
                c.updateAAD(header(type, fragment.length - 8 - 16));
                plain = c.doFinal(fragment, 8, fragment.length - 8);
            } else {
                byte[] data;
                if (fragment.length % 16 != 0 || fragment.length < 16) throw new SSLException("bad record length");
                if (chained != null) {
                    data = chained.update(fragment);
                } else {
                    Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                    c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(fragment, 0, 16));
                    data = c.doFinal(fragment, 16, fragment.length - 16);
                }
                int pad = data[data.length - 1] & 0xff;
                int length = data.length - pad - 1 - mac.getMacLength();
                if (length < 0) throw new SSLException("bad padding");
                for (int i = data.length - pad - 1; i < data.length; i++) {
                    if ((data[i] & 0xff) != pad) throw new SSLException("bad padding");
                }
                mac.update(header(type, length));
                mac.update(data, 0, length);
                if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(data, length, length + mac.getMacLength()))) {
                    throw new SSLException("bad MAC");
                }
                plain = Arrays.copyOf(data, length);
            }
            seq++;
            return plain;
        } catch (GeneralSecurityException | SSLException e) {
            throw new SSLException("bad_record_mac: record does not decrypt or verify (" + e.getMessage() + ")");
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
