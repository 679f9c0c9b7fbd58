package com.solrator.toolkit.credentials;

/**
 * Told when the user logs out, so that a credential store can release what it holds.
 */
public interface LogoutListener {
    void logout();
}
