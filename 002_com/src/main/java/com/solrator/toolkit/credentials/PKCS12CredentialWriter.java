/*
 * Exports a user's keys and certificates into a single password-protected PKCS#12 stream. A caller
 * builds it with an output stream, a key-selection mode and a hash count, and may narrow it with
 * setCertificates, setIncludeChain and setUseEntrustFormat. The caller then hands it the
 * credential through loadFrom and calls configure, which selects the keys, checks export policy,
 * builds the key and certificate bags, encrypts them with the source credential's password and
 * writes them out. The writePending flag makes the object one-shot: it starts true and is cleared
 * only after a successful write, after which both loadFrom and configure refuse to run.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.OutputStream;
import java.security.KeyException;
import java.security.PrivateKey;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

class PKCS12CredentialWriter extends CredentialWriterEngine {

    /**
     * Compared against the PKCS12Writer constants in configure. A value matching none of them ends
     * in the invalid-mode path, unless setCertificates supplied a list, which takes precedence
     * over the mode.
     */
    private int mode = -1;
    /**
     * Stays true from construction until configure finishes writing. isLoaded reports this flag,
     * so a true result means the writer can still write.
     */
    private boolean writePending = false;
    /**
     * The constructor always replaces this 2000 starting value. configure rejects any count below
     * the client policy minimum.
     */
    private int hashCount = 2000;
    OutputStream outputStream = null;
    /**
     * Holds the unwrapped credential that loadFrom stores. configure reads the user, the store and
     * the password from it.
     */
    private AbstractCredential source;
    /**
     * When this is non-null, configure exports only the entries that match these certificates and
     * ignores mode.
     */
    private X509Certificate[] certificates;
    private boolean useEntrustFormat;
    /**
     * The constructor sets this to true, so the CA certificates are appended unless
     * setIncludeChain turns it off.
     */
    private boolean includeChain;

    PKCS12CredentialWriter(OutputStream os, int mode, int hashCount) {
        this.outputStream = os;
        this.hashCount = hashCount;
        this.writePending = true;
        this.mode = mode;
        this.includeChain = true;
    }

    @Override
    boolean isLoaded() {
        return this.writePending;
    }

    @Override
    void loadFrom(AbstractCredential source) throws UserFatalException {
        // The credential is unwrapped first so that its own type, not the type of a wrapper,
        // decides the case.
        source = source.unwrap();

        // Reader types mapped to 1 through 9 in ReaderKindSwitchMap are accepted. Any other type,
        // including one left at 0, is rejected. Calling this again before the write replaces the
        // stored source.
        switch (ReaderKindSwitchMap.readerOrdinalMap[source.getCredentialType().ordinal()]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (isLoaded()) {
                        this.source = source;
                    } else {
                        throw new UserFatalException("A Digital Identity store has already been written, multiple writes with the same PKCS12Writer object");
                    }
                    break;
               
                default:
                       throw new UserFatalException("Invalid credential reader/credential writer combination; a PKCS12Writer cannot be used to write a Digital Identity store that was read using a " + source.getCredentialType());
        }
        
    }

    @Override
    CredentialWriterType getType() {
        return CredentialWriterType.PKCS12_WRITER;
    }

    @Override
    void configure(KeyEntry signingKey, EntrustCertTypeSettings signingType, boolean create) throws UserFatalException {
        // Every failure below is caught at the end and rethrown as one UserFatalException with the
        // original exception as its cause. This includes the UserFatalExceptions thrown here and
        // the RuntimeException for an unknown mode.
        try {
            if (!isLoaded()) {
                throw new UserFatalException("Unable to write since the PKCS#12 writer has already performed a write operation; PKCS#12 writers are only capable of performing a single write operation");
            }

            if (source == null) {
                throw new UserFatalException("Credential reader not found; this credential writer can only be used to perform write operations in conjunction with a logged-in User object");
            }

            User user = source.getUser();
            ClientSettings settings = (user == null) ? null : user.getClientSettings();
            if (settings == null) {
                throw new UserFatalException("Client policy settings not found; this credential writer can only be used to perform write operations in conjunction with a logged-in User object");
            }
            
            // A credential that was read from PKCS#12 can always be re-exported. Any other
            // credential type needs the client setting that permits PKCS#12 export.
            if (source.getCredentialType() != ReaderType.PKCS12_READER && !settings.getPermitP12Export()) {
                throw new UserFatalException("PKCS#12 export is not permitted for this user; role policy 'entrustAllowPKCS12Export' not set");
            }

            if (hashCount < settings.getPKCS12ExportMinimumHashCount()) {
                throw new UserFatalException("Hash count is lower than the minimum permitted value; minimum: " + settings.getPKCS12ExportMinimumHashCount() + ", found: " + hashCount);
            }

            CredentialSet credSet = source.getStore();

            // Insertion order fixes the order of the bags in the output. Entries that are equal
            // under KeyEntry.equals are kept only once, so in SIGNING_AND_DECRYPTION_KEYS mode a
            // single entry that serves both roles is written once.
            LinkedHashSet keys = new LinkedHashSet();

            if (certificates != null) {
                for (int i = 0; i < certificates.length; i++) {
                    KeyEntry key = credSet.findByCertificate(certificates[i]);
                    // Unlike the mode paths, this path skips entries that are absent or not
                    // exportable instead of failing. An entry with no certificate reaches
                    // isExportable with null, so it passes only when the policy marks all keys
                    // exportable. Such an entry is then copied and given the requested
                    // certificate, so the store's own entry is not the one that gets modified.
                    if (key != null && isExportable(key.getCertificate(), settings)) {
                        
                        if (key.getCertificate() == null) {
                            key = new KeyEntry(key);
                            key.setCertificateField(certificates[i]);
                        }
                        
                        keys.add(key);
                    }
                }
            } else 
                if (mode == PKCS12Writer.ALL_KEYS) {
                    // ALL_KEYS walks getLiveEntries, while ALL_LATEST_KEYS walks getEntries. In
                    // both, entries without a certificate are skipped, but a single non-exportable
                    // certificate aborts the whole export.
                    Iterator iter = credSet.getLiveEntries().iterator();
                    while (iter.hasNext()) {
                        KeyEntry key = (KeyEntry)iter.next();
                        if (key != null && key.getCertificate() != null) {
                            checkExportable(key.getCertificate(), settings);
                            keys.add(key);
                        }
                    }
                } else 
                    if (mode == PKCS12Writer.ALL_LATEST_KEYS) {
                        Iterator iter = credSet.getEntries().iterator();
                        while (iter.hasNext()) {
                            KeyEntry key = (KeyEntry)iter.next();
                            if (key != null && key.getCertificate() != null) {
                                checkExportable(key.getCertificate(), settings);
                                keys.add(key);
                            }
                        }
                    } else 
                        if (mode == PKCS12Writer.SIGNING_KEY || mode == PKCS12Writer.DECRYPTION_KEY || mode == PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS) {
                            //
                            // Modes 0 and 2 export the signing key.
                            //
                            if (mode == PKCS12Writer.SIGNING_KEY || mode == PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS) {
                                KeyEntry key = credSet.getVerificationEntry();
                                if (key == null) {
                                    throw new UserFatalException("Attempting to export User's signing key, but User has no signing key");
                                }
                                
                                checkExportable(key.getCertificate(), settings);
                                keys.add(key);
                            }
                           
                            //
                            // Modes 1 and 2 export the decryption key.
                            //
                            if (mode == PKCS12Writer.DECRYPTION_KEY || mode == PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS) {
                                KeyEntry key = credSet.getEncryptionEntry();
                                if (key == null) {
                                    throw new UserFatalException("Attempting to export User's decryption key, but User has no decryption key");
                                }
                                
                                checkExportable(key.getCertificate(), settings);
                                keys.add(key);
                            }
                        } else {
                            throw new RuntimeException("Invalid mode.");
                        }
            
            // Reached when the certificate list matched nothing exportable, or when a whole-store
            // mode found no entries that have a certificate.
            if (keys.isEmpty()) {
                throw new UserFatalException("There are no keys/certificates to be exported");
            }

            List keyBags = new LinkedList();
            List certBags = new LinkedList();
            //
            // Add user keys and their certificates. 
            //
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                KeyEntry key = (KeyEntry)iter.next();
                X509Certificate cert = key.getCertificate();

                // The two's-complement bytes of the serial number serve as the local key ID shared
                // by a certificate bag and its key bag, which lets a PKCS#12 reader pair them. For
                // example, serial 258 gives the bytes {0x01, 0x02}.
                byte[] localKeyId = cert.getSerialNumber().toByteArray();

                // The certificate bag is named with the encryptionDescription text, and the key
                // bag below is named with the signingDescription text.
                certBags.add(new CertificateBag(cert, encryptionDescription(cert), localKeyId));

                keyBags.add(new KeyBag(toJavaKey(key.getPrivateKey()), signingDescription(cert), localKeyId));
            }

            //
            // Add CA certificates. 
            //
            if (includeChain) {
                // When the credential is not file-based, or the user is logged in, the user's CA
                // chain is written. Otherwise the chain is taken from the certificates stored in
                // the credential set.
                if (!source.isFileBased() || user.isLoggedIn()) {
                    X509Certificate[] entrustCACertChain = user.getCaCertificateChain();
                    for (int i = 0; i < entrustCACertChain.length; i++) {
                        certBags.add(new CertificateBag(entrustCACertChain[i]));
                    }
                } else {
                    X509Certificate primaryCert = credSet.getPrimaryCertificate();
                    certBags.add(new CertificateBag(primaryCert));
                    //
                    // If there is a distinct secondary certificate, write the extra certificates.
                    //
                    X509Certificate secondaryCert = credSet.getSecondaryCertificate();
                    // The extra certificates and the secondary certificate are added only when a
                    // secondary certificate exists, differs from the primary, and the extra list
                    // is non-null. In every other case only the primary certificate is added.
                    if (secondaryCert != null && !secondaryCert.equals(primaryCert) && credSet.getExtraCertificates() != null) {
                        //
                        // Write the extra certificates first, followed by the secondary certificate. 
                        //
                        List extraCerts = credSet.getExtraCertificates();
                        Iterator it = extraCerts.iterator();
                        while (it.hasNext()) {
                            X509Certificate extra  =  (X509Certificate)it.next();
                            certBags.add(new CertificateBag(extra));
                        }
                        //
                        // Write secondary certificate
                        //
                        certBags.add(new CertificateBag(secondaryCert));
                    }
                }
            }

            // The bags go in as arrays in list order, and the hash count set at construction is
            // passed through to the PKCS12 object.
            PKCS12 pfx = new PKCS12((KeyBag[])keyBags.toArray(new KeyBag[keyBags.size()]),
                (CertificateBag[])certBags.toArray(new CertificateBag[certBags.size()]),
                this.hashCount);

            // The export is protected with the source credential's own password. The char copy is
            // wiped in finally, even when encrypt throws.
            char[] password = source.getPassword().toCharArray();
            try {
                pfx.encrypt(password);
            } finally {
                SecureUtils.wipe(password);
            }
            
            pfx.writeTo(this.outputStream);

            // Cleared only after writeTo returns, so an attempt that failed earlier leaves the
            // writer able to try again.
            writePending = false;
        } catch (Exception ex) {
            throw new UserFatalException("Could not write PKCS12 data", ex);
        }
    }

    /*
     * Not required for this type of Writer.
     */
    @Override
    void unlock(SecureStringBuffer password, SecureStringBuffer newPassword) throws UserFatalException {
        // Does nothing, because configure takes the password directly from the source credential.
        return;
    }

    void setCertificates(X509Certificate[] certs) {
        // Must be called before configure to have any effect. An empty array selects no keys,
        // which makes configure fail.
        this.certificates = certs;
    }

    void setUseEntrustFormat(boolean entrust) {
        this.useEntrustFormat = entrust;
    }

    void setIncludeChain(boolean include) {
        this.includeChain = include;
    }

    /**
     * Builds the key bag label as the subject DN, then a usage phrase, then " Key". Because &&
     * binds tighter than ||, a missing extension, or one with both of the first two tested bits
     * set, gives the combined phrase; otherwise the first test that matches wins. For example,
     * subject CN=A with no extension gives "CN=A Signing and Decryption Key", and with none of the
     * tested bits set it gives "CN=A Key".
     */
    private String signingDescription(X509Certificate cert) {
        KeyUsage keyUsage = cert.getKeyUsageExtension();
        StringBuffer keyDescription = new StringBuffer(cert.getSubjectDN().toString());
        if (keyUsage == null || keyUsage.isSet(4) && keyUsage.isSet(1)) {
            keyDescription.append(" Signing and Decryption");
        } else {
            if (keyUsage.isSet(4) || keyUsage.isSet(16)) {
                keyDescription.append(" Decryption");
            } else {
                if (keyUsage.isSet(1)) {
                    keyDescription.append(" Signing");
                } else {
                    if (keyUsage.isSet(2)) {
                        keyDescription.append(" Non-repudiation");
                    }
                }
            }
        }
        keyDescription.append(" Key");
        return keyDescription.toString();
    }

    /**
     * Uses the same bit tests in the same order as signingDescription, but with certificate
     * wording and a " Certificate" suffix. For example, an absent extension gives "CN=A Encryption
     * and Verification Certificate".
     */
    private String encryptionDescription(X509Certificate cert) {
        KeyUsage keyUsage = cert.getKeyUsageExtension();
        StringBuffer keyDescription = new StringBuffer(cert.getSubjectDN().toString());
        if (keyUsage == null || keyUsage.isSet(4) && keyUsage.isSet(1)) {
            keyDescription.append(" Encryption and Verification");
        } else {
            if (keyUsage.isSet(4) || keyUsage.isSet(16)) {
                keyDescription.append(" Encryption");
            } else {
                if (keyUsage.isSet(1)) {
                    keyDescription.append(" Verification");
                } else {
                    if (keyUsage.isSet(2)) {
                        keyDescription.append(" Non-repudiation");
                    }
                }
            }
        }
        keyDescription.append(" Certificate");
        return keyDescription.toString();
    }

    /**
     * Only ConfinedPrivateKey instances are unmasked and rebuilt as RSA, DSA or EC key objects;
     * any other key is returned as given. The RSA and DSA names must match exactly, while EC and
     * ECDSA match in any letter case. Every exception, including the KeyException for an unknown
     * key type, is rethrown as a KeyException whose message begins "Could not parse key: ".
     */
    private final PrivateKey toJavaKey(PrivateKey key) throws KeyException {
        byte[] keyBytes = null;
        try {
            if (key instanceof ConfinedPrivateKey) {
                keyBytes = unmaskKey((ConfinedPrivateKey)key);
                if (key.getAlgorithm().equals("RSA")) {
                    return new RSAPrivateKey(keyBytes);
                }
                if (key.getAlgorithm().equals("DSA")) {
                    return new DSAPrivateKey(keyBytes);
                }
                if ("EC".equalsIgnoreCase(key.getAlgorithm()) || "ECDSA".equalsIgnoreCase(key.getAlgorithm())) {
                    EcPrivateKey ecKey = new EcPrivateKey(keyBytes);
                    if (useEntrustFormat) {
                        ecKey.setFormat("PKCS#8-Entrust");
                    } else {
                        ecKey.setFormat("PKCS#8");
                    }
                    return ecKey;
                }
                throw new KeyException("Invalid private key type!");
            } else {
                return key;
            }
        } catch (Exception ex) {
            throw new KeyException("Could not parse key: " + ex.getMessage());
        } finally {
            // The unmasked key bytes are wiped on every exit, including after a successful return.
            SecureUtils.wipe(keyBytes);
        }        
    }
    
    /**
     * Every key passes when the policy marks all keys exportable. Otherwise the certificate must
     * carry the PKCS12ExportPermission extension, and any error while reading it counts as not
     * exportable.
     */
    private boolean isExportable(X509Certificate cert, ClientSettings settings) {
        if (settings.isAllExportable()) {
            return true;
        }
        
        try {
            return ((PKCS12ExportPermission)cert.getExtension(PKCS12ExportPermission.oid)) != null;
        } catch (Exception ex) {
            return false;
        }   
    }
    
    private void checkExportable(X509Certificate cert, ClientSettings settings) throws UserFatalException {
        // This is the throwing form used by the mode paths, so a single refused key stops the
        // whole export.
        if (!isExportable(cert, settings)) {
            throw new UserFatalException("PKCS#12 export is not permitted for one or more of the user's key on which export is being attempted; PKCS12ExporPermission absent from certificate and role policy 'entrustAllExportable' not set");
        }
    }

}
