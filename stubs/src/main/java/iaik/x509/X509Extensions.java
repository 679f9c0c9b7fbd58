// Stand-in for the outside iaik library's iaik.x509.X509Extensions: a set of X.509 v3 extensions; hands on to BouncyCastle.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

/** X.509 extensions by OID, in the order added. Known OIDs decode to their own V3Extension class. */
public class X509Extensions {

    private static final Map<String, Supplier<V3Extension>> KNOWN = new java.util.HashMap<>();

    static {
        register(iaik.x509.extensions.KeyUsage.oid, iaik.x509.extensions.KeyUsage::new);
        register(iaik.x509.extensions.BasicConstraints.oid, iaik.x509.extensions.BasicConstraints::new);
        register(iaik.x509.extensions.SubjectKeyIdentifier.oid, iaik.x509.extensions.SubjectKeyIdentifier::new);
        register(iaik.x509.extensions.AuthorityKeyIdentifier.oid, iaik.x509.extensions.AuthorityKeyIdentifier::new);
        register(iaik.x509.extensions.ExtendedKeyUsage.oid, iaik.x509.extensions.ExtendedKeyUsage::new);
        register(iaik.x509.extensions.AuthorityInfoAccess.oid, iaik.x509.extensions.AuthorityInfoAccess::new);
        register(iaik.x509.extensions.SubjectInfoAccess.oid, iaik.x509.extensions.SubjectInfoAccess::new);
        register(iaik.x509.extensions.CRLDistributionPoints.oid, iaik.x509.extensions.CRLDistributionPoints::new);
        register(iaik.x509.extensions.FreshestCRL.oid, iaik.x509.extensions.FreshestCRL::new);
        register(iaik.x509.extensions.CertificatePolicies.oid, iaik.x509.extensions.CertificatePolicies::new);
        register(iaik.x509.extensions.PrivateKeyUsagePeriod.oid, iaik.x509.extensions.PrivateKeyUsagePeriod::new);
        register(iaik.x509.extensions.CRLNumber.oid, iaik.x509.extensions.CRLNumber::new);
        register(iaik.x509.extensions.DeltaCRLIndicator.oid, iaik.x509.extensions.DeltaCRLIndicator::new);
        register(iaik.x509.extensions.IssuingDistributionPoint.oid, iaik.x509.extensions.IssuingDistributionPoint::new);
        register(iaik.x509.extensions.ReasonCode.oid, iaik.x509.extensions.ReasonCode::new);
        register(iaik.x509.extensions.qualified.QCStatements.oid, iaik.x509.extensions.qualified.QCStatements::new);
        register(iaik.x509.ocsp.extensions.Nonce.oid, iaik.x509.ocsp.extensions.Nonce::new);
    }

    private static void register(ObjectID oid, Supplier<V3Extension> factory) {
        KNOWN.put(oid.getID(), factory);
    }

    /** Registers the class (with a public no-argument constructor) that an extension of this OID decodes to. */
    public static void register(ObjectID oid, Class<? extends V3Extension> type) {
        register(oid, () -> {
            try {
                return type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make a " + type.getName() + ": " + e);
            }
        });
    }

    private final Map<String, V3Extension> extensions = new LinkedHashMap<>();

    public X509Extensions() {
    }

    /** Extensions from their ASN.1 form (SEQUENCE OF Extension). */
    public X509Extensions(ASN1Object obj) throws X509ExtensionException {
        try {
            read(Extensions.getInstance(DerCoder.encode(obj)));
        } catch (RuntimeException e) {
            throw new X509ExtensionInitException("No X.509 extensions: " + e);
        }
    }

    X509Extensions(Extensions bc) throws X509ExtensionInitException {
        if (bc != null) read(bc);
    }

    private void read(Extensions bc) throws X509ExtensionInitException {
        for (ASN1ObjectIdentifier oid : bc.getExtensionOIDs()) {
            Extension e = bc.getExtension(oid);
            V3Extension ext = create(new ObjectID(oid.getId()), e.getExtnValue().getOctets());
            ext.setCritical(e.isCritical());
            extensions.put(oid.getId(), ext);
        }
    }

    /** The extension with the given OID among BouncyCastle extensions, decoded to its class, or null. */
    public static V3Extension get(Extensions bc, ObjectID oid) throws X509ExtensionInitException {
        Extension e = bc == null ? null : bc.getExtension(new ASN1ObjectIdentifier(oid.getID()));
        if (e == null) return null;
        V3Extension ext = create(oid, e.getExtnValue().getOctets());
        ext.setCritical(e.isCritical());
        return ext;
    }

    /** Decodes an extension value (the contents of extnValue) into the class registered for the OID. */
    public static V3Extension create(ObjectID oid, byte[] value) throws X509ExtensionInitException {
        Supplier<V3Extension> factory = KNOWN.get(oid.getID());
        V3Extension ext = factory != null ? factory.get() : new UnknownExtension(oid);
        try {
            ext.init(DerCoder.decode(value));
        } catch (CodingException | X509ExtensionException | RuntimeException e) {
            throw new X509ExtensionInitException("Cannot decode extension " + oid + ": " + e.getMessage());
        }
        return ext;
    }

    /** Adds the extension, replacing one with the same OID. */
    public boolean addExtension(V3Extension extension) throws X509ExtensionException {
        return extensions.put(extension.getObjectID().getID(), extension) == null;
    }

    public V3Extension getExtension(ObjectID oid) {
        return extensions.get(oid.getID());
    }

    /** The DER encoded extnValue OCTET STRING of the extension with the given dotted OID, or null. */
    public byte[] getExtensionValue(String oid) {
        V3Extension ext = extensions.get(oid);
        if (ext == null) return null;
        try {
            return new DEROctetString(DerCoder.encode(ext.toASN1Object())).getEncoded(ASN1Encoding.DER);
        } catch (X509ExtensionException | IOException e) {
            return null;
        }
    }

    public boolean hasExtensions() {
        return !extensions.isEmpty();
    }

    /** The ASN.1 form: SEQUENCE OF Extension. */
    public ASN1Object toASN1Object() throws X509ExtensionException {
        ExtensionsGenerator gen = new ExtensionsGenerator();
        try {
            for (V3Extension ext : extensions.values()) {
                gen.addExtension(new ASN1ObjectIdentifier(ext.getObjectID().getID()), ext.isCritical(),
                    DerCoder.encode(ext.toASN1Object()));
            }
            return DerCoder.decode(gen.generate().getEncoded(ASN1Encoding.DER));
        } catch (IOException | CodingException e) {
            throw new X509ExtensionException("Cannot encode extensions: " + e.getMessage());
        }
    }

    /** An extension of an OID without its own class: keeps the value. */
    static final class UnknownExtension extends V3Extension {
        private final ObjectID oid;
        private ASN1Object value;

        UnknownExtension(ObjectID oid) {
            this.oid = oid;
        }

        @Override
        public ObjectID getObjectID() {
            return oid;
        }

        @Override
        public void init(ASN1Object value) {
            this.value = value;
        }

        @Override
        public ASN1Object toASN1Object() {
            return value;
        }
    }
}
