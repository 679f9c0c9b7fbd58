// Stand-in for the outside iaik library's iaik.asn1.ObjectID, with the named OIDs the toolkit uses; hands on to BouncyCastle.
package iaik.asn1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/** ASN.1 OBJECT IDENTIFIER with an optional name and short name. OIDs given a name are registered under it. */
public class ObjectID extends ASN1Object {

    private static final Map<String, String[]> NAMES = new ConcurrentHashMap<>();

    /**
     * This stub declares only the named OIDs listed here, while the iaik ObjectID class declares
     * many more, such as countryName and the other X.500 name attribute types.
     */
    public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
    public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");
    public static final ObjectID OCSP = new ObjectID("1.3.6.1.5.5.7.48.1", "OCSP");
    public static final ObjectID caIssuers = new ObjectID("1.3.6.1.5.5.7.48.2", "caIssuers");
    public static final ObjectID caRepository = new ObjectID("1.3.6.1.5.5.7.48.5", "caRepository");
    public static final ObjectID extensionRequest = new ObjectID("1.2.840.113549.1.9.14", "extensionRequest");
    public static final ObjectID pkcs12_keyBag = new ObjectID("1.2.840.113549.1.12.10.1.1", "keyBag");
    public static final ObjectID pkcs12_pkcs8ShroudedKeyBag =
        new ObjectID("1.2.840.113549.1.12.10.1.2", "pkcs8ShroudedKeyBag");
    public static final ObjectID pkcs12_certBag = new ObjectID("1.2.840.113549.1.12.10.1.3", "certBag");

    /** Algorithm OIDs. */
    public static final class Algorithms {
        private Algorithms() {
        }

        /** Loading this class registers its names. */
        static void load() {
        }

