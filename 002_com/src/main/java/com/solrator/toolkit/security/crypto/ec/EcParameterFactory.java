package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.UnsupportedECDomainException;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Elliptic curve domain parameters: the named curves by name, by key size or by their X9.62
 * encoding, and comparison of two domains.
 */
public final class EcParameterFactory {

    private EcParameterFactory() {
    }

    /** The NIST prime curve of the given key size in bits (192, 224, 256, 384 or 521). */
    public static ECParameterSpec getInstance(int keySize) throws UnsupportedECDomainException {
        switch (keySize) {
            case 192:
            case 224:
            case 256:
            case 384:
            case 521:
                return getInstance("secp" + keySize + "r1");
            default:
                throw new UnsupportedECDomainException("No named curve of " + keySize + " bits");
        }
    }

    /** The named curve (for example "secp256r1", "P-256" or "prime256v1"). */
    public static ECParameterSpec getInstance(String name) throws UnsupportedECDomainException {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(name));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new UnsupportedECDomainException("Unsupported EC domain '" + name + "': " + e.getMessage());
        }
    }

    /**
     * The domain of X9.62 Parameters (a named curve's OID, or explicit ECParameters), as
     * ECParameters.toASN1Object gives them.
     */
    public static ECParameterSpec getInstance(ASN1Object parameters) throws CodingException {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(DerCoder.encode(parameters));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new CodingException("Unsupported EC domain parameters: " + e.getMessage());
        }
    }

    /** True when both describe the same curve, generator, order and cofactor. */
    public static boolean isSameDomain(ECParameterSpec a, ECParameterSpec b) {
        return a.getCurve().equals(b.getCurve())
            && a.getGenerator().equals(b.getGenerator())
            && a.getOrder().equals(b.getOrder())
            && a.getCofactor() == b.getCofactor();
    }
}
