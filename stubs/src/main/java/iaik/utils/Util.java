// Stand-in for the outside iaik library's iaik.utils.Util: Base64, hex, ASCII and certificate chain helpers; Base64
// hands on to BouncyCastle.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

/** Static helpers. */
public final class Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Util() {
    }

    /** Decodes Base64 (line breaks and other white space are skipped). */
    public static byte[] Base64Decode(byte[] base64) throws Base64Exception {
        ByteArrayOutputStream clean = new ByteArrayOutputStream(base64.length);
        for (byte b : base64) {
            if (!Character.isWhitespace(b)) clean.write(b);
        }
        try {
            return Base64.decode(clean.toByteArray());
        } catch (RuntimeException e) {
            throw new Base64Exception("Invalid Base64 data: " + e.getMessage());
        }
    }

    /** Encodes to Base64, in lines of 76 characters separated by CR LF. */
    public static byte[] Base64Encode(byte[] data) {
        byte[] plain = Base64.encode(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(plain.length + plain.length / 38 + 2);
        for (int i = 0; i < plain.length; i += 76) {
            if (i > 0) out.write('\r');
            if (i > 0) out.write('\n');
            out.write(plain, i, Math.min(76, plain.length - i));
        }
        return out.toByteArray();
    }

    public static byte[] toASCIIBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String toASCIIString(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII);
    }

    /** The bytes as hex, two digits per byte, bytes joined by the separator. */
    public static String toString(byte[] b, String separator) {
        return toString(b, 0, b.length, separator);
    }

    /** len bytes from off as hex, two digits per byte, joined by the separator. */
    public static String toString(byte[] b, int off, int len, String separator) {
        StringBuilder sb = new StringBuilder(len * (2 + separator.length()));
        for (int i = off; i < off + len; i++) {
            if (i > off) sb.append(separator);
            sb.append(HEX[(b[i] >> 4) & 0xf]).append(HEX[b[i] & 0xf]);
        }
        return sb.toString();
    }

    /** Parses hex digits (any other characters, e.g. ':' or spaces, separate them) into bytes. */
    public static byte[] toByteArray(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length() / 2);
        int high = -1;
        for (int i = 0; i < hex.length(); i++) {
            int d = Character.digit(hex.charAt(i), 16);
            if (d < 0) continue;
            if (high < 0) {
                high = d;
            } else {
                out.write(high << 4 | d);
                high = -1;
            }
        }
        return out.toByteArray();
    }

    /** A mask with bit i set when entry i is true (e.g. a certificate's key usage, as KeyUsage uses it). */
    public static int fromBooleanArray(boolean[] bits) {
        int mask = 0;
        if (bits != null) {
            for (int i = 0; i < bits.length && i < 32; i++) {
                if (bits[i]) mask |= 1 << i;
            }
        }
        return mask;
    }

    /** Whether file write permission is checked before writing: always. */
    public static boolean doCheckWritePermission() {
        return true;
    }

    /** The path as a directory path ending with the file separator. */
    public static String getPath(String path) {
        if (path == null || path.length() == 0) return path;
        return path.endsWith(File.separator) || path.endsWith("/") ? path : path + File.separator;
    }

    /** The chain as toolkit certificates. */
    public static X509Certificate[] convertCertificateChain(java.security.cert.X509Certificate[] chain)
        throws CertificateException {
        if (chain == null) return null;
        X509Certificate[] result = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            result[i] = chain[i] instanceof X509Certificate ? (X509Certificate) chain[i]
                : new X509Certificate(chain[i].getEncoded());
        }
        return result;
    }

    /**
     * Orders certificates into one chain, each followed by its issuer (the end entity first, or the root first when
     * rootFirst); null if they do not form one chain.
     */
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst) {
        if (certs == null || certs.length == 0) return null;
        X509Certificate leaf = null;
        for (X509Certificate c : certs) {
            boolean issuesAnother = false;
            for (X509Certificate o : certs) {
                if (o != c && !o.isSelfIssued()
                    && o.getIssuerX500Principal().equals(c.getSubjectX500Principal())) issuesAnother = true;
            }
            if (!issuesAnother) {
                if (leaf != null) return null;
                leaf = c;
            }
        }
        if (leaf == null) return null;
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate current = leaf;
        while (current != null && chain.size() < certs.length) {
            chain.add(current);
            if (current.isSelfIssued()) break;
            X509Certificate next = null;
            for (X509Certificate o : certs) {
                if (!chain.contains(o) && o.getSubjectX500Principal().equals(current.getIssuerX500Principal())) next = o;
            }
            current = next;
        }
        if (chain.size() != certs.length) return null;
        if (rootFirst) Collections.reverse(chain);
        return chain.toArray(new X509Certificate[0]);
    }
}
