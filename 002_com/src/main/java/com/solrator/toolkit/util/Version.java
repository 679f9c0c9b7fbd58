package com.solrator.toolkit.util;

/**
 * The version of the toolkit and of the Java it runs on.
 */
public class Version {

    /** The toolkit version. */
    static final String TOOLKIT_VERSION = "1.0.0";

    /** Whether the Java 1.7 API (e.g. AES-GCM through javax.crypto.spec.GCMParameterSpec) is there. */
    public static final boolean JAVA_17_API_AVAILABLE = classExists("javax.crypto.spec.GCMParameterSpec");

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** A line naming the toolkit version and the Java version and vendor. */
    public static String getInfo() {
        return TOOLKIT_VERSION + " (Java " + System.getProperty("java.version") + ", "
                + System.getProperty("java.vendor") + ")";
    }
}
