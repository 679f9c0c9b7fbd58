package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.security.PublicKey;

/**
 * What a signature proof of possession signs: the public key, and the requester named either by a
 * password-based MAC over the key or by name.
 *
 * <pre>
 * POPOSigningKeyInput ::= SEQUENCE {
 *     authInfo  CHOICE {
 *         sender        [0] GeneralName,
 *         publicKeyMAC  PKMACValue },
 *     publicKey SubjectPublicKeyInfo }
 * </pre>
 * GeneralName being a CHOICE, its tag is EXPLICIT.
 */
public class POPOSigningKeyInput {

    private final ASN1Object authInfo;
    private final PublicKey publicKey;

    public POPOSigningKeyInput(PKMACValue publicKeyMAC, PublicKey publicKey) {
        this.authInfo = publicKeyMAC.toASN1Object();
        this.publicKey = publicKey;
    }

    public POPOSigningKeyInput(GeneralName sender, PublicKey publicKey) {
        this.authInfo = DerUtil.tag(0, sender.toASN1Object());
        this.publicKey = publicKey;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(authInfo);
        seq.addComponent(DerUtil.publicKeyInfo(publicKey));
        return seq;
    }
}