        public static final ObjectID rsaEncryption = new ObjectID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA");
        public static final ObjectID md2WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.2", "md2WithRSAEncryption");
        public static final ObjectID md5WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.4", "md5WithRSAEncryption");
        public static final ObjectID sha1WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");
        public static final ObjectID id_rsassa_pss = new ObjectID("1.2.840.113549.1.1.10", "RSASSA-PSS");
        public static final ObjectID sha256WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption");
        public static final ObjectID sha384WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.12", "sha384WithRSAEncryption");
        public static final ObjectID sha512WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.13", "sha512WithRSAEncryption");
        public static final ObjectID sha224WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.14", "sha224WithRSAEncryption");
        public static final ObjectID id_ea_rsa = new ObjectID("2.5.8.1.1", "id-ea-rsa");
        public static final ObjectID dsa = new ObjectID("1.3.14.3.2.12", "dsa");
        public static final ObjectID dsaWithSHA = new ObjectID("1.3.14.3.2.13", "dsaWithSHA");
        public static final ObjectID dsaWithSHA1 = new ObjectID("1.3.14.3.2.27", "dsaWithSHA1");
        public static final ObjectID id_dsa = new ObjectID("1.2.840.10040.4.1", "id-dsa");
        public static final ObjectID id_dsa_with_sha1 = new ObjectID("1.2.840.10040.4.3", "id-dsa-with-sha1");
        public static final ObjectID id_ecPublicKey = new ObjectID("1.2.840.10045.2.1", "id-ecPublicKey");
        public static final ObjectID ecdsaWithSHA1 = new ObjectID("1.2.840.10045.4.1", "ecdsa-with-SHA1");
        public static final ObjectID ecdsa_with_Recommended = new ObjectID("1.2.840.10045.4.2", "ecdsa-with-Recommended");
        public static final ObjectID ecdsa_with_Specified = new ObjectID("1.2.840.10045.4.3", "ecdsa-with-Specified");
        public static final ObjectID ecdsa_with_Sha224 = new ObjectID("1.2.840.10045.4.3.1", "ecdsa-with-SHA224");
        public static final ObjectID ecdsa_with_Sha256 = new ObjectID("1.2.840.10045.4.3.2", "ecdsa-with-SHA256");
        public static final ObjectID ecdsa_with_Sha384 = new ObjectID("1.2.840.10045.4.3.3", "ecdsa-with-SHA384");
        public static final ObjectID ecdsa_with_Sha512 = new ObjectID("1.2.840.10045.4.3.4", "ecdsa-with-SHA512");
        public static final ObjectID dhSinglePass_stdDH_sha1kdf_scheme =
            new ObjectID("1.3.133.16.840.63.0.2", "dhSinglePass-stdDH-sha1kdf-scheme");
        public static final ObjectID dhSinglePass_cofactorDH_sha1kdf_scheme =
            new ObjectID("1.3.133.16.840.63.0.3", "dhSinglePass-cofactorDH-sha1kdf-scheme");
        /** The CMP key establishment by standard ECDH with the X9.63 SHA-1 KDF: the scheme above, under a second name. */
        public static final ObjectID id_PKIXCMP_stdECDHwithX963SHA1 = dhSinglePass_stdDH_sha1kdf_scheme;
        public static final ObjectID md2 = new ObjectID("1.2.840.113549.2.2", "md2", "MD2");
        public static final ObjectID md5 = new ObjectID("1.2.840.113549.2.5", "md5", "MD5");
        public static final ObjectID id_sha1 = new ObjectID("1.3.14.3.2.26", "sha1", "SHA-1");
        public static final ObjectID id_sha256 = new ObjectID("2.16.840.1.101.3.4.2.1", "sha256", "SHA-256");
        public static final ObjectID id_sha384 = new ObjectID("2.16.840.1.101.3.4.2.2", "sha384", "SHA-384");
        public static final ObjectID id_sha512 = new ObjectID("2.16.840.1.101.3.4.2.3", "sha512", "SHA-512");
        public static final ObjectID id_sha224 = new ObjectID("2.16.840.1.101.3.4.2.4", "sha224", "SHA-224");
        public static final ObjectID rc2CBC = new ObjectID("1.2.840.113549.3.2", "RC2-CBC");
        public static final ObjectID rc4 = new ObjectID("1.2.840.113549.3.4", "RC4");
        public static final ObjectID des_EDE3_CBC = new ObjectID("1.2.840.113549.3.7", "DES-EDE3-CBC");
        public static final ObjectID desCBC = new ObjectID("1.3.14.3.2.7", "DES-CBC");
        public static final ObjectID ideaCBC = new ObjectID("1.3.6.1.4.1.188.7.1.1.2", "IDEA-CBC");
        public static final ObjectID cast3CBC = new ObjectID("1.2.840.113533.7.66.3", "CAST3-CBC");
        public static final ObjectID cast5CBC = new ObjectID("1.2.840.113533.7.66.10", "CAST5-CBC");
        public static final ObjectID id_aes128_ECB = new ObjectID("2.16.840.1.101.3.4.1.1", "AES128-ECB");
        public static final ObjectID id_aes128_CBC = new ObjectID("2.16.840.1.101.3.4.1.2", "AES128-CBC");
        public static final ObjectID id_aes128_wrap = new ObjectID("2.16.840.1.101.3.4.1.5", "AES128-Wrap");
        public static final ObjectID id_aes192_ECB = new ObjectID("2.16.840.1.101.3.4.1.21", "AES192-ECB");
        public static final ObjectID id_aes192_CBC = new ObjectID("2.16.840.1.101.3.4.1.22", "AES192-CBC");
        public static final ObjectID id_aes192_wrap = new ObjectID("2.16.840.1.101.3.4.1.25", "AES192-Wrap");
        public static final ObjectID id_aes256_ECB = new ObjectID("2.16.840.1.101.3.4.1.41", "AES256-ECB");
        public static final ObjectID id_aes256_CBC = new ObjectID("2.16.840.1.101.3.4.1.42", "AES256-CBC");
        public static final ObjectID id_aes256_wrap = new ObjectID("2.16.840.1.101.3.4.1.45", "AES256-Wrap");
    }

    /** Certificate definition attributes of the CA's policy certificates. */
    public static final class EntrustCertDefn {
        private EntrustCertDefn() {
        }

        /** The key usage the CA puts in the certificates of a definition (as the toolkit's settings name it). */
        public static final ObjectID keyUsagePolicy =
            new ObjectID("2.16.840.1.114027.31.1", "entrustCertDefnKeyUsagePolicy");
    }

    private final String id;
    private final String name;
    private final String shortName;

    /** An OID; its name and short name are the registered ones, else the OID string. */
    public ObjectID(String id) {
        Algorithms.load();
        this.id = new ASN1ObjectIdentifier(id).getId();
        String[] known = NAMES.get(this.id);
        this.name = known == null ? this.id : known[0];
        this.shortName = known == null || known[1] == null ? this.id : known[1];
    }

    public ObjectID(String id, String name) {
        this(id, name, null);
    }

    /**
     * An OID with a name and short name (an absent one is the OID string); a non-empty name is registered for this
     * OID unless one is already.
     */
    public ObjectID(String id, String name, String shortName) {
        this.id = new ASN1ObjectIdentifier(id).getId();
        this.name = name == null ? this.id : name;
        this.shortName = shortName == null ? this.id : shortName;
        if (name != null && name.length() > 0) {
            NAMES.putIfAbsent(this.id, new String[] {name, shortName});
        }
    }

    /** The dotted OID string. */
    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public ASN getAsnType() {
        return ASN.ObjectID;
    }

    /** The dotted OID string. */
    @Override
    public Object getValue() {
        return id;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new ASN1ObjectIdentifier(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name != null && name.length() > 0 ? name : id;
    }
}
