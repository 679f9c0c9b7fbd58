// Stand-in for the outside iaik library's iaik.cms.SignerInfo (RFC 5652); hands on to BouncyCastle.
package iaik.cms;

import java.math.BigInteger;

import org.bouncycastle.cms.SignerInformation;

/** One signer of a SignedData: who signed, with which algorithms. */
public class SignerInfo {

    private final SignerInformation signer;

    public SignerInfo(SignerInformation signer) {
        this.signer = signer;
    }

    /** The signer's certificate serial number, or null if the signer is named by key identifier. */
    public BigInteger getSerialNumber() {
        return signer.getSID().getSerialNumber();
    }

    @Override
    public String toString() {
        return "signer " + signer.getSID().getIssuer() + " #" + getSerialNumber() + " (" + signer.getDigestAlgOID() + ")";
    }
}
