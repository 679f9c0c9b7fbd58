package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.KeyException;

/**
 * Base for credential writer engines. Subclasses supply unlock, load, configure and type; the
 * defaults here return null or false, or do nothing.
 */
abstract class CredentialWriterEngine {
    String name;
    String displayName;
    private boolean optionSet = false;

    abstract void unlock(SecureStringBuffer secureStringBuffer, SecureStringBuffer secureStringBuffer2) throws UserFatalException, UserBadPasswordException;

    abstract boolean isLoaded();

    abstract void loadFrom(AbstractCredential credentialReaderEngine) throws UserFatalException;

    abstract void configure(KeyEntry keyEntry, EntrustCertTypeSettings entrustCertTypeSettings, boolean z) throws UserFatalException;

    abstract CredentialWriterType getType();

    KeyGenerationUtil getKeyGenerator(String str) throws UserFatalException {
        return null;
    }

    String describe(boolean z) {
        return null;
    }

    void reset() {
    }

    boolean isNetworkType() {
        // A type counts as network when TokenWriterTypeMap maps its ordinal to 1 or 2.
        switch (TokenWriterTypeMap.indexes[getType().ordinal()]) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    String getName() {
        return this.name;
    }

    String getDisplayName() {
        return this.displayName;
    }

    boolean supports(AbstractCredential credentialReaderEngine) {
        return false;
    }

    void applyOption(Object obj) {
        // Only this exact string sets the flag; nothing in this class clears it.
        if ((obj instanceof String) && ((String) obj).equals("VGhpcyBzZXR0aW5nIHdpbGwgZGlzYWJsZSB0aGUgcm9hbWluZyBwb2xpY3kgY2hlY2tzIGZvciBUcnVlcGFzcyEh")) {
            this.optionSet = true;
        }
    }

    boolean isOptionSet() {
        return this.optionSet;
    }

    static byte[] unmaskKey(EntrustPrivateKey entrustPrivateKey) throws KeyException {
        ConfinedPrivateKey.Exportable exportable;
        try {
            // Keys that are not ConfinedPrivateKey.Exportable raise a RuntimeException, not the
            // KeyException callers catch.
            exportable = (ConfinedPrivateKey.Exportable) entrustPrivateKey;
        } catch (ClassCastException e) {
            throw new RuntimeException("Logic Error: User keys must be all exportable Entrust private keys");
        }
        byte[][] obfuscated = exportable.getObfuscated();
        ExtendedHasher extendedHasher = new ExtendedHasher();
        byte[] bArr = new byte[obfuscated[1].length];
        byte[] bArr2 = null;
        try {
            extendedHasher.setInput(obfuscated[0]);
            bArr2 = extendedHasher.getOutput(bArr.length, 1);
            for (int i = 0; i < bArr.length; i++) {
                bArr[i] = (byte) ((obfuscated[1][i] & 255) ^ (bArr2[i] & 255));
            }
            return bArr;
        } finally {
            extendedHasher.wipe();
            extendedHasher = null;
            SecureUtils.wipe(bArr2);
            bArr2 = null;
        }
    }

    /**
     * Matches names case-insensitively, so "cast" and "CAST" both map to CAST5; any other name
     * fails.
     */
    static String toProtectionAlgorithm(String str) throws UserFatalException {
        if (str.equalsIgnoreCase("CAST")) {
            return "pbeWithSHA1AndCAST5-CBC";
        }
        if (str.equalsIgnoreCase("TRIPLE-DES")) {
            return "pbeWithSHA1AndDES-EDE3-CBC";
        }
        throw new UserFatalException(new StringBuffer().append("The profile protection algorithm '").append(str).append("' is unknown. ").toString());
    }
}
