package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;

/**
 * What the administrator (RA) signs to vouch for a request: the RA's certificate and a hash of the
 * request's header and body as they stand.
 *
 * <pre>
 * EntrustProofOfRAInfo ::= SEQUENCE {
 *     raCert   Certificate,
 *     hashAlg  AlgorithmIdentifier,
 *     hash     OCTET STRING }   -- over the DER SEQUENCE { header, body }
 * </pre>
 */
public class EntrustProofOfRAInfo {

    private final X509Certificate raCert;
    private final AlgorithmID hashAlg;
    private final byte[] hash;

    public EntrustProofOfRAInfo(X509Certificate raCert, AlgorithmID hashAlg, PKIHeader header, PKIBody body)
            throws NoSuchAlgorithmException {
        this.raCert = raCert;
        this.hashAlg = hashAlg;
        hash = hashAlg.getMessageDigestInstance().digest(DerCoder.encode(new PKIMessage(header, body).toASN1Object()));
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(raCert.toASN1Object());
        seq.addComponent(hashAlg.toASN1Object());
        seq.addComponent(new OCTET_STRING(hash));
        return seq;
    }
}
