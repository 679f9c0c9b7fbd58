package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * The control saying whether the CA publishes the certificate (id-regCtrl-pkiPublicationInfo).
 *
 * <pre>
 * PKIPublicationInfo ::= SEQUENCE {
 *     action    INTEGER { dontPublish (0), pleasePublish (1) },
 *     pubInfos  SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
 * </pre>
 */
public class PKIPublicationInfo extends AttributeTypeAndValue {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.3", "pkiPublicationInfo");

    public PKIPublicationInfo(boolean pleasePublish) {
        super(oid, action(pleasePublish));
    }

    private static SEQUENCE action(boolean pleasePublish) {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(pleasePublish ? 1 : 0));
        return seq;
    }
}
