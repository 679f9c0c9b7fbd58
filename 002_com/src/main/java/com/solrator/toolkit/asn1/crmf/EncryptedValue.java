/*
 * Holds the encrypted bytes (encValue) and five optional tagged fields. Decoding reads a SEQUENCE
 * whose last element is the BIT STRING encValue and whose earlier elements are told apart by their
 * tag numbers 0 to 4. toASN1Object writes the optional fields that are set, in tag order, followed
 * by encValue. The setters let a sender fill in the optional fields after constructing with the
 * encrypted bytes alone. intendedAlg has no accessor or setter, so it is set only by decoding.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/**
 * A value (a private key or a certificate) encrypted with a symmetric key, itself encrypted for
 * the recipient.
 *
 * <pre>
 * EncryptedValue ::= SEQUENCE {
 *     intendedAlg  [0] AlgorithmIdentifier OPTIONAL,
 *     symmAlg      [1] AlgorithmIdentifier OPTIONAL,
 *     encSymmKey   [2] BIT STRING OPTIONAL,
 *     keyAlg       [3] AlgorithmIdentifier OPTIONAL,
 *     valueHint    [4] OCTET STRING OPTIONAL,
 *     encValue     BIT STRING }
 * </pre>
 * The tags are IMPLICIT.
 */
public class EncryptedValue {

    private AlgorithmID intendedAlg;
    private AlgorithmID symmAlg;
    private byte[] encSymmKey;
    private AlgorithmID keyAlg;
    private byte[] valueHint;
    /**
     * Both constructors set this field, and the encoding always ends with it.
     */
    private final byte[] encValue;

    public EncryptedValue(byte[] encValue) {
        this.encValue = encValue;
    }

    public EncryptedValue(ASN1Object obj) throws CodingException {
        int n = obj.countComponents();
        // The last component must be a BIT STRING, so an empty SEQUENCE or one ending in a tagged
        // field fails here. For example, three components mean tagged fields at indexes 0 and 1
        // and encValue at index 2.
        if (n < 1 || !(obj.getComponentAt(n - 1) instanceof BIT_STRING)) {
            throw new CodingException("EncryptedValue: encValue expected");
        }
        for (int i = 0; i < n - 1; i++) {
            ASN1Object c = obj.getComponentAt(i);
            switch (DerUtil.tagOf(c)) {
                case 0: intendedAlg = DerUtil.algorithm(DerUtil.implicitSequence(c)); break;
                case 1: symmAlg = DerUtil.algorithm(DerUtil.implicitSequence(c)); break;
                case 2: encSymmKey = DerUtil.implicitBits(c); break;
                case 3: keyAlg = DerUtil.algorithm(DerUtil.implicitSequence(c)); break;
                case 4: valueHint = DerUtil.implicitOctets(c); break;
                // The order of the tags is not checked, and a repeated tag overwrites the earlier
                // value. A tag outside 0 to 4 is an error rather than being skipped.
                default: throw new CodingException("EncryptedValue: unknown field");
            }
        }
        encValue = DerUtil.bits(obj.getComponentAt(n - 1));
    }

    public AlgorithmID getSymmAlg() {
        return symmAlg;
    }

    public void setSymmAlg(AlgorithmID symmAlg) {
        this.symmAlg = symmAlg;
    }

    public byte[] getEncSymmKey() {
        return encSymmKey;
    }

    public void setEncSymmKey(byte[] encSymmKey) {
        this.encSymmKey = encSymmKey;
    }

    /** The key agreement algorithm, or null for key transport. */
    public AlgorithmID getKeyAlg() {
        return keyAlg;
    }

    public void setKeyAlg(AlgorithmID keyAlg) {
        this.keyAlg = keyAlg;
    }

    public byte[] getValueHint() {
        return valueHint;
    }

    public void setValueHint(byte[] valueHint) {
        this.valueHint = valueHint;
    }

    public byte[] getEncValue() {
        return encValue;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        if (intendedAlg != null) {
            seq.addComponent(DerUtil.implicit(0, intendedAlg.toASN1Object()));
        }
        if (symmAlg != null) {
            seq.addComponent(DerUtil.implicit(1, symmAlg.toASN1Object()));
        }
        if (encSymmKey != null) {
            // The 0 passed with the bytes is the count of unused bits, so the key bytes are
            // written whole.
            seq.addComponent(DerUtil.implicit(2, new BIT_STRING(encSymmKey, 0)));
        }
        if (keyAlg != null) {
            seq.addComponent(DerUtil.implicit(3, keyAlg.toASN1Object()));
        }
        if (valueHint != null) {
            seq.addComponent(DerUtil.implicit(4, new OCTET_STRING(valueHint)));
        }
        seq.addComponent(new BIT_STRING(encValue, 0));
        return seq;
    }
}
