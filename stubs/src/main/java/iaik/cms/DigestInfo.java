// Stand-in for the outside iaik library's iaik.cms.DigestInfo (PKCS#1 DigestInfo).
package iaik.cms;

import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/** A digest value and the algorithm that made it: SEQUENCE { AlgorithmIdentifier, OCTET STRING }. */
public class DigestInfo {

    private final ASN1Type digestAlgorithm;
    private final byte[] digest;

    /** @param digestAlgorithm the digest's AlgorithmID */
    public DigestInfo(ASN1Type digestAlgorithm, byte[] digest) {
        this.digestAlgorithm = digestAlgorithm;
        this.digest = digest;
    }

    /** The DER encoding. */
    public byte[] toByteArray() {
        try {
            SEQUENCE seq = new SEQUENCE();
            seq.addComponent(digestAlgorithm.toASN1Object());
            seq.addComponent(new OCTET_STRING(digest));
            return DerCoder.encode(seq);
        } catch (CodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
