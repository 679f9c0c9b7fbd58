package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

/**
 * A PKCS#11 X.509 certificate object: the DER certificate with its subject and id, and the
 * certificate stream (definition and stream key) it belongs to.
 */
public final class P11X509CertificateObject extends P11StorageObject
{
    private final byte[] subject;
    private final byte[] id;
    private final byte[] value;
    private final EntrustCertInfoId certDefnId;
    private final String streamKeyInfo;

    P11X509CertificateObject(boolean privateObject, String label, byte[] subject, byte[] id, byte[] value,
                             EntrustCertInfoId certDefnId, String streamKeyInfo)
    {
        super(privateObject, label);
        this.subject = subject;
        this.id = id;
        this.value = value;
        this.certDefnId = certDefnId;
        this.streamKeyInfo = streamKeyInfo;
    }

    /** The DER encoding of the certificate. */
    public byte[] getValue()
    {
        return value;
    }
}
