/*
 * Converts between iaik ASN1Object values and BouncyCastle primitives by a DER round trip. bc
 * encodes with DerCoder and parses the bytes with BouncyCastle; iaik does the reverse. The readers
 * for BOOLEAN, GeneralizedTime, the string types, BIT STRING and IMPLICIT tags go through bc, and
 * the matching writers build a BouncyCastle object and pass it through iaik. Parse failures on
 * input surface as CodingException, while a failed conversion of a value built here surfaces as
 * IllegalStateException. Tags, certificates, public keys and AlgorithmID are handled on the iaik
 * side.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Coding helpers shared by the toolkit's CMP, CRMF and private ASN.1 structures: the universal
 * types the iaik ASN.1 classes leave out (BOOLEAN, ENUMERATED, GeneralizedTime, the string types),
 * IMPLICIT tags, certificates, public keys and the toolkit's AlgorithmID.
 */
public final class DerUtil {

    private DerUtil() {
    }

    /** The BouncyCastle form of a value. */
    static ASN1Primitive bc(ASN1Object obj) throws CodingException {
        try {
            // Every call costs a full encode and a full parse of the value.
            return ASN1Primitive.fromByteArray(DerCoder.encode(obj));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so malformed input of any kind reaches callers
            // as a CodingException naming the ASN.1 type.
            throw new CodingException("Cannot read " + obj.getAsnType() + ": " + e.getMessage());
        }
    }

