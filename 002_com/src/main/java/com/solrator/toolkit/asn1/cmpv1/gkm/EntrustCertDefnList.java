package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.asn1.crmf.CertId;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * The certificate type and definition of each certificate a key recovery response returns, a
 * general information value of the response header.
 *
 * <pre>
 * EntrustCertDefnList ::= SEQUENCE OF EntrustNewCertDefn
 * </pre>
 */
public class EntrustCertDefnList {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.2", "entrustCertDefnList");

    private final EntrustNewCertDefn[] entries;

    public EntrustCertDefnList(ASN1Object obj) throws CodingException {
        entries = new EntrustNewCertDefn[obj.countComponents()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new EntrustNewCertDefn(obj.getComponentAt(i));
        }
    }

    /** The entry of the given certificate, or null. */
    public EntrustNewCertDefn getReturnedCertInfo(CertId certId) {
        for (EntrustNewCertDefn entry : entries) {
            if (entry.getCertId().equals(certId)) {
                return entry;
            }
        }
        return null;
    }
}
