package com.solrator.toolkit.security.provider;

import java.security.Provider;
import java.security.SecureRandom;

/**
 * The toolkit's JCA provider, named "Entrust": the algorithms the toolkit asks for by names the
 * JDK does not know. Each is handed on to the BouncyCastle implementation of that algorithm:
 * <ul>
 * <li>KeyAgreement stdECDH (standard EC Diffie-Hellman) and cofactorECDH (with cofactor),</li>
 * <li>Signature RawECDSA and RawRSA-PSS, which sign a digest computed beforehand.</li>
 * </ul>
 * Initializer registers it.
 */
public final class Entrust extends Provider {

    private static final SecureRandom RANDOM = new SecureRandom();

    public Entrust() {
        super("Entrust", "1.0", "Entrust toolkit provider (stdECDH, cofactorECDH, RawECDSA, RawRSA-PSS)");
        put("KeyAgreement.stdECDH", "org.bouncycastle.jcajce.provider.asymmetric.ec.KeyAgreementSpi$DH");
        put("KeyAgreement.cofactorECDH", "org.bouncycastle.jcajce.provider.asymmetric.ec.KeyAgreementSpi$DHC");
        put("Signature.RawECDSA", "org.bouncycastle.jcajce.provider.asymmetric.ec.SignatureSpi$ecDSAnone");
        put("Signature.RawRSA-PSS", "org.bouncycastle.jcajce.provider.asymmetric.rsa.PSSSignatureSpi$nonePSS");
    }

    /** The random generator the toolkit shares for keys, salts and nonces. */
    public static SecureRandom getDefaultSecureRandomInstance() {
        return RANDOM;
    }
}
