package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * A signature proof of possession.
 *
 * <pre>
 * POPOSigningKey ::= SEQUENCE {
 *     poposkInput          [0] POPOSigningKeyInput OPTIONAL,
 *     algorithmIdentifier  AlgorithmIdentifier,
 *     signature            BIT STRING }
 * </pre>
 * The signature is over the DER encoding of poposkInput when present, otherwise over the
 * certificate request. The tag is IMPLICIT.
 */
public class POPOSigningKey {

    private ASN1Object poposkInput;
    private final AlgorithmID algorithm;
    private final byte[] signature;

    public POPOSigningKey(AlgorithmID algorithm, byte[] signature) {
        this.algorithm = algorithm;
        this.signature = signature;
    }

    POPOSigningKey(ASN1Object obj) throws CodingException {
        int i = 0;
        if (obj.countComponents() == 3) {
            poposkInput = DerUtil.implicitSequence(obj.getComponentAt(i++));
        }
        if (obj.countComponents() != i + 2) {
            throw new CodingException("POPOSigningKey: algorithmIdentifier and signature expected");
        }
        algorithm = DerUtil.algorithm(obj.getComponentAt(i));
        signature = DerUtil.bits(obj.getComponentAt(i + 1));
    }

    public void setPOPOSKInput(POPOSigningKeyInput input) {
        poposkInput = input.toASN1Object();
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        if (poposkInput != null) {
            seq.addComponent(DerUtil.implicit(0, poposkInput));
        }
        seq.addComponent(algorithm.toASN1Object());
        seq.addComponent(new BIT_STRING(signature, 0));
        return seq;
    }
}
