package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

import cryptoki.Cryptoki;

/**
 * A connection to a PKCS#11 (Cryptoki) library, named by its path; the library is loaded once per
 * process and the connection's JNIPKCS11 calls it.
 */
public class PKCS11LibraryConnection {

    private final String libraryPath;
    private JNIPKCS11 jniPkcs11;

    public PKCS11LibraryConnection(String libraryPath) throws UserFatalException {
        if (libraryPath == null || libraryPath.length() == 0) {
            throw new UserFatalException("The PKCS#11 library name is required");
        }
        this.libraryPath = libraryPath;
        this.jniPkcs11 = new JNIPKCS11(Cryptoki.load(libraryPath));
    }

    /** The library's functions; fails once the connection is closed. */
    public synchronized JNIPKCS11 getJNIPKCS11() throws UserFatalException {
        if (jniPkcs11 == null) {
            throw new UserFatalException("The connection to the PKCS#11 library '" + libraryPath
                    + "' is closed");
        }
        return jniPkcs11;
    }

    public synchronized boolean isConnectionOpen() {
        return jniPkcs11 != null;
    }

    public synchronized void closeConnection() {
        jniPkcs11 = null;
    }
}
