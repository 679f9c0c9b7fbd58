package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Extensions;

/**
 * The private extension by which a CA permits the key of a certificate to be exported to a
 * PKCS#12 file; its presence is the permission (its value is NULL).
 */
public class PKCS12ExportPermission extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.32.1", "PKCS12ExportPermission");

    static {
        X509Extensions.register(oid, PKCS12ExportPermission.class);
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public void init(ASN1Object value) {
        // the presence of the extension is the permission
    }

    public ASN1Object toASN1Object() {
        return new NULL();
    }
}