    /** The iaik form of a BouncyCastle value. */
    static ASN1Object iaik(ASN1Encodable enc) {
        try {
            // The input is a BouncyCastle object built by these helpers, so a failure here is
            // treated as a programming error and thrown unchecked.
            return DerCoder.decode(enc.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException | CodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public static ASN1Object bool(boolean value) {
        return iaik(ASN1Boolean.getInstance(value));
    }

    public static boolean booleanValue(ASN1Object obj) throws CodingException {
        try {
            // getInstance throws IllegalArgumentException for anything that is not a BOOLEAN; the
            // catch turns it into a CodingException.
            return ASN1Boolean.getInstance(bc(obj)).isTrue();
        } catch (IllegalArgumentException e) {
            throw new CodingException("BOOLEAN expected: " + e.getMessage());
        }
    }

    public static ASN1Object enumerated(int value) {
        return iaik(new ASN1Enumerated(value));
    }

    /** The value of an INTEGER or ENUMERATED. */
    public static BigInteger integer(ASN1Object obj) throws CodingException {
        // The value is parsed by BouncyCastle so that INTEGER and ENUMERATED can both be read. A
        // field such as CardMSKeyMgmtInfo's streamIndex goes through here, and any other type is
        // rejected.
        ASN1Primitive p = bc(obj);
        if (p instanceof ASN1Integer) {
            return ((ASN1Integer) p).getValue();
        }
        if (p instanceof ASN1Enumerated) {
            return ((ASN1Enumerated) p).getValue();
        }
        throw new CodingException("INTEGER expected, found " + obj.getAsnType());
    }

    public static ASN1Object time(Date date) {
        return iaik(new DERGeneralizedTime(date));
    }

    public static Date date(ASN1Object obj) throws CodingException {
        try {
            // getDate throws ParseException for time text it cannot read, and getInstance throws
            // IllegalArgumentException for a value that is not a GeneralizedTime; both become
            // CodingException.
            return ASN1GeneralizedTime.getInstance(bc(obj)).getDate();
        } catch (java.text.ParseException | IllegalArgumentException e) {
            throw new CodingException("GeneralizedTime expected: " + e.getMessage());
        }
    }

    /** The text of any ASN.1 string type. */
    public static String string(ASN1Object obj) throws CodingException {
        ASN1Primitive p = bc(obj);
        // ASN1String covers UTF8String, PrintableString and the other string types, so fields such
        // as formatId accept any of them.
        if (p instanceof ASN1String) {
            return ((ASN1String) p).getString();
        }
        throw new CodingException("String expected, found " + obj.getAsnType());
    }

    /** The octets of an OCTET STRING. */
    public static byte[] octets(ASN1Object obj) throws CodingException {
        // This check is on the iaik class itself, so no round trip through BouncyCastle is needed.
        if (!(obj instanceof OCTET_STRING)) {
            throw new CodingException("OCTET STRING expected, found " + obj.getAsnType());
        }
        return (byte[]) obj.getValue();
    }

    /** The bytes of a BIT STRING. */
    public static byte[] bits(ASN1Object obj) throws CodingException {
        try {
            return ASN1BitString.getInstance(bc(obj)).getBytes();
        } catch (IllegalArgumentException e) {
            throw new CodingException("BIT STRING expected: " + e.getMessage());
        }
    }

    /** A context-specific EXPLICIT tag. */
    public static ASN1Object tag(int tag, ASN1Object value) {
        // Without the implicit flag, CON_SPEC keeps the inner value's own tag inside the context
        // tag, which is EXPLICIT tagging.
        return new CON_SPEC(tag, value);
    }

    /** A context-specific IMPLICIT tag. */
    public static ASN1Object implicit(int tag, ASN1Object value) {
        // The third argument marks the tag as IMPLICIT, so the context tag replaces the value's
        // own tag.
        return new CON_SPEC(tag, value, true);
    }

    /** The tag number of a context-specific value, or -1 for any other value. */
    public static int tagOf(ASN1Object obj) {
        // Tag numbers are never negative, so -1 cannot be mistaken for a tag; callers such as
        // CertOrEncCert and CertRepMessage use it to spot untagged components.
        return (obj instanceof CON_SPEC) ? ((CON_SPEC) obj).getTag() : -1;
    }

    /** The value inside a context-specific EXPLICIT tag. */
    public static ASN1Object untag(ASN1Object obj) throws CodingException {
        if (!(obj instanceof CON_SPEC)) {
            throw new CodingException("Tagged value expected, found " + obj.getAsnType());
        }
        // This suits EXPLICIT tags only, where the CON_SPEC value is the whole inner object;
        // IMPLICIT tags must be read with the implicit* helpers.
        return (ASN1Object) obj.getValue();
    }

    /** The SEQUENCE inside a context-specific IMPLICIT tag. */
    public static SEQUENCE implicitSequence(ASN1Object obj) throws CodingException {
        // false tells BouncyCastle the tag is IMPLICIT, so the tagged contents are read as a
        // SEQUENCE and then converted back to iaik form.
        return (SEQUENCE) iaik(ASN1Sequence.getInstance(tagged(obj), false));
    }

    /** The contents octets of a context-specific IMPLICIT tag on a primitive type. */
    public static byte[] implicitOctets(ASN1Object obj) throws CodingException {
        return org.bouncycastle.asn1.ASN1OctetString.getInstance(tagged(obj), false).getOctets();
    }

    public static byte[] implicitBits(ASN1Object obj) throws CodingException {
        return ASN1BitString.getInstance(tagged(obj), false).getBytes();
    }

    public static boolean implicitBoolean(ASN1Object obj) throws CodingException {
        return ASN1Boolean.getInstance(tagged(obj), false).isTrue();
    }

    /**
     * Shared by the implicit* readers: the value is converted to BouncyCastle form and must be a
     * tagged object, or a CodingException follows.
     */
    private static ASN1TaggedObject tagged(ASN1Object obj) throws CodingException {
        try {
            return ASN1TaggedObject.getInstance(bc(obj));
        } catch (IllegalArgumentException e) {
            throw new CodingException("Tagged value expected: " + e.getMessage());
        }
    }

    public static X509Certificate certificate(ASN1Object obj) throws CodingException {
        try {
            // The iaik structure is re-encoded to DER and parsed as a certificate; a
            // CertificateException becomes a CodingException.
            return new X509Certificate(DerCoder.encode(obj));
        } catch (java.security.cert.CertificateException e) {
            throw new CodingException("Invalid certificate: " + e.getMessage());
        }
    }

    /** The certificates of a SEQUENCE OF Certificate. */
    public static X509Certificate[] certificates(ASN1Object seq) throws CodingException {
        // One certificate per component: an empty SEQUENCE gives an empty array, and a single bad
        // element fails the whole call.
        X509Certificate[] certs = new X509Certificate[seq.countComponents()];
        for (int i = 0; i < certs.length; i++) {
            certs[i] = certificate(seq.getComponentAt(i));
        }
        return certs;
    }

    public static SEQUENCE sequenceOf(X509Certificate[] certs) {
        SEQUENCE seq = new SEQUENCE();
        for (X509Certificate cert : certs) {
            seq.addComponent(cert.toASN1Object());
        }
        return seq;
    }

    /** The SubjectPublicKeyInfo of a key. */
    public static ASN1Object publicKeyInfo(PublicKey key) {
        try {
            // A public key's getEncoded() form is expected to be a DER SubjectPublicKeyInfo, which
            // is parsed straight back into iaik form.
            return DerCoder.decode(key.getEncoded());
        } catch (CodingException e) {
            throw new IllegalArgumentException("Invalid public key encoding: " + e.getMessage());
        }
    }

    public static PublicKey publicKey(ASN1Object spki) throws CodingException {
        try {
            // JcaPEMKeyConverter chooses the JCA key type from the algorithm identifier inside the
            // SubjectPublicKeyInfo.
            return new JcaPEMKeyConverter().getPublicKey(SubjectPublicKeyInfo.getInstance(bc(spki)));
        } catch (PEMException | IllegalArgumentException e) {
            throw new CodingException("Invalid public key: " + e.getMessage());
        }
    }

    public static com.solrator.toolkit.asn1.structures.AlgorithmID algorithm(ASN1Object obj) throws CodingException {
        // The first component must be an OBJECT IDENTIFIER. The optional second component becomes
        // the parameters, or null when absent, and any further components are ignored.
        if (obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof iaik.asn1.ObjectID)) {
            throw new CodingException("AlgorithmIdentifier expected");
        }
        return new com.solrator.toolkit.asn1.structures.AlgorithmID((iaik.asn1.ObjectID) obj.getComponentAt(0),
            obj.countComponents() > 1 ? obj.getComponentAt(1) : null);
    }

    /** A SEQUENCE of UTF8Strings (PKIFreeText). */
    public static SEQUENCE freeText(java.util.List<String> text) {
        SEQUENCE seq = new SEQUENCE();
        for (String s : text) {
            seq.addComponent(new iaik.asn1.UTF8String(s));
        }
        return seq;
    }

    public static java.util.List<String> freeText(ASN1Object seq) throws CodingException {
        java.util.List<String> text = new java.util.ArrayList<String>();
        for (int i = 0; i < seq.countComponents(); i++) {
            // Each element is read with string(), so every ASN.1 string type is accepted and any
            // other element throws CodingException.
            text.add(string(seq.getComponentAt(i)));
        }
        return text;
    }
}
