package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import java.security.spec.PSSParameterSpec;

/**
 * RSASSA-PSS parameters that also name their hash algorithm as a toolkit AlgorithmID.
 */
public class RsaPssParameterSpec extends PSSParameterSpec {

    public RsaPssParameterSpec(PSSParameterSpec spec) {
        super(spec.getDigestAlgorithm(), spec.getMGFAlgorithm(), spec.getMGFParameters(),
              spec.getSaltLength(), spec.getTrailerField());
    }

    /** The hash algorithm, or null when it is none of the toolkit's digests. */
    public AlgorithmID getHashAlgorithm() {
        AlgorithmID[] digests = {
            AlgorithmID.MessageDigestAlgs.id_sha1, AlgorithmID.MessageDigestAlgs.id_sha256,
            AlgorithmID.MessageDigestAlgs.id_sha384, AlgorithmID.MessageDigestAlgs.id_sha512,
            AlgorithmID.MessageDigestAlgs.md5, AlgorithmID.MessageDigestAlgs.md2
        };
        String name = getDigestAlgorithm().replace("-", "");
        for (AlgorithmID digest : digests) {
            if (digest.getJCAAlgName().replace("-", "").equalsIgnoreCase(name)) {
                return digest;
            }
        }
        return null;
    }
}
