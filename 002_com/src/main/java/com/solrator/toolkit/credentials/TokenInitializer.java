/*
 * Public front for writing a new profile and keys onto a PKCS#11 token slot. Every constructor
 * validates its arguments and then builds one TokenInitializer2, stored both as core and as the
 * inherited engine, so the setters here and the base CredentialWriter act on the same object. The
 * overloads differ in whether the admin PIN and password are SecureStringBuffer or String, and in
 * whether a protection algorithm is given. The shorter forms forward with algName null and
 * hashCount 0.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Writes a new Entrust profile and keys to a token.
 */
public final class TokenInitializer extends CredentialWriter {
    
    /**
     * Not referenced by the constructors in this class. When algName is null, the protection
     * algorithm is left to TokenInitializer2.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    public static final int DEFAULT_HASH_COUNT = 2;
    /**
     * Lowest hash count the constructors accept. Every explicit count goes through
     * ProtectedIniFile.checkHashCount with this minimum.
     */
    public static final int MINIMUM_HASH_COUNT = 2;
    
    /**
     * Every constructor assigns this, either directly or through this(...), so the option setters
     * never see null.
     */
    private TokenInitializer2 core;

    public TokenInitializer(long slotId,
                            PKCS11LibraryConnection pkcs11,
                            String entrustProfilePath,
                            String serialPrefix) {
        // The (SecureStringBuffer) cast selects the overload whose password is a
        // SecureStringBuffer. A bare null would match both eight-argument forms and would not
        // compile. That overload allows the PIN and password to be null.
        this(slotId, pkcs11, null, (SecureStringBuffer)null, entrustProfilePath, serialPrefix, null, 0);
    }

    public TokenInitializer(long slotId,
                            PKCS11LibraryConnection pkcs11,
                            String entrustProfilePath,
                            String serialPrefix,
                            String algName,
                            int hashCount) {
        this(slotId, pkcs11, null, (SecureStringBuffer)null, entrustProfilePath, serialPrefix, algName, hashCount);
    }
    
    public TokenInitializer(long slotId,
                            PKCS11LibraryConnection pkcs11,
                            SecureStringBuffer userPin,
                            SecureStringBuffer entrustPassword,
                            String entrustProfilePath,
                            String serialPrefix) {
        // The userPin argument is forwarded into the adminPin position, with no algorithm and a
        // count of 0.
        this(slotId, pkcs11, userPin, entrustPassword, entrustProfilePath, serialPrefix, null, 0);
    }
    
    public TokenInitializer(long slotId,
                            PKCS11LibraryConnection pkcs11,
                            SecureStringBuffer adminPin,
                            String entrustPassword,
                            String entrustProfilePath,
                            String serialPrefix) {
        // Forwards to the String-password overload, which rejects a null PIN or password.
        this(slotId, pkcs11, adminPin, entrustPassword, entrustProfilePath, serialPrefix, null, 0);
    }
        
    public TokenInitializer(long slotId,
                             PKCS11LibraryConnection pkcs11,
                             SecureStringBuffer adminPin,
                             SecureStringBuffer entrustPassword,
                             String entrustProfilePath,
                             String serialPrefix,
                             int hashCount) {
        // Unlike the String-password forms, this one accepts a null PIN and password and requires
        // only the connection, the path and the prefix. The error messages call the path and
        // prefix 'entrustPath' and 'entrustUser'.
        if (pkcs11 == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        if (entrustProfilePath == null) {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        }
        if (serialPrefix == null) {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }
        
        // The count is checked before TokenInitializer2 is built, so a rejected count leaves no
        // core object.
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        
        core = new TokenInitializer2(slotId, pkcs11, adminPin, entrustPassword, entrustProfilePath, serialPrefix, hashCount);
        this.engine = core;
    }

    public TokenInitializer(long slotId,
                             PKCS11LibraryConnection pkcs11,
                             SecureStringBuffer adminPin,
                             SecureStringBuffer entrustPassword,
                             String entrustProfilePath,
                             String serialPrefix,
                             String algName,
                             int hashCount) {
        if (pkcs11 == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        if (entrustProfilePath == null) {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        }
        if (serialPrefix == null) {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }
        
        // The algorithm is validated even when it is null, but it is applied after construction
        // only when it is non-null.
        EntrustProfileProtectionAlgorithms.checkAlgorithm(algName);
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        
        this.core = new TokenInitializer2(slotId, pkcs11, adminPin, entrustPassword, entrustProfilePath, serialPrefix, hashCount);
        this.engine = this.core;
        if (algName != null) this.core.setProtectionAlgorithm(algName);
    }
    
    public TokenInitializer(long slotId,
                            PKCS11LibraryConnection pkcs11,
                            SecureStringBuffer adminPin,
                            String entrustPassword,
                            String entrustProfilePath,
                            String serialPrefix,
                            int hashCount) {
        if (pkcs11 == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        // The String-password forms also require the PIN and the password, which the error
        // messages call 'soPin' and 'label'.
        if (adminPin == null) {
            throw new IllegalArgumentException("'soPin' cannot be null");
        }
        if (entrustPassword == null) {
            throw new IllegalArgumentException("'label' cannot be null");
        }
        if (entrustProfilePath == null) {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        }
        if (serialPrefix == null) {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }

        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        
        this.core = new TokenInitializer2(slotId, pkcs11, adminPin, entrustPassword, entrustProfilePath, serialPrefix, hashCount);
        this.engine = this.core;
    }
    
    public TokenInitializer(long slotId,
                            PKCS11LibraryConnection pkcs11,
                            SecureStringBuffer adminPin,
                            String entrustPassword,
                            String entrustProfilePath,
                            String serialPrefix,
                            String algName,
                            int hashCount) {
        if (pkcs11 == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        if (adminPin == null) {
            throw new IllegalArgumentException("'soPin' cannot be null");
        }
        if (entrustPassword == null) {
            throw new IllegalArgumentException("'label' cannot be null");
        }
        if (entrustProfilePath == null) {
            throw new IllegalArgumentException("'entrustPath' cannot be null");
        }
        if (serialPrefix == null) {
            throw new IllegalArgumentException("'entrustUser' cannot be null");
        }

        // Same as the seven-argument String form plus an algorithm, which is checked before the
        // hash count.
        EntrustProfileProtectionAlgorithms.checkAlgorithm(algName);
        ProtectedIniFile.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        
        this.core = new TokenInitializer2(slotId, pkcs11, adminPin, entrustPassword, entrustProfilePath, serialPrefix, hashCount);
        this.engine = this.core;
        if (algName != null) this.core.setProtectionAlgorithm(algName);
    }
    
    @Override
    public String getType() {
        return "TokenInitializer";
    }

    public void createAuxProfile(boolean on) {
        // Each option setter forwards straight to core; this class keeps no copy of the flag
        // itself.
        this.core.setGenerateAuxSecret(on);
    }

    public void useKeyHistory(boolean on) {
        this.core.setWriteHistoryKeys(on);
    }

    public void storeIntermediateCACertsOnToken(boolean on) {
        this.core.setWriteIntermediateCerts(on);
    }
    
    public void setDeletionMechanism(TokenDeletionMechanism deletionMechanism) {
        this.core.setDeletionMechanism(deletionMechanism);
    }

    /**
     * Package-private, unlike the other option setters.
     */
    void setPublicCACerts(boolean on) {
        this.core.setPublicCACerts(on);
    }
}
