package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.OldDistributionPoint;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.CRLDistributionPoints;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The CRL distribution points extension of the X.509 drafts (2.5.29.25), which certificates of
 * older CAs carry instead of the standard one: SEQUENCE OF OldDistributionPoint. Its
 * distribution points are OldDistributionPoint objects.
 */
public class OldCRLDistributionPoints extends CRLDistributionPoints {

    public static final ObjectID oid = new ObjectID("2.5.29.25", "OldCRLDistributionPoints");

    static {
        X509Extensions.register(oid, OldCRLDistributionPoints.class);
    }

    private ASN1Object value;

    private final Vector points = new Vector();

    public ObjectID getObjectID() {
        return oid;
    }

    /** @return the OldDistributionPoint objects. */
    public Enumeration getDistributionPoints() {
        return points.elements();
    }

    public void init(ASN1Object value) throws X509ExtensionException {
        this.value = value;
        points.clear();
        try {
            for (int i = 0; i < value.countComponents(); i++) {
                points.addElement(new OldDistributionPoint(value.getComponentAt(i)));
            }
        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        return value;
    }
}
