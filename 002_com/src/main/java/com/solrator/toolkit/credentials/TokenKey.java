package com.solrator.toolkit.credentials;

/**
 * A key that stays on a PKCS#11 token. The key store that hands it out sets itself as the key's
 * owner, so that the store, and the token connection and session it holds open, stay alive while
 * the key is in use.
 */
interface TokenKey
{
    void setOwner(EntrustKeyStoreSpi owner);
}
