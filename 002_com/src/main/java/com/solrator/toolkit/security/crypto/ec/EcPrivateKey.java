package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An EC private key decoded from its PKCS#8 encoding. The format name it reports can be set:
 * "PKCS#8", or "PKCS#8-Entrust" for keys kept in the toolkit's own stores; the encoding is the
 * PKCS#8 one either way.
 */
public class EcPrivateKey implements ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private final byte[] encoding;
    private final BigInteger s;
    private final ECParameterSpec params;
    private String format = "PKCS#8";

    public EcPrivateKey(byte[] pkcs8) throws InvalidKeyException {
        try {
            ECPrivateKey key = (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            this.encoding = pkcs8.clone();
            this.s = key.getS();
            this.params = key.getParams();
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid PKCS#8 EC private key: " + e.getMessage(), e);
        }
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public byte[] getEncoded() {
        return encoding.clone();
    }
}
