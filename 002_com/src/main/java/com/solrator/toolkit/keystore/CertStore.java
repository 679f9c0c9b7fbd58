package com.solrator.toolkit.keystore;

import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;

/**
 * A certificate store of the keystore: trusted certificates under aliases, kept in a PKCS#12
 * file (or only in memory) and written back by store(). A read-only store refuses changes.
 */
public class CertStore {

    private final KeyStore store;

    private final String path;

    private final SecureStringBuffer password;

    private final boolean writable;

    /** An empty store in memory. */
    public CertStore(boolean writable) {
        this.path = null;
        this.password = null;
        this.writable = writable;
        try {
            this.store = KeyStore.getInstance("PKCS12");
            this.store.load(null, null);
        } catch (Exception e) {
            throw new IllegalStateException("PKCS#12 key stores are not available: " + e.getMessage(), e);
        }
    }

    /** The store in the PKCS#12 file at path (empty when the file does not exist yet). */
    public CertStore(String path, SecureStringBuffer password, boolean writable)
            throws IOException, GeneralSecurityException {
        this.path = path;
        this.password = new SecureStringBuffer(password);
        this.writable = writable;
        this.store = KeyStore.getInstance("PKCS12");
        char[] pw = password.toCharArray();
        try {
            if (new java.io.File(path).exists()) {
                InputStream in = new FileInputStream(path);
                try {
                    store.load(in, pw);
                } finally {
                    in.close();
                }
            } else {
                store.load(null, null);
            }
        } finally {
            SecureUtils.wipe(pw);
        }
    }

    public void addCertificate(Certificate cert, String alias) throws KeyStoreException {
        checkWritable();
        store.setCertificateEntry(alias, cert);
    }

    public void deleteCertificate(String alias) throws KeyStoreException {
        checkWritable();
        store.deleteEntry(alias);
    }

    private void checkWritable() throws KeyStoreException {
        if (!writable) {
            throw new KeyStoreException("The certificate store is read-only");
        }
    }

    public boolean containsAlias(String alias) {
        try {
            return store.containsAlias(alias);
        } catch (KeyStoreException e) {
            return false;
        }
    }

    /** The certificate under the alias, or null. */
    public Certificate getCertificate(String alias) {
        try {
            return store.getCertificate(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    /** The alias of the certificate, or null when the store does not hold it. */
    public String getAlias(Certificate cert) {
        try {
            return store.getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public String[] getAliases() {
        try {
            List<String> aliases = Collections.list(store.aliases());
            return aliases.toArray(new String[aliases.size()]);
        } catch (KeyStoreException e) {
            return new String[0];
        }
    }

    public int size() {
        try {
            return store.size();
        } catch (KeyStoreException e) {
            return 0;
        }
    }

    /** Writes the store back to its file; an in-memory or read-only store is left as it is. */
    public void store() throws IOException, CertificateException {
        if (path == null || !writable) {
            return;
        }
        OutputStream out = new FileOutputStream(path);
        try {
            store(out, password);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            out.close();
        }
    }

    /** Writes the store as PKCS#12 protected with the password. */
    public void store(OutputStream out, SecureStringBuffer password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        char[] pw = password.toCharArray();
        try {
            store.store(out, pw);
        } catch (KeyStoreException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            SecureUtils.wipe(pw);
        }
    }
}
