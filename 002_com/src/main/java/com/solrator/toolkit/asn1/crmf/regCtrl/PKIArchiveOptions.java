package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;
import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.asn1.ObjectID;

/**
 * The control asking the CA to archive a private key (id-regCtrl-pkiArchiveOptions).
 *
 * <pre>
 * PKIArchiveOptions ::= CHOICE {
 *     encryptedPrivKey     [0] EncryptedKey,   -- the key, encrypted for the CA
 *     keyGenParameters     [1] OCTET STRING,
 *     archiveRemGenPrivKey [2] BOOLEAN }       -- archive a key the CA generates
 * </pre>
 */
public class PKIArchiveOptions extends AttributeTypeAndValue {

    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.4", "pkiArchiveOptions");

    /** Choice 0: the private key, encrypted. */
    public PKIArchiveOptions(int choice, EncryptedValue encryptedPrivKey) {
        super(oid, DerUtil.tag(check(choice, 0), encryptedPrivKey.toASN1Object()));
    }

    /** Choice 2: whether the CA archives the private key it generates. */
    public PKIArchiveOptions(int choice, Boolean archiveRemGenPrivKey) {
        super(oid, DerUtil.implicit(check(choice, 2), DerUtil.bool(archiveRemGenPrivKey.booleanValue())));
    }

    private static int check(int choice, int expected) {
        if (choice != expected) {
            throw new IllegalArgumentException("PKIArchiveOptions choice " + choice + " does not take this value");
        }
        return choice;
    }
}
