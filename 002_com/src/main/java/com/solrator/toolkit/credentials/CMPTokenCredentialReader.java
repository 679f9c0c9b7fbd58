package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * This class provides the public interface to a GKM&reg; Token (PKCS#11) Credential source.
 * <p>
 * See {@link CMPCredentialReader} for further information.
 */
public abstract class CMPTokenCredentialReader extends CMPCredentialReader
{
    private Pkcs11TokenCredential tokenDelegate;
    
    /**
     * User-PIN variant. Only the reference number, authorization code and library connection are
     * checked here; slotID, soPin, userPin and config go to the delegate as given, so the PINs and
     * config may be null.
     */
    CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, long slotID,
            PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
            SecureStringBuffer userPin, CreationMode config)
    {
        if (referenceNumber == null) {
            throw new IllegalArgumentException("'referenceNumber' cannot be null");
        }
        if (authorizationCode == null) {
            throw new IllegalArgumentException("'authorizationCode' cannot be null");
        }
        if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        tokenDelegate = new Pkcs11TokenCredential(referenceNumber, authorizationCode, 
                pkcs11LibraryConnection, slotID, soPin, userPin, config);
        // The same Pkcs11TokenCredential serves as CMP delegate, engine and tokenDelegate, so
        // token-specific and generic settings act on one object.
        delegate = tokenDelegate;
        engine = tokenDelegate;
    }

    /**
     * Token-label variant. Unlike the user-PIN form, the SO PIN and the token label are also
     * required here.
     */
    CMPTokenCredentialReader(SecureStringBuffer referenceNumber, AuthorizationCode authorizationCode, long slotID,
            PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin,
            String tokenLabel, CreationMode config)
    {
        if (referenceNumber == null) {
            throw new IllegalArgumentException("'referenceNumber' cannot be null");
        }
        if (authorizationCode == null) {
            throw new IllegalArgumentException("'authorizationCode' cannot be null");
        }
        if (pkcs11LibraryConnection == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        if (soPin == null) {
            throw new IllegalArgumentException("'soPin' cannot be null");
        }
        if (tokenLabel == null) {
            throw new IllegalArgumentException("'label' cannot be null");
        }
        tokenDelegate = new Pkcs11TokenCredential(referenceNumber, authorizationCode, 
                pkcs11LibraryConnection, slotID, soPin, tokenLabel, config);
        delegate = tokenDelegate;
        engine = tokenDelegate;
    }
    
    /**
     * Override the default key deletion method applied when an old key must be deleted from a credential
     * being refreshed.
     * <P>
     * @param deletionMechanism the TokenDeletionMechanism constant for the desired mechanism.
     */
    public final void setDeletionMechanism( TokenDeletionMechanism deletionMechanism )
    {
        tokenDelegate.setDeletionMechanism(deletionMechanism);
    }

    /**
     * Set whether or not public CA certs (if any) should be written to the token.
     * @param value Whether to write the public CA certs to the token.
     */
    final void applyPublicCACerts(boolean value)
    {
        tokenDelegate.setPublicCACerts(value);
    }
}
