package com.solrator.toolkit.security.provider;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Elliptic curve domain parameters given as a named curve, for key generation: the X9.62
 * Parameters CHOICE with its namedCurve alternative (the curve's OID).
 */
public class ECParameters implements AlgorithmParameterSpec {

    private final ObjectID namedCurve;

    public ECParameters(ObjectID namedCurve) {
        this.namedCurve = namedCurve;
    }

    public ASN1Object toASN1Object() {
        return namedCurve;
    }
}
