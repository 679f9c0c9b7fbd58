package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;

/**
 * Identifies a certificate type or a certificate definition by its name, its number, or both.
 *
 * <pre>
 * EntrustCertInfoId ::= SEQUENCE {
 *     name  UTF8String OPTIONAL,
 *     id    INTEGER OPTIONAL }
 * </pre>
 * Two identifiers are equivalent when both numbers are known and equal, or else when both names
 * are known and equal ignoring case: "Encryption" names the encryption definition whatever its
 * number. equals is equivalence, so identifiers key maps whichever parts they hold.
 */
public class EntrustCertInfoId {

    private final String name;
    private final BigInteger id;

    public EntrustCertInfoId(String name) {
        this(name, null);
    }

    public EntrustCertInfoId(BigInteger id) {
        this(null, id);
    }

    public EntrustCertInfoId(String name, BigInteger id) {
        this.name = name;
        this.id = id;
    }

    public EntrustCertInfoId(ASN1Object obj) throws CodingException {
        String n = null;
        BigInteger i = null;
        for (int c = 0; c < obj.countComponents(); c++) {
            ASN1Object comp = obj.getComponentAt(c);
            if (comp instanceof INTEGER) {
                i = DerUtil.integer(comp);
            } else {
                n = DerUtil.string(comp);
            }
        }
        if (n == null && i == null) {
            throw new CodingException("EntrustCertInfoId: a name or an id expected");
        }
        name = n;
        id = i;
    }

    /** The name, or null. */
    public String getName() {
        return name;
    }

    /** The number, or null. */
    public BigInteger getId() {
        return id;
    }

    public boolean isEquivalent(EntrustCertInfoId other) {
        if (other == null) {
            return false;
        }
        if (id != null && other.id != null) {
            return id.equals(other.id);
        }
        return name != null && name.equalsIgnoreCase(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntrustCertInfoId && isEquivalent((EntrustCertInfoId) o);
    }

    /** Constant: equivalent identifiers may hold different parts. */
    @Override
    public int hashCode() {
        return 0;
    }

    /** The name and number, for messages. */
    public String toMessageString() {
        if (name == null) {
            return String.valueOf(id);
        }
        return id == null ? name : name + " (" + id + ")";
    }

    @Override
    public String toString() {
        return toMessageString();
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        if (name != null) {
            seq.addComponent(new UTF8String(name));
        }
        if (id != null) {
            seq.addComponent(new INTEGER(id));
        }
        return seq;
    }
}
