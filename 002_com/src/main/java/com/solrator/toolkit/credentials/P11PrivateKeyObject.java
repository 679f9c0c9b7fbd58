package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

/**
 * A PKCS#11 private key object: its id and usage (decrypt, sign), whether it may leave the card,
 * the key itself as the CA returned it encrypted, and the certificate object that goes with it.
 */
public final class P11PrivateKeyObject extends P11StorageObject
{
    private final byte[] id;
    private final boolean decrypt;
    private final boolean sign;
    private final boolean extractable;
    private final EntrustCertInfoId certDefnId;
    private final EncryptedValue encryptedKey;
    private final String streamKeyInfo;
    private P11X509CertificateObject certificateObject;

    P11PrivateKeyObject(String label, byte[] id, Boolean privateObject, Boolean decrypt, Boolean sign,
                        Boolean extractable, EntrustCertInfoId certDefnId, EncryptedValue encryptedKey,
                        String streamKeyInfo)
    {
        super(privateObject.booleanValue(), label);
        this.id = id;
        this.decrypt = decrypt.booleanValue();
        this.sign = sign.booleanValue();
        this.extractable = extractable.booleanValue();
        this.certDefnId = certDefnId;
        this.encryptedKey = encryptedKey;
        this.streamKeyInfo = streamKeyInfo;
    }

    public boolean isDecrypt()
    {
        return decrypt;
    }

    public boolean isSign()
    {
        return sign;
    }

    /** The private key as the CA returned it, encrypted for the local administrator's key; null for the card's own key. */
    public EncryptedValue getEncryptedKey()
    {
        return encryptedKey;
    }

    void setCertificateObject(P11X509CertificateObject certificateObject)
    {
        this.certificateObject = certificateObject;
    }
}
