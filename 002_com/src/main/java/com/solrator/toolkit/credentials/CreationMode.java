package com.solrator.toolkit.credentials;

/**
 * How a credential creator works with the CA: create new credentials, recover existing ones, or
 * find out which one the user's state asks for.
 */
public enum CreationMode {
    CREATE,
    RECOVER,
    AUTO_DETECT
}
