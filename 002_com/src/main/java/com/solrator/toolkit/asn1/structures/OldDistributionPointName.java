package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

/**
 * The name of a distribution point in the old CRL distribution points extension: a full name,
 * or a name relative to the certificate issuer (whose RDNs are appended to the issuer's name).
 * <pre>
 * OldDistributionPointName ::= CHOICE {
 *   fullName                [0] Name,
 *   nameRelativeToCRLIssuer [1] Name }
 * </pre>
 */
public class OldDistributionPointName {

    private final Name name;

    private final boolean relative;

    public OldDistributionPointName(ASN1Object obj) throws CodingException {
        if (!(obj instanceof CON_SPEC) || ((CON_SPEC) obj).getTag() > 1) {
            throw new CodingException("OldDistributionPointName: [0] or [1] expected");
        }
        relative = ((CON_SPEC) obj).getTag() == 1;
        name = new Name((ASN1Object) ((CON_SPEC) obj).getValue());
    }

    /** The full name, or the RDNs to append to the issuer's name when relative. */
    public Name getDistributionPointName() {
        return name;
    }

    /** Whether the name is relative to the certificate issuer. */
    public boolean getRelativeFlag() {
        return relative;
    }
}
