/*
 * Encodes a P-256 public key with explicit domain parameters and checks the result in two ways.
 * Parsing its SubjectPublicKeyInfo must give an X9ECParameters whose order equals the key's curve
 * order. Decoding the bytes again with the key's parameters must give back the same point.
 */
package com.solrator.toolkit.security.crypto.ec;

import static org.junit.Assert.assertEquals;

import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.junit.Test;

/** An EC public key encoded with its domain parameters in the format asked for. */
public class EcPublicKeyTest {

    @Test
    public void explicitFormatGivesTheCurvesParameters() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
        byte[] encoded = EcPublicKey.getEncoded(key, EcParameterFormat.explicit);
        // With the explicit format, the algorithm parameters carry the whole curve rather than a
        // curve OID, so they can be read as X9ECParameters.
        X962Parameters params = X962Parameters.getInstance(SubjectPublicKeyInfo.getInstance(encoded).getAlgorithm().getParameters());
        assertEquals(key.getParams().getOrder(), X9ECParameters.getInstance(params.getParameters()).getN());
        // The round trip through the encoding must keep the public point W unchanged.
        assertEquals(key.getW(), new EcPublicKey(encoded, key.getParams()).getW());
    }
}
