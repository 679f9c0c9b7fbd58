package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * Reads an Entrust profile and keys from a token.
 */
public final class TokenReader extends CredentialReader {

    /**
     * Only the library connection is checked. Any slotId value is passed on to TokenProfileReader
     * as given.
     */
    public TokenReader(PKCS11LibraryConnection pkcs11, long slotId){
        if (pkcs11 == null) {
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        }
        this.engine = new TokenProfileReader(pkcs11, slotId);
    }

    @Override
    public String getType() {
        return "TokenReader";
    }
}
