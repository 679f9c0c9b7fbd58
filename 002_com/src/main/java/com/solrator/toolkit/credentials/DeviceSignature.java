package com.solrator.toolkit.credentials;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * A signature made by the device that holds the private key (a PKCS#11 token, MS-CAPI): the data
 * is gathered here and handed to the device to sign. A public key (callers verify through the
 * "Entrust" provider by name, e.g. OCSP responses) is verified by the ordinary signature of the
 * same name from the other providers.
 */
abstract class DeviceSignature extends SignatureSpi
{
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    private Signature verifier;

    /** Takes the key, or refuses one the device does not hold. */
    abstract void initKey(PrivateKey privateKey) throws InvalidKeyException;

    /** The device's signature over the data. */
    abstract byte[] sign(byte[] input) throws SignatureException;

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
    {
        initKey(privateKey);
        data.reset();
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        String name = getClass().getSimpleName();
        try {
            verifier = Signature.getInstance(name.startsWith("Raw") ? "NONEwithRSA" : name);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        verifier.initVerify(publicKey);
        data.reset();
    }

    protected void engineUpdate(byte b)
    {
        data.write(b);
    }

    protected void engineUpdate(byte[] b, int off, int len)
    {
        data.write(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException
    {
        byte[] input = data.toByteArray();
        data.reset();
        return sign(input);
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException
    {
        verifier.update(data.toByteArray());
        data.reset();
        return verifier.verify(signature);
    }

    protected void engineSetParameter(String param, Object value)
    {
        throw new UnsupportedOperationException();
    }

    protected Object engineGetParameter(String param)
    {
        throw new UnsupportedOperationException();
    }
}
