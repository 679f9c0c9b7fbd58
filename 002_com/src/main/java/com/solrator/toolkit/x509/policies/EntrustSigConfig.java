package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.asn1.ObjectID;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

/**
 * A signature configuration the client may protect PKIX-CMP messages with, as the main policy
 * lists them ("RSA-SHA256,ECDSA-SHA1,..."): a key algorithm and a hash algorithm.
 */
public abstract class EntrustSigConfig {

    public static final SingleAlgSigConfig RSA_SHA1 = new SingleAlgSigConfig("RSA-SHA1", "RSA", AlgorithmID.SignatureAlgs.sha1WithRSAEncryption, ObjectID.Algorithms.id_sha1);
    public static final SingleAlgSigConfig DSA_SHA1 = new SingleAlgSigConfig("DSA-SHA1", "DSA", AlgorithmID.SignatureAlgs.dsaWithSHA1, ObjectID.Algorithms.id_sha1);
    public static final SingleAlgSigConfig ECDSA_SHA1 = new SingleAlgSigConfig("ECDSA-SHA1", "EC", AlgorithmID.SignatureAlgs.ecdsaWithSHA1, ObjectID.Algorithms.id_sha1);
    static final SingleAlgSigConfig RSA_SHA256 = new SingleAlgSigConfig("RSA-SHA256", "RSA", AlgorithmID.SignatureAlgs.sha256WithRSAEncryption, ObjectID.Algorithms.id_sha256);
    static final SingleAlgSigConfig RSA_SHA384 = new SingleAlgSigConfig("RSA-SHA384", "RSA", AlgorithmID.SignatureAlgs.sha384WithRSAEncryption, ObjectID.Algorithms.id_sha384);
    static final SingleAlgSigConfig RSA_SHA512 = new SingleAlgSigConfig("RSA-SHA512", "RSA", AlgorithmID.SignatureAlgs.sha512WithRSAEncryption, ObjectID.Algorithms.id_sha512);

    private static final SingleAlgSigConfig[] ALL = {RSA_SHA1, DSA_SHA1, ECDSA_SHA1, RSA_SHA256, RSA_SHA384, RSA_SHA512};

    EntrustSigConfig() {
    }

    /**
     * The configurations of a comma separated list of names; unknown names are left out (and
     * traced).
     *
     * @param where what the list is, for the trace.
     */
    public static List getListInstance(String names, TraceLog log, String where) {
        List configs = new ArrayList();
        String[] parts = names.split(",");
        for (int i = 0; i < parts.length; i++) {
            String n = parts[i].trim();
            if (n.length() == 0) {
                continue;
            }
            SingleAlgSigConfig c = byName(n);
            if (c == null) {
                if (log != null) {
                    log.trace("Ignoring unsupported signature algorithm '" + n + "' in " + where);
                }
            } else if (!configs.contains(c)) {
                configs.add(c);
            }
        }
        return configs;
    }

    private static SingleAlgSigConfig byName(String name) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equalsIgnoreCase(name)) {
                return ALL[i];
            }
        }
        return null;
    }

    /**
     * The configuration of a signature algorithm.
     *
     * @exception IllegalArgumentException when it is none of the configurations.
     */
    public static SingleAlgSigConfig getInstance(AlgorithmID signatureAlgorithm) {
        SingleAlgSigConfig c = byAlgorithm(signatureAlgorithm);
        if (c == null) {
            throw new IllegalArgumentException("Unsupported signature algorithm " + getSigConfigString(signatureAlgorithm));
        }
        return c;
    }

    private static SingleAlgSigConfig byAlgorithm(AlgorithmID alg) {
        for (int i = 0; alg != null && i < ALL.length; i++) {
            if (ALL[i].sigAlg.getAlgorithm().equals(alg.getAlgorithm())) {
                return ALL[i];
            }
        }
        return null;
    }

    /** The first configuration of the list that signs with keys of the key's algorithm, or null. */
    public static SingleAlgSigConfig getSigAlgConfig(PrivateKey key, List configs) {
        String alg = key.getAlgorithm();
        if ("ECDSA".equals(alg)) {
            alg = "EC";
        }
        for (int i = 0; configs != null && i < configs.size(); i++) {
            Object o = configs.get(i);
            if (o instanceof SingleAlgSigConfig && ((SingleAlgSigConfig) o).keyAlgorithm.equals(alg)) {
                return (SingleAlgSigConfig) o;
            }
        }
        return null;
    }

    /** The configuration name of a signature algorithm, or its object identifier; for traces. */
    public static String getSigConfigString(AlgorithmID signatureAlgorithm) {
        SingleAlgSigConfig c = byAlgorithm(signatureAlgorithm);
        if (c != null) {
            return c.name;
        }
        return signatureAlgorithm == null ? "none" : String.valueOf(signatureAlgorithm.getAlgorithm());
    }

    /**
     * One signature algorithm: the key algorithm it signs with, its algorithm identifier and its
     * hash algorithm.
     */
    public static final class SingleAlgSigConfig extends EntrustSigConfig {

        private final String name;

        private final String keyAlgorithm;

        private final AlgorithmID sigAlg;

        private final ObjectID hashOid;

        SingleAlgSigConfig(String name, String keyAlgorithm, AlgorithmID sigAlg, ObjectID hashOid) {
            this.name = name;
            this.keyAlgorithm = keyAlgorithm;
            this.sigAlg = sigAlg;
            this.hashOid = hashOid;
        }

        public AlgorithmID getSigAlgorithmId() {
            return sigAlg;
        }

        public ObjectID getHashAlgorithmOid() {
            return hashOid;
        }

        public String toString() {
            return name;
        }
    }
}
