package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.List;

/**
 * Proof that the client could decrypt the encrypted certificates it was sent: their hashes, a
 * general information value of the confirmation header.
 *
 * <pre>
 * EntrustEncCertPOP ::= SEQUENCE OF EntrustCertHash
 * </pre>
 */
public class EntrustEncCertPOP {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.12", "entrustEncCertPOP");

    private final List<EntrustCertHash> hashes = new ArrayList<EntrustCertHash>();

    public EntrustEncCertPOP(EntrustCertHash hash) {
        hashes.add(hash);
    }

    public void addEncCertPOP(EntrustCertHash hash) {
        hashes.add(hash);
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (EntrustCertHash hash : hashes) {
            seq.addComponent(hash.toASN1Object());
        }
        return seq;
    }
}
