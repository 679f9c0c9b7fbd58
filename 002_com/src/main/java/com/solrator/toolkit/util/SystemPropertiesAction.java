package com.solrator.toolkit.util;

import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * An action to collect the Properties object for the system.
 */
class SystemPropertiesAction implements PrivilegedAction {

    /**
     * Get the Properties object for the system.
     */
    public Properties getSystemProperties() {
        return System.getProperties();
    }

    /**
     * Method representing an action with no parameters, results are returned.
     * Meant to be passed to AccessController.doPrivileged(PrivilegedAction action).
     *
     * @return the system Properties.
     */
    public Object run() {
        // Passed to AccessController.doPrivileged, the property read is checked against this
        // class's permissions rather than every caller's.
        return getSystemProperties();
    }
}
