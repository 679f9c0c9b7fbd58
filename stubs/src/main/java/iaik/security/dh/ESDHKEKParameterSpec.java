// Stand-in for the outside iaik library's iaik.security.dh.ESDHKEKParameterSpec: the RFC 2631 key-encryption-key
// parameters of Ephemeral-Static Diffie-Hellman, handed on to BouncyCastle's RFC 2631 KDF as user keying material.
package iaik.security.dh;

import iaik.asn1.ObjectID;

import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;

/**
 * The KEK parameters and the optional partyAInfo. The KDF takes the wrap algorithm and its key length from the
 * algorithm given to KeyAgreement.generateSecret, which must name the same wrap algorithm.
 */
public class ESDHKEKParameterSpec extends UserKeyingMaterialSpec {

    private byte[] partyAInfo;

    /** @param keyLength the KEK length in bits */
    public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
        super(new byte[0]);
    }

    public void setPartyAInfo(byte[] partyAInfo) {
        this.partyAInfo = partyAInfo == null ? null : partyAInfo.clone();
    }

    public byte[] getPartyAInfo() {
        return partyAInfo == null ? null : partyAInfo.clone();
    }

    /** The partyAInfo, which the RFC 2631 KDF takes as user keying material. */
    @Override
    public byte[] getUserKeyingMaterial() {
        return getPartyAInfo();
    }

}
