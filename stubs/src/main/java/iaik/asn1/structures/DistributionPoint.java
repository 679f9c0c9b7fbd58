// Stand-in for the outside iaik library's iaik.asn1.structures.DistributionPoint (RFC 5280); hands on to BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.DistributionPointName;

/** A CRL distribution point: its name (GeneralNames, or an RDN relative to the CRL issuer) and its CRL issuer. */
public class DistributionPoint implements ASN1Type {

    private org.bouncycastle.asn1.x509.DistributionPoint dp;
    private ASN1Type name;
    private GeneralNames crlIssuer;

    public DistributionPoint(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** The distribution point name: GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer); null if absent. */
    public ASN1Type getDistributionPointName() {
        return name;
    }

    /** The CRL issuer, or null. */
    public GeneralNames getCrlIssuer() {
        return crlIssuer;
    }

    /** The iaik form of a BouncyCastle DistributionPointName. */
    public static ASN1Type name(DistributionPointName dpn) throws CodingException {
        if (dpn == null) return null;
        if (dpn.getType() == DistributionPointName.FULL_NAME) return new GeneralNames(asn1(dpn.getName()));
        return new RDN(asn1(dpn.getName()));
    }

    private static ASN1Object asn1(ASN1Encodable bc) throws CodingException {
        try {
            return DerCoder.decode(bc.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new CodingException(e.toString());
        }
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        try {
            dp = org.bouncycastle.asn1.x509.DistributionPoint.getInstance(
                org.bouncycastle.asn1.ASN1Sequence.getInstance(DerCoder.encode(obj)));
            name = name(dp.getDistributionPoint());
            crlIssuer = dp.getCRLIssuer() == null ? null : new GeneralNames(asn1(dp.getCRLIssuer()));
        } catch (RuntimeException e) {
            throw new CodingException("No DistributionPoint: " + e);
        }
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        return asn1(dp);
    }
}
