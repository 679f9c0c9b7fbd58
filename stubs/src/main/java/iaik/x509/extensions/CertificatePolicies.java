// Stand-in for the outside iaik library's iaik.x509.extensions.CertificatePolicies (RFC 5280).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/** Certificate policies. */
public class CertificatePolicies extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

    private ASN1Object value;
    private PolicyInformation[] policies = new PolicyInformation[0];

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    public PolicyInformation[] getPolicyInformation() {
        return policies;
    }

    @Override
    public void init(ASN1Object value) throws X509ExtensionException {
        this.value = value;
        policies = new PolicyInformation[value.countComponents()];
        try {
            for (int i = 0; i < policies.length; i++) policies[i] = new PolicyInformation(value.getComponentAt(i));
        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return value;
    }
}
