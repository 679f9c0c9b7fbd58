package com.solrator.toolkit;

/**
 * Counts the logins completed in this virtual machine, by kind (0 is a User login).
 */
public final class LoginCounter {
    private static final LoginCounter instance = new LoginCounter();

    private final int[] counts = new int[4];

    private LoginCounter() {
    }

    public static LoginCounter getInstance() {
        return instance;
    }

    /** Records one login of the given kind. */
    public synchronized void trigger(int kind) {
        if (kind < 0 || kind >= counts.length) throw new IllegalArgumentException("Unknown login kind " + kind);
        counts[kind]++;
    }
}
