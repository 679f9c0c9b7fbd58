package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.util.List;

/**
 * Gives access to the PKCS#11 connection, session and key state of a token credential.
 * 
 */
interface Pkcs11CredentialView {

    public boolean isPublicUserCerts();
    
    public boolean isPublicCACerts();

    public PKCS11LibraryConnection getP11LibConn();

    public JNIPKCS11 getJNIP11();

    public long getSessionHandle();

    public long getSlotId();
 
    /**
     * Token-held key entries of the credential. The token implementation returns null until read
     * has gathered them.
     */
    public List getAPFKeyInfo();
    
    public int getEntrustProfileVersion();
}
