package com.solrator.toolkit;

/**
 * Binds the toolkit's native libraries. The MS-CAPI functions of com.solrator.toolkit.capi live
 * in the library "jnicapi" (jnicapi.dll, libjnicapi.so), found on java.library.path.
 */
public final class JniInitializer {

    private static final String CAPI_LIBRARY = "jnicapi";

    private static boolean capiInitialized;

    private JniInitializer() {
    }

    public static synchronized boolean isCapiInitialized() {
        return capiInitialized;
    }

    /**
     * Loads the CAPI library once.
     *
     * @throws UnsatisfiedLinkError when the library is not on java.library.path
     */
    public static synchronized void initializeCapi() {
        if (!capiInitialized) {
            System.loadLibrary(CAPI_LIBRARY);
            capiInitialized = true;
        }
    }
}
