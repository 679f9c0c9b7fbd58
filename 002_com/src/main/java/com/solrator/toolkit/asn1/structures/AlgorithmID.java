package com.solrator.toolkit.asn1.structures;

import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;
import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

/**
 * The toolkit's AlgorithmIdentifier (an OID and optional parameters) with the JCA names of the
 * algorithms it knows, grouped by use: MessageDigestAlgs, SignatureAlgs, CipherAlgs and MacAlgs.
 * An identifier made from any OID finds its JCA names through the known identifiers of that OID.
 *
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 *         algorithm       OBJECT IDENTIFIER,
 *         parameters      ANY DEFINED BY algorithm OPTIONAL
 * }
 * </pre>
 */
public class AlgorithmID implements Cloneable {

    /** OID string to {JCA algorithm name, JCA key name, symmetric key size in bits}. */
    private static final Map<String, String[]> JCA_NAMES = new HashMap<String, String[]>();

    static {
        // The known identifiers register their JCA names as their classes load: load them all
        // before any lookup. The symmetric content encryption algorithms have no constants.
        Object[] loaded = {MessageDigestAlgs.md2, SignatureAlgs.md2WithRSAEncryption, CipherAlgs.rsaEncryption, MacAlgs.desMAC};
        register(ObjectID.Algorithms.des_EDE3_CBC, "DESede/CBC/PKCS5Padding", "DESede", 192);
        register(ObjectID.Algorithms.cast5CBC, "CAST5/CBC/PKCS5Padding", "CAST5", 128);
        register(ObjectID.Algorithms.id_aes128_CBC, "AES/CBC/PKCS5Padding", "AES", 128);
        register(ObjectID.Algorithms.id_aes192_CBC, "AES/CBC/PKCS5Padding", "AES", 192);
        register(ObjectID.Algorithms.id_aes256_CBC, "AES/CBC/PKCS5Padding", "AES", 256);
    }

    private ObjectID algorithm;

    private ASN1Object parameters;

    public AlgorithmID(ObjectID algorithm) {
        this.algorithm = algorithm;
    }

    public AlgorithmID(ObjectID algorithm, ASN1Object parameters) {
        this.algorithm = algorithm;
        this.parameters = parameters;
    }

    AlgorithmID(String oid, String name, String jcaAlgName, String jcaKeyName, int keySize) {
        this(new ObjectID(oid, name), jcaAlgName, jcaKeyName, keySize);
    }

    AlgorithmID(ObjectID oid, String jcaAlgName, String jcaKeyName, int keySize) {
        this(oid);
        register(oid, jcaAlgName, jcaKeyName, keySize);
    }

    private static void register(ObjectID oid, String jcaAlgName, String jcaKeyName, int keySize) {
        JCA_NAMES.put(oid.getID(), new String[] {jcaAlgName, jcaKeyName, String.valueOf(keySize)});
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /** The parameters, or null when absent. */
    public ASN1Object getParameters() {
        return parameters;
    }

    public void setParameters(ASN1Object parameters) {
        this.parameters = parameters;
    }

    /** True when the other identifier names the same OID; parameters are not compared. */
    public boolean equalOIDs(AlgorithmID other) {
        return other != null && algorithm.equals(other.algorithm);
    }

    private String[] names() throws NoSuchAlgorithmException {
        String[] names = JCA_NAMES.get(algorithm.getID());
        if (names == null) {
            throw new NoSuchAlgorithmException("Unknown algorithm: " + toMessageString());
        }
        return names;
    }

    /** The JCA name of the algorithm, or null when the OID is not known. */
    public String getJCAAlgName() {
        String[] names = JCA_NAMES.get(algorithm.getID());
        return names == null ? null : names[0];
    }

    /** The JCA name of the algorithm's keys ("RSA", "AES", ...), or null when not known. */
    public String getJCAKeyName() {
        String[] names = JCA_NAMES.get(algorithm.getID());
        return names == null ? null : names[1];
    }

    /** The key size in bits of a symmetric algorithm. */
    public int getSymmetricKeySize() throws NoSuchAlgorithmException {
        int size = Integer.parseInt(names()[2]);
        if (size <= 0) {
            throw new NoSuchAlgorithmException("Not a symmetric algorithm with a fixed key size: " + toMessageString());
        }
        return size;
    }

    public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
        return SecureUtils.getMessageDigest(names()[0]);
    }

    public Signature getSignatureInstance() throws NoSuchAlgorithmException {
        return SecureUtils.getSignature(names()[0]);
    }

    public Cipher getCipherInstance() throws NoSuchAlgorithmException {
        try {
            return SecureUtils.getCipher(names()[0]);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (java.security.GeneralSecurityException e) {
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(e.getMessage()).initCause(e);
        }
    }

    public Mac getMacInstance() throws NoSuchAlgorithmException {
        return Mac.getInstance(names()[0]);
    }

    public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
        KeyGenerator generator = SecureUtils.getKeyGenerator(names()[1]);
        int size = Integer.parseInt(names()[2]);
        if (size > 0) {
            generator.init(size);
        }
        return generator;
    }

