package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;
import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ObjectID;

import java.security.PublicKey;

/**
 * The control giving the key the CA encrypts its answers for (id-regCtrl-protocolEncrKey); its
 * value is a SubjectPublicKeyInfo.
 */
public class ProtocolEncrKey extends AttributeTypeAndValue {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.6", "protocolEncrKey");

    public ProtocolEncrKey(PublicKey key) {
        super(oid, DerUtil.publicKeyInfo(key));
    }
}
