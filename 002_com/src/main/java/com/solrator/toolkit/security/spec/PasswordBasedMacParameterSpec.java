/*
 * Holds the four PBMParameter values, either given directly or decoded by position from an ASN.1
 * SEQUENCE. toASN1Object writes them back in the same order: salt, owf, iterationCount, mac.
 */
package com.solrator.toolkit.security.spec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * The parameters of a PKIX-CMP password-based MAC (RFC 4210 PBMParameter):
 *
 * <pre>
 * PBMParameter ::= SEQUENCE {
 *     salt                OCTET STRING,
 *     owf                 AlgorithmIdentifier,  -- the one-way function (a digest)
 *     iterationCount      INTEGER,
 *     mac                 AlgorithmIdentifier
 * }
 * </pre>
 */
public class PasswordBasedMacParameterSpec {

    private final byte[] salt;

    private final AlgorithmID owf;

    private final int iterationCount;

    private final AlgorithmID mac;

    public PasswordBasedMacParameterSpec(byte[] salt, AlgorithmID owf, int iterationCount, AlgorithmID mac) {
        // The salt is copied so that later changes to the caller's array leave the spec unchanged;
        // getSalt also hands out a copy.
        this.salt = salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
    }

    /** Decodes a PBMParameter. */
    public PasswordBasedMacParameterSpec(ASN1Object asn1) throws CodingException {
        // Other failures while reading the components are turned into a CodingException, such as a
        // missing component or one of the wrong type failing a cast. A CodingException raised
        // below passes through unchanged.
        try {
            this.salt = (byte[]) asn1.getComponentAt(0).getValue();
            this.owf = algorithmID(asn1.getComponentAt(1));
            this.iterationCount = ((BigInteger) asn1.getComponentAt(2).getValue()).intValue();
            this.mac = algorithmID(asn1.getComponentAt(3));
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException("No PBMParameter: " + e);
        }
    }

    /**
     * Accepts only a SEQUENCE whose first component is an OBJECT IDENTIFIER. A second component,
     * if present, becomes the parameters, otherwise they are null; any further components are
     * ignored.
     */
    private static AlgorithmID algorithmID(ASN1Object asn1) throws CodingException {
        if (!asn1.isA(ASN.SEQUENCE) || !asn1.getComponentAt(0).isA(ASN.ObjectID)) {
            throw new CodingException("No AlgorithmIdentifier");
        }
        return new AlgorithmID((ObjectID) asn1.getComponentAt(0),
                               asn1.countComponents() > 1 ? asn1.getComponentAt(1) : null);
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public AlgorithmID getOwf() {
        return owf;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public AlgorithmID getMac() {
        return mac;
    }

    /**
     * Components are added at the same positions that the decoding constructor reads, so its
     * output decodes back to equal values.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new OCTET_STRING(salt));
        seq.addComponent(owf.toASN1Object());
        seq.addComponent(new INTEGER(iterationCount));
        seq.addComponent(mac.toASN1Object());
        return seq;
    }
}
