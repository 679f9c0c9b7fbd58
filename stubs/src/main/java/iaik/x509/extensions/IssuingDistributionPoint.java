// Stand-in for the outside iaik library's iaik.x509.extensions.IssuingDistributionPoint; hands on to BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Arrays;

/** The issuing distribution point of a CRL. */
public class IssuingDistributionPoint extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");

    private ASN1Object value;
    private org.bouncycastle.asn1.x509.IssuingDistributionPoint idp;
    private ASN1Type name;

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    /** GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer); null if absent. */
    public ASN1Type getDistributionPointName() {
        return name;
    }

    public boolean getIndirectCRL() {
        return idp.isIndirectCRL();
    }

    public boolean getOnlyContainsUserCerts() {
        return idp.onlyContainsUserCerts();
    }

    public boolean getOnlyContainsCaCerts() {
        return idp.onlyContainsCACerts();
    }

    public boolean getOnlyContainsAttributeCerts() {
        return idp.onlyContainsAttributeCerts();
    }

    @Override
    public void init(ASN1Object value) throws X509ExtensionException {
        this.value = value;
        idp = org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(BcExtension.der(value));
        try {
            name = DistributionPoint.name(idp.getDistributionPoint());
        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }

    /** Equal when the encodings are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof IssuingDistributionPoint
            && Arrays.equals(DerCoder.encode(((IssuingDistributionPoint) o).value), DerCoder.encode(value));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(DerCoder.encode(value));
    }
}
