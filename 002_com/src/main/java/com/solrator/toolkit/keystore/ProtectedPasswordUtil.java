package com.solrator.toolkit.keystore;

/**
 * Loads the ProtectedPassword class a keystore ini file names.
 */
public final class ProtectedPasswordUtil {

    private ProtectedPasswordUtil() {
    }

    /**
     * An instance of the named ProtectedPassword class (made with its public no-argument
     * constructor), or null when it cannot be loaded or is no ProtectedPassword.
     */
    public static ProtectedPassword loadPassword(String className) {
        try {
            Object o = Class.forName(className).getDeclaredConstructor().newInstance();
            return (o instanceof ProtectedPassword) ? (ProtectedPassword) o : null;
        } catch (Exception e) {
            return null;
        }
    }
}
