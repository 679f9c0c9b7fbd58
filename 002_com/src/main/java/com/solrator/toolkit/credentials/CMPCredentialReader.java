package com.solrator.toolkit.credentials;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class provides the public interface to a GKM&reg; (CMPv1) Credential source.
 * <p>
 * GKM&reg; clients use a Reference Number and an Authorization Code to fetch their credential from a GKM&reg; server.
 */
public abstract class CMPCredentialReader extends CredentialReader
{
    /**
     * Identifies an RSA signature certificate.
     */
    public static final int RSASignature = 0x00;

    /**
     * Identifies a DSA signature certificate.
     */
    public static final int DSASignature = 0x01;

    /**
     * Identifies an ECDSA signature certificate.
     */
    public static final int ECDSASignature = 0x02;

    /**
     * Identifies the PKIX4 transaction protocol version.
     */
    public static final int PKIX4Version = 0x04;

    /**
     * Identifies the PKIX5 transaction protocol version.
     */
    public static final int PKIX5Version = 0x05;
    
    /**
     * The software and token subclass constructors set this to the same object they assign to
     * engine. The setters below forward to it, so it must be set before any of them is called.
     */
    BaseCredentialReader delegate;
    
    /**
     * Override the automatic selection of the CMPv1 protocol version to use when communicating with the GKM server.
     * <p>
     * @param forceV1 If true, a version 1 key pair is forced.
     */
    public final void setForceV1KeyPair( boolean forceV1 )
    {
        delegate.setAltProtocol(forceV1);
    }

    /**
     * Package-internal; forwards the flag to the delegate's retry-protocol setting.
     */
    void applyForceV1KeyPair(boolean forceV1)
    {
        delegate.setRetryProtocol(forceV1);
    }
    
    /**
     * Set the algorithm parameters for client-side key generation.
     */
    public final void setClientKeyGenParams(AlgorithmParameterSpec params)
    {
        delegate.putAlgorithmSpec(params);
    }
}
