package com.solrator.toolkit.security.provider;

import java.security.Provider;
import java.security.SecureRandom;

/**
 * The toolkit's JCA provider, named "Entrust": the algorithms the toolkit asks for by names the
 * JDK does not know. Each is handed on to the BouncyCastle implementation of that algorithm:
 * <ul>
 * <li>KeyAgreement stdECDH (standard EC Diffie-Hellman) and cofactorECDH (with cofactor),</li>
 * <li>Signature RawECDSA and RawRSA-PSS, which sign a digest computed beforehand,</li>
 * <li>Signature SHA1withRSA, SHA256withRSA and RawRSA for RSA keys on a PKCS#11 token (TokenSignature).</li>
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
        // The block ciphers and CBC MACs (zero IV) that protect profile (EPF) entries, by the
        // cipher names ProtectedIniFile uses.
        put("Cipher.CAST128", "org.bouncycastle.jcajce.provider.symmetric.CAST5$ECB");
        put("Cipher.DES", "org.bouncycastle.jcajce.provider.symmetric.DES$ECB");
        put("Cipher.DESede", "org.bouncycastle.jcajce.provider.symmetric.DESede$ECB");
        put("Cipher.IDEA", "org.bouncycastle.jcajce.provider.symmetric.IDEA$ECB");
        put("Mac.CAST128", Cast128Mac.class.getName());
        put("Mac.DES", "org.bouncycastle.jcajce.provider.symmetric.DES$CBCMAC");
        put("Mac.DESede", "org.bouncycastle.jcajce.provider.symmetric.DESede$CBCMAC");
        // The same MAC by the JCA name AlgorithmID.MacAlgs.desEDEMAC asks for (the PKIX-CMP password-based MAC).
        put("Alg.Alias.Mac.DESedeMac", "DESede");
        put("Mac.IDEA", "org.bouncycastle.jcajce.provider.symmetric.IDEA$Mac");
        // A user's digital identity (profile, PKCS#12 file or keystore INI file) as a JCA KeyStore.
        put("KeyStore.Entrust", "com.solrator.toolkit.credentials.EntrustKeyStoreSpi");
        // Signing with an RSA key held on a PKCS#11 token: the token signs, the key never leaves it.
        for (String name : new String[] {"SHA1withRSA", "SHA256withRSA", "RawRSA"}) {
            put("Signature." + name, "com.solrator.toolkit.credentials.TokenSignature$" + name);
            put("Signature." + name + " SupportedKeyClasses", "com.solrator.toolkit.credentials.TokenRSAPrivateKey");
        }
    }

    /** The CBC MAC over CAST-128, which BouncyCastle has no provider entry for. */
    public static final class Cast128Mac extends org.bouncycastle.jcajce.provider.symmetric.util.BaseMac {
        public Cast128Mac() {
            super(new org.bouncycastle.crypto.macs.CBCBlockCipherMac(new org.bouncycastle.crypto.engines.CAST5Engine()));
        }
    }

    /** The random generator the toolkit shares for keys, salts and nonces. */
    public static SecureRandom getDefaultSecureRandomInstance() {
        return RANDOM;
    }
}
