/*
 * Base type for credential writers: subclasses supply unlocking, loading, configuration and their
 * writer type, while the base gives no-op or null defaults and derives network status from that
 * type. It also holds two static helpers used when storing keys. unmaskKey recovers plain key
 * bytes, which the caller must wipe. toProtectionAlgorithm maps a profile algorithm name to a PBE
 * algorithm name.
 */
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

abstract class CredentialWriterEngine {
    String name;
    String displayName;
    private boolean optionSet = false;

    abstract void unlock(SecureStringBuffer password, SecureStringBuffer newPassword) throws UserFatalException, UserBadPasswordException;

    abstract boolean isLoaded();

    abstract void loadFrom(AbstractCredential credentialReaderEngine) throws UserFatalException;

    abstract void configure(KeyEntry keyEntry, EntrustCertTypeSettings entrustCertTypeSettings, boolean keyRolloverAllowed) throws UserFatalException;

    abstract CredentialWriterType getType();

    KeyGenerationUtil getKeyGenerator(String uniqueId) throws UserFatalException {
        // The base returns null, so there is no generator unless a subclass overrides this.
        return null;
    }

    String describe(boolean newCredential) {
        return null;
    }

    void reset() {
    }

    boolean isNetworkType() {
        // The writer type's ordinal is mapped through TokenWriterTypeMap.indexes. Mapped values 1
        // and 2 count as network types, and any other value does not.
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
        // The flag is set only for a String exactly equal to this literal. Any other object leaves
        // the flag as it is, and nothing in this class clears it.
        if ((obj instanceof String) && ((String) obj).equals("VGhpcyBzZXR0aW5nIHdpbGwgZGlzYWJsZSB0aGUgcm9hbWluZyBwb2xpY3kgY2hlY2tzIGZvciBUcnVlcGFzcyEh")) {
            this.optionSet = true;
        }
    }

    boolean isOptionSet() {
        return this.optionSet;
    }

    /**
     * The key must be a ConfinedPrivateKey.Exportable, otherwise a RuntimeException is thrown. The
     * caller owns the returned array and must wipe it.
     */
    static byte[] unmaskKey(EntrustPrivateKey entrustPrivateKey) throws KeyException {
        ConfinedPrivateKey.Exportable exportable;
        try {
            exportable = (ConfinedPrivateKey.Exportable) entrustPrivateKey;
        } catch (ClassCastException e) {
            throw new RuntimeException("Logic Error: User keys must be all exportable Entrust private keys");
        }
        // Element 0 seeds the hasher, and element 1 holds the masked key. The result has the
        // length of element 1.
        byte[][] obfuscated = exportable.getObfuscated();
        ExtendedHasher extendedHasher = new ExtendedHasher();
        byte[] key = new byte[obfuscated[1].length];
        byte[] mask = null;
        try {
            extendedHasher.setInput(obfuscated[0]);
            mask = extendedHasher.getOutput(key.length, 1);
            for (int i = 0; i < key.length; i++) {
                // Each key byte is the masked byte XOR the hasher output byte at the same
                // position.
                key[i] = (byte) ((obfuscated[1][i] & 255) ^ (mask[i] & 255));
            }
            return key;
        } finally {
            // The hasher state and mask are wiped even when an exception is thrown. The key is not
            // wiped because it is returned.
            extendedHasher.wipe();
            extendedHasher = null;
            SecureUtils.wipe(mask);
            mask = null;
        }
    }

    static String toProtectionAlgorithm(String algorithmName) throws UserFatalException {
        // The match ignores case, so "triple-des" also gives "pbeWithSHA1AndDES-EDE3-CBC". Any
        // other name is fatal.
        if (algorithmName.equalsIgnoreCase("CAST")) {
            return "pbeWithSHA1AndCAST5-CBC";
        }
        if (algorithmName.equalsIgnoreCase("TRIPLE-DES")) {
            return "pbeWithSHA1AndDES-EDE3-CBC";
        }
        throw new UserFatalException(new StringBuffer().append("The profile protection algorithm '").append(algorithmName).append("' is unknown. ").toString());
    }
}
