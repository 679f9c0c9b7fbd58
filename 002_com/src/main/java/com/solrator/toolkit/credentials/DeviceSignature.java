package com.solrator.toolkit.credentials;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * A signature made by the device that holds the private key (a PKCS#11 token, MS-CAPI): the data
 * is gathered here and handed to the device to sign. Verification is done with the certificate's
 * public key, so only signing is offered.
 */
abstract class DeviceSignature extends SignatureSpi
{
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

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
        throw new InvalidKeyException("Device signatures are verified with the public key's own provider");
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
        throw new SignatureException("Device signatures are verified with the public key's own provider");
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
