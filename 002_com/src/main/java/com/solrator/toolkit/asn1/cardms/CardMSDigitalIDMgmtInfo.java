package com.solrator.toolkit.asn1.cardms;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The management information of a digital identity on a card: its key format and Entrust ID, the
 * user, the user's certificate type, whether the card's certificate store needs synchronizing,
 * and the management information of each certificate stream.
 *
 * <pre>
 * CardMSDigitalIDMgmtInfo ::= SEQUENCE {
 *     formatId        UTF8String,
 *     entrustId       UTF8String,
 *     userDN          Name,
 *     certTypeId      EntrustCertInfoId,
 *     certStoreSynch  BOOLEAN,
 *     keyMgmtInfo     SEQUENCE OF CardMSKeyMgmtInfo }
 * </pre>
 */
public class CardMSDigitalIDMgmtInfo {

    private final String formatId;
    private final String entrustId;
    private final Name userDN;
    private final EntrustCertInfoId certTypeId;
    private boolean certStoreSynch;
    private final List<CardMSKeyMgmtInfo> keyMgmtInfo = new ArrayList<CardMSKeyMgmtInfo>();

    public CardMSDigitalIDMgmtInfo(ASN1Object obj) throws CodingException {
        if (obj.countComponents() != 6) {
            throw new CodingException("CardMSDigitalIDMgmtInfo: six fields expected");
        }
        formatId = DerUtil.string(obj.getComponentAt(0));
        entrustId = DerUtil.string(obj.getComponentAt(1));
        userDN = new Name(obj.getComponentAt(2));
        certTypeId = new EntrustCertInfoId(obj.getComponentAt(3));
        certStoreSynch = DerUtil.booleanValue(obj.getComponentAt(4));
        ASN1Object streams = obj.getComponentAt(5);
        for (int i = 0; i < streams.countComponents(); i++) {
            keyMgmtInfo.add(new CardMSKeyMgmtInfo(streams.getComponentAt(i)));
        }
    }

    public String getFormatId() {
        return formatId;
    }

    public String getEntrustId() {
        return entrustId;
    }

    public Name getUserDN() {
        return userDN;
    }

    public EntrustCertInfoId getCertTypeId() {
        return certTypeId;
    }

    public boolean isCertStoreSynch() {
        return certStoreSynch;
    }

    public void setCertStoreSynch(boolean certStoreSynch) {
        this.certStoreSynch = certStoreSynch;
    }

    /** The CardMSKeyMgmtInfo of each stream. */
    public Iterator getKeyMgmtInfo() {
        return keyMgmtInfo.iterator();
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new UTF8String(formatId));
        seq.addComponent(new UTF8String(entrustId));
        seq.addComponent(userDN.toASN1Object());
        seq.addComponent(certTypeId.toASN1Object());
        seq.addComponent(DerUtil.bool(certStoreSynch));
        SEQUENCE streams = new SEQUENCE();
        for (CardMSKeyMgmtInfo info : keyMgmtInfo) {
            streams.addComponent(info.toASN1Object());
        }
        seq.addComponent(streams);
        return seq;
    }
}