    /**
     * The parameters as JCA AlgorithmParameters of the algorithm, or null when absent or NULL.
     */
    public AlgorithmParameters getParametersAsAlgorithmParameters() throws NoSuchAlgorithmException {
        if (parameters == null || parameters.isA(ASN.NULL)) {
            return null;
        }
        String name = names()[0];
        int slash = name.indexOf('/');
        AlgorithmParameters params = SecureUtils.getAlgorithmParameters(slash < 0 ? name : name.substring(0, slash));
        try {
            params.init(DerCoder.encode(parameters));
        } catch (java.io.IOException e) {
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException("Invalid parameters for " + toMessageString()).initCause(e);
        }
        return params;
    }

    /**
     * The parameters as a JCA spec: an OCTET STRING is an IV, RSASSA-PSS parameters an
     * RsaPssParameterSpec, CAST5 MAC parameters (a SEQUENCE ending in the key length) a
     * CAST128MacParameterSpec; absent or NULL parameters give null.
     */
    public AlgorithmParameterSpec getAlgorithmParameterSpec() throws InvalidAlgorithmParameterException {
        if (parameters == null || parameters.isA(ASN.NULL)) {
            return null;
        }
        if (parameters.isA(ASN.OCTET_STRING)) {
            return new IvParameterSpec((byte[]) parameters.getValue());
        }
        if (equalOIDs(SignatureAlgs.id_RSASAA_PSS)) {
            return pssSpec();
        }
        if (equalOIDs(MacAlgs.cast5MAC) && parameters.isA(ASN.SEQUENCE) && parameters.countComponents() > 0) {
            try {
                ASN1Object keyLength = parameters.getComponentAt(parameters.countComponents() - 1);
                return new CAST128MacParameterSpec(((BigInteger) keyLength.getValue()).intValue());
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("Invalid CAST5 MAC parameters: " + e, e);
            }
        }
        throw new InvalidAlgorithmParameterException("Unsupported parameters for " + toMessageString());
    }

