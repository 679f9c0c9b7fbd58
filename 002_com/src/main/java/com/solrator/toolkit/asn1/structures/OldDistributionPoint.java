/*
 * Parses an old CRL distribution point SEQUENCE. Its first component must carry a [0]
 * context-specific tag. The tagged value goes to OldDistributionPointName, which decides between a
 * full name and an issuer-relative name.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * A distribution point of the old CRL distribution points extension.
 * <pre>
 * OldDistributionPoint ::= SEQUENCE {
 *   distributionPoint [0] OldDistributionPointName }
 * </pre>
 */
public class OldDistributionPoint {

    private final OldDistributionPointName distributionPoint;

    public OldDistributionPoint(ASN1Object obj) throws CodingException {
        // Only component 0 is read, so any later components are ignored. An empty sequence, an
        // untagged first component or a tag other than 0 fails here.
        if (obj.countComponents() < 1 || !(obj.getComponentAt(0) instanceof CON_SPEC)
                || ((CON_SPEC) obj.getComponentAt(0)).getTag() != 0) {
            throw new CodingException("OldDistributionPoint: distributionPoint [0] expected");
        }
        distributionPoint = new OldDistributionPointName((ASN1Object) ((CON_SPEC) obj.getComponentAt(0)).getValue());
    }

    public OldDistributionPointName getDistributionPoint() {
        return distributionPoint;
    }
}
