package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A source of the keystore password kept outside the keystore file: a class named in the
 * keystore's ini file ("Password Token", "External") that hands out the password.
 */
public interface ProtectedPassword {

    /** The password, or null when it cannot be recovered. */
    SecureStringBuffer getPassword();
}