    private RsaPssParameterSpec pssSpec() throws InvalidAlgorithmParameterException {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
            params.init(DerCoder.encode(parameters));
            return new RsaPssParameterSpec(params.getParameterSpec(PSSParameterSpec.class));
        } catch (Exception e) {
            throw new InvalidAlgorithmParameterException("Invalid RSASSA-PSS parameters: " + e.getMessage(), e);
        }
    }

    /**
     * Initializes the signature for signing with this identifier's parameters. RSASSA-PSS without
     * parameters signs with the defaults (SHA-1, MGF1 with SHA-1, 20 bytes of salt), which then
     * become this identifier's parameters.
     */
    public void initSignatureSign(Signature signature, PrivateKey key)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (equalOIDs(SignatureAlgs.id_RSASAA_PSS)) {
            PSSParameterSpec spec = (parameters == null || parameters.isA(ASN.NULL)) ? PSSParameterSpec.DEFAULT : pssSpec();
            signature.setParameter(spec);
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
                params.init(spec);
                parameters = DerCoder.decode(params.getEncoded());
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("Cannot encode RSASSA-PSS parameters: " + e.getMessage(), e);
            }
        }
        signature.initSign(key);
    }

    /** Initializes the signature for verifying with this identifier's parameters. */
    public void initSignatureVerify(Signature signature, PublicKey key)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (equalOIDs(SignatureAlgs.id_RSASAA_PSS)) {
            signature.setParameter((parameters == null || parameters.isA(ASN.NULL)) ? PSSParameterSpec.DEFAULT : pssSpec());
        }
        signature.initVerify(key);
    }

    /** The AlgorithmIdentifier SEQUENCE; absent parameters are left out. */
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algorithm);
        if (parameters != null) {
            seq.addComponent(parameters);
        }
        return seq;
    }

    /** The algorithm's name and OID, for messages. */
    public String toMessageString() {
        String name = algorithm.getName();
        return (name == null || name.equals(algorithm.getID())) ? algorithm.getID() : name + " (" + algorithm.getID() + ")";
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** Message digest algorithms. */
    public static class MessageDigestAlgs extends AlgorithmID {
        public static final MessageDigestAlgs md2 = new MessageDigestAlgs(ObjectID.Algorithms.md2, "MD2");
        public static final MessageDigestAlgs md5 = new MessageDigestAlgs(ObjectID.Algorithms.md5, "MD5");
        public static final MessageDigestAlgs id_sha1 = new MessageDigestAlgs(ObjectID.Algorithms.id_sha1, "SHA-1");
        /** The same algorithm as id_sha1. */
        public static final MessageDigestAlgs sha = id_sha1;
        public static final MessageDigestAlgs id_sha256 = new MessageDigestAlgs(ObjectID.Algorithms.id_sha256, "SHA-256");
        public static final MessageDigestAlgs id_sha384 = new MessageDigestAlgs(ObjectID.Algorithms.id_sha384, "SHA-384");
        public static final MessageDigestAlgs id_sha512 = new MessageDigestAlgs(ObjectID.Algorithms.id_sha512, "SHA-512");

        private MessageDigestAlgs(ObjectID oid, String jcaName) {
            super(oid, jcaName, null, 0);
        }
    }

    /** Signature algorithms. */
    public static class SignatureAlgs extends AlgorithmID {
        public static final SignatureAlgs md2WithRSAEncryption = new SignatureAlgs(ObjectID.Algorithms.md2WithRSAEncryption, "MD2withRSA", "RSA");
        public static final SignatureAlgs md5WithRSAEncryption = new SignatureAlgs(ObjectID.Algorithms.md5WithRSAEncryption, "MD5withRSA", "RSA");
        public static final SignatureAlgs sha1WithRSAEncryption = new SignatureAlgs(ObjectID.Algorithms.sha1WithRSAEncryption, "SHA1withRSA", "RSA");
        public static final SignatureAlgs sha256WithRSAEncryption = new SignatureAlgs(ObjectID.Algorithms.sha256WithRSAEncryption, "SHA256withRSA", "RSA");
        public static final SignatureAlgs sha384WithRSAEncryption = new SignatureAlgs(ObjectID.Algorithms.sha384WithRSAEncryption, "SHA384withRSA", "RSA");
        public static final SignatureAlgs sha512WithRSAEncryption = new SignatureAlgs(ObjectID.Algorithms.sha512WithRSAEncryption, "SHA512withRSA", "RSA");
        public static final SignatureAlgs id_RSASAA_PSS = new SignatureAlgs(ObjectID.Algorithms.id_rsassa_pss, "RSASSA-PSS", "RSA");
        // The OIW (1.3.14.3.2) identifiers of the same algorithms.
        public static final SignatureAlgs md5WithRSA = new SignatureAlgs("1.3.14.3.2.3", "md5WithRSA", "MD5withRSA", "RSA");
        public static final SignatureAlgs shaWithRSASignature = new SignatureAlgs("1.3.14.3.2.15", "shaWithRSASignature", "SHA1withRSA", "RSA");
        public static final SignatureAlgs md2WithRSASignature = new SignatureAlgs("1.3.14.3.2.24", "md2WithRSASignature", "MD2withRSA", "RSA");
        public static final SignatureAlgs md5WithRSASignature = new SignatureAlgs("1.3.14.3.2.25", "md5WithRSASignature", "MD5withRSA", "RSA");
        public static final SignatureAlgs sha1WithRSASignature = new SignatureAlgs("1.3.14.3.2.29", "sha1WithRSASignature", "SHA1withRSA", "RSA");
        public static final SignatureAlgs dsaWithSHA = new SignatureAlgs(ObjectID.Algorithms.dsaWithSHA, "SHA1withDSA", "DSA");
        public static final SignatureAlgs dsaCommonWithSHA = new SignatureAlgs("1.3.14.3.2.21", "dsaCommonWithSHA", "SHA1withDSA", "DSA");
        public static final SignatureAlgs dsaCommonWithSHA1 = new SignatureAlgs("1.3.14.3.2.28", "dsaCommonWithSHA1", "SHA1withDSA", "DSA");
        public static final SignatureAlgs dsaWithSHA1 = new SignatureAlgs(ObjectID.Algorithms.id_dsa_with_sha1, "SHA1withDSA", "DSA");
        /** The same algorithm as dsaWithSHA1. */
        public static final SignatureAlgs id_dsa_with_sha1 = dsaWithSHA1;
        public static final SignatureAlgs ecdsaWithSHA1 = new SignatureAlgs(ObjectID.Algorithms.ecdsaWithSHA1, "SHA1withECDSA", "EC");

        private SignatureAlgs(ObjectID oid, String jcaName, String keyName) {
            super(oid, jcaName, keyName, 0);
        }

        private SignatureAlgs(String oid, String name, String jcaName, String keyName) {
            super(oid, name, jcaName, keyName, 0);
        }
    }

    /** Asymmetric cipher algorithms. */
    public static class CipherAlgs extends AlgorithmID {
        public static final CipherAlgs rsaEncryption = new CipherAlgs(ObjectID.Algorithms.rsaEncryption, "RSA/ECB/PKCS1Padding", "RSA");

        private CipherAlgs(ObjectID oid, String jcaName, String keyName) {
            super(oid, jcaName, keyName, 0);
        }
    }

    /** Message authentication code algorithms; the key size is in bits. */
    public static class MacAlgs extends AlgorithmID {
        public static final MacAlgs desMAC = new MacAlgs("1.3.14.3.2.10", "desMAC", "DESMAC", "DES", 64);
        public static final MacAlgs cast5MAC = new MacAlgs("1.2.840.113533.7.66.11", "cast5MAC", "CAST5MAC", "CAST5", 128);
        /** The DES-EDE (triple DES) CBC MAC, under the OIW DES-EDE identifier. */
        public static final MacAlgs desEDEMAC = new MacAlgs("1.3.14.3.2.17", "desEDEMAC", "DESedeMac", "DESede", 192);

        private MacAlgs(String oid, String name, String jcaName, String keyName, int keySize) {
            super(oid, name, jcaName, keyName, keySize);
        }
    }
}
