// Stand-in for the outside iaik library's iaik.security.dh.ESDHKEKParameterSpec: the RFC 2631 key-encryption-key
// parameters of Ephemeral-Static Diffie-Hellman, handed on to BouncyCastle's RFC 2631 KDF as user keying material.
package iaik.security.dh;

import iaik.asn1.ObjectID;

import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;

/** The wrap algorithm and key length of the KEK, and the optional partyAInfo. */
public class ESDHKEKParameterSpec extends UserKeyingMaterialSpec {

    private final ObjectID keyWrapAlgorithm;
    private final int keyLength;
    private byte[] partyAInfo;

    /** @param keyLength the KEK length in bits */
    public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
        super(new byte[0]);
        this.keyWrapAlgorithm = keyWrapAlgorithm;
        this.keyLength = keyLength;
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

    public ObjectID getKeyWrapAlgorithm() {
        return keyWrapAlgorithm;
    }

    public int getKeyLength() {
        return keyLength;
    }
}
