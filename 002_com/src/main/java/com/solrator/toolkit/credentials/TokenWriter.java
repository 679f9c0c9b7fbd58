/*
 * Public front that writes a profile and keys to a token through a single TokenWriter2, held as
 * both core and engine. The constructors check the hash count against MINIMUM_HASH_COUNT before
 * building it, and the setters forward options to core.
 */
package com.solrator.toolkit.credentials;

/**
 * Writes an Entrust profile and keys to a token.
 */
public final class TokenWriter extends CredentialWriter {
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    public static final int DEFAULT_HASH_COUNT = 2;
    public static final int MINIMUM_HASH_COUNT = 2;
    
    TokenWriter2 core;

    public TokenWriter() {
        // Passes a null path, prefix and algorithm with a count of 0. This class does no null
        // checks of its own, unlike TokenInitializer.
        this(null, null, null, 0);
    }
    
    public TokenWriter(String entrustProfilePath, String serialPrefix) {
        this(entrustProfilePath, serialPrefix, null, 0);
    }
    
    /**
     * A null algName leaves TokenWriter2 with its own protection algorithm, and this constructor
     * makes no algorithm check.
     */
    public TokenWriter(String entrustProfilePath, String serialPrefix, String algName, int hashCount) {
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        this.core = new TokenWriter2(entrustProfilePath, serialPrefix, hashCount);
        if (algName != null) this.core.setProtectionAlgorithm(algName);
        this.engine = this.core;
    }
    
    public TokenWriter(String entrustProfilePath, String serialPrefix, int hashCount) {
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        this.core = new TokenWriter2(entrustProfilePath, serialPrefix, hashCount);
        this.engine = this.core;
    }
    
    @Override
    public String getType() {
        return "TokenWriter";
    }

    public void createAuxProfile(boolean on) {
        this.core.setGenerateAuxSecret(on);
    }

    public void useKeyHistory(boolean on) {
        this.core.setWriteHistoryKeys(on);
    }

    public void storeIntermediateCACertsOnToken(boolean on) {
        this.core.setWriteIntermediateCerts(on);
    }
}
