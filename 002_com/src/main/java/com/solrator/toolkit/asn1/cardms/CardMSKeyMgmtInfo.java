package com.solrator.toolkit.asn1.cardms;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * The management information of one certificate stream on a card: the certificate type and
 * definition of the stream, its index, the latest certificate on the card, and the reason the
 * stream needs management (none when it does not).
 *
 * <pre>
 * CardMSKeyMgmtInfo ::= SEQUENCE {
 *     certTypeId     EntrustCertInfoId,
 *     certDefnId     EntrustCertInfoId,
 *     streamIndex    INTEGER OPTIONAL,
 *     latestCert     [0] Certificate OPTIONAL,
 *     mgmtReqReason  [1] EntrustEventReason OPTIONAL }
 * </pre>
 */
public class CardMSKeyMgmtInfo {

    private final EntrustCertInfoId certTypeId;
    private final EntrustCertInfoId certDefnId;
    private BigInteger streamIndex;
    private X509Certificate latestCert;
    private EntrustEventReason mgmtReqReason;

    public CardMSKeyMgmtInfo(ASN1Object obj) throws CodingException {
        if (obj.countComponents() < 2) {
            throw new CodingException("CardMSKeyMgmtInfo: certTypeId and certDefnId expected");
        }
        certTypeId = new EntrustCertInfoId(obj.getComponentAt(0));
        certDefnId = new EntrustCertInfoId(obj.getComponentAt(1));
        for (int i = 2; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            if (c instanceof INTEGER) {
                streamIndex = DerUtil.integer(c);
            } else if (DerUtil.tagOf(c) == 0) {
                latestCert = DerUtil.certificate(DerUtil.untag(c));
            } else if (DerUtil.tagOf(c) == 1) {
                mgmtReqReason = EntrustEventReason.decode(DerUtil.untag(c));
            } else {
                throw new CodingException("CardMSKeyMgmtInfo: unknown field");
            }
        }
    }

    public EntrustCertInfoId getCertTypeId() {
        return certTypeId;
    }

    public EntrustCertInfoId getCertDefnId() {
        return certDefnId;
    }

    /** The index of the stream, or null. */
    public BigInteger getStreamIndex() {
        return streamIndex;
    }

    /** The latest certificate of the stream on the card, or null. */
    public X509Certificate getLatestCert() {
        return latestCert;
    }

    /** Why the stream needs management, or null when it does not. */
    public EntrustEventReason getMgmtReqReason() {
        return mgmtReqReason;
    }

    public void setMgmtReqReason(EntrustEventReason mgmtReqReason) {
        this.mgmtReqReason = mgmtReqReason;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(certTypeId.toASN1Object());
        seq.addComponent(certDefnId.toASN1Object());
        if (streamIndex != null) {
            seq.addComponent(new INTEGER(streamIndex));
        }
        if (latestCert != null) {
            seq.addComponent(DerUtil.tag(0, latestCert.toASN1Object()));
        }
        if (mgmtReqReason != null) {
            seq.addComponent(DerUtil.tag(1, mgmtReqReason.toASN1Object()));
        }
        return seq;
    }
}
