package com.solrator.toolkit.permissions;

import java.security.BasicPermission;

/**
 * The permission code needs, under a security manager, to use the Windows CryptoAPI through the
 * toolkit (JniCapi checks it before each native call).
 */
public class CapiPermission extends BasicPermission {

    public CapiPermission() {
        super("capi");
    }
}
