package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.X509Certificate;

/**
 * A test of one certificate extension, registered with an {@link ExtensionTester} under the
 * extension's object identifier (see User.registerExtensionTestlet). A critical extension the
 * toolkit does not process itself is accepted only when a testlet is registered for it.
 */
public abstract class ExtensionTestlet {

    /**
     * Tests the extension in the certificate.
     *
     * @param cert the certificate holding the extension.
     * @param chain the chain of the certificate, from the root of trust to the certificate.
     * @exception ExtensionException when the extension does not allow the certificate.
     */
    public abstract void test(X509Certificate cert, X509Certificate[] chain) throws ExtensionException;
}
