package com.solrator.toolkit.security.provider;

import java.security.Security;

/**
 * Registers the toolkit's JCA provider ("Entrust") with the JDK, once.
 */
public final class Initializer {

    private static final Initializer INSTANCE = new Initializer();

    private Initializer() {
    }

    public static Initializer getInstance() {
        return INSTANCE;
    }

    /** Adds the Entrust provider after the installed ones, unless it is there already. */
    public synchronized void setProviders() {
        if (Security.getProvider("Entrust") == null) {
            Security.addProvider(new Entrust());
        }
    }
}
