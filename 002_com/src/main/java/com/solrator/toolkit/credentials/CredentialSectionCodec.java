/*
 * Every reader here has a writer partner that uses the same section, entry names and 1-based
 * numbering, so a store written by one side can be read back by the other. "Keys" and
 * "Intermediate CA Certificates" are covered by MACs kept in "Password Token". Writers compute
 * each MAC only after all entries of its section are stored, and readers check it before reading
 * any entry. "Private Keys" entries are tied by index to names in "Certificate History". Plain key
 * bytes from CredentialWriterEngine.unmaskKey are wiped as soon as they are stored or a write
 * fails.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.security.KeyException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes the key, private-key and intermediate-certificate sections of a credential
 * store through a ProtectedIniFile. Indexed entries use a 1-based suffix, e.g. "Key1", "Key2".
 */
final class CredentialSectionCodec {
    /**
     * Loads KeyCount entries from "Private Keys" and pairs each "KeyN" with "NameN" from
     * "Certificate History". A name equal to the key identifier of encryptionCertificate is bound
     * to that certificate and marked not archived. A name equal to skippedKeyIdentifier is
     * skipped. Every other entry becomes an archived key known only by its name.
     */
    static void readPrivateKeys(ProtectedIniFile protectedIniFile, List keyList, String skippedKeyIdentifier, X509Certificate encryptionCertificate) throws UserFatalException {
        KeyEntry keyEntry;
        CertDefnState certDefnState;
        int keyCount = protectedIniFile.getInteger("Private Keys", "KeyCount", true);
        // Negative and zero counts are both fatal. A count of 3 reads Name1..Name3 and Key1..Key3.
        if (keyCount < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a negative integer");
        }
        if (keyCount == 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a value of '0'; at least one decryption private key is required");
        }
        // Only kept entries advance streamIndex, so stream indices stay consecutive. With KeyCount
        // 3 and Name2 skipped, Key1 gets 0 and Key3 gets 1.
        int streamIndex = 0;
        String currentKeyIdentifier = null;
        // With no certificate currentKeyIdentifier stays null, so name.equals(currentKeyIdentifier)
        // is false and every kept entry is treated as archived.
        if (encryptionCertificate != null) {
            currentKeyIdentifier = KeyEntry.keyIdentifierOf(encryptionCertificate);
        }
        for (int i = 1; i <= keyCount; i++) {
            // The name is read before its key because the name decides which constructor and key
            // usage are used for the key with the same index.
            String name = protectedIniFile.getProtectedString("Certificate History", new StringBuffer().append("Name").append(i).toString(), true);
            if (name.equals(currentKeyIdentifier)) {
                // Only the current key is decoded with a usage taken from the certificate. The
                // archived keys below are decoded with a null usage.
                keyEntry = new KeyEntry(protectedIniFile.getProtectedPrivateKey("Private Keys", new StringBuffer().append("Key").append(i).toString(), KeyEntry.usageOf(encryptionCertificate, null)), encryptionCertificate);
                certDefnState = keyEntry.getOtherData();
                certDefnState.setArchiveInfo(Boolean.FALSE);
            } else if (!name.equals(skippedKeyIdentifier)) {
                keyEntry = new KeyEntry(protectedIniFile.getProtectedPrivateKey("Private Keys", new StringBuffer().append("Key").append(i).toString(), (KeyUsage) null), name);
                certDefnState = keyEntry.getOtherData();
                certDefnState.setArchiveInfo(Boolean.TRUE);
            } else {
                // The entry whose name matches skippedKeyIdentifier is skipped
                continue;
            }
            // Every kept entry is tagged "Encryption", which is the tag writePrivateKeys filters
            // on, so the entry survives a read and write round trip.
            certDefnState.setCdiName("Encryption");
            certDefnState.setStreamIndex(new Integer(streamIndex++));
            keyList.add(keyEntry);
        }
    }

    static void readKeys(ProtectedIniFile protectedIniFile, List list) throws UserFatalException {
        // The MAC is checked before any entry is read, so a changed section fails before any key
        // is decoded. The stored MAC string is turned into bytes with Util.toByteArray and
        // compared with a freshly computed one.
        if (!CryptoUtils.isEqual(protectedIniFile.computeSectionMac("Keys"), Util.toByteArray(protectedIniFile.getString("Password Token", "Keys MAC")))) {
            throw new UserFatalException("The 'Keys' section has been tampered");
        }
        // Unlike "Private Keys", a count of zero is accepted here and simply yields no entries.
        int keyCount = protectedIniFile.getInteger("Keys", "KeyCount", true);
        if (keyCount < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Keys' contains a negative integer");
        }
        for (int i = 1; i <= keyCount; i++) {
            // Either lookup may return null. The check below requires at least one of them.
            X509Certificate certificate = protectedIniFile.getCertificate("Keys", new StringBuffer().append("Certificate").append(i).toString(), false);
            String base64Text = protectedIniFile.getBase64Text("Keys", new StringBuffer().append("Key Identifier").append(i).toString(), false);
            if (certificate == null && base64Text == null) {
                throw new UserFatalException(new StringBuffer().append("The entries 'Certificate").append(i).append("' and 'Key Identifier").append(i).append("' in section 'Keys' are both missing; at least one must be be present").toString());
            }
            // Other Data is kept as base64 and parsed as ASCII text by CertDefnState. A parse
            // failure is rethrown with the entry index in the message.
            byte[] base64Bytes = protectedIniFile.getBase64Bytes("Keys", new StringBuffer().append("Other Data").append(i).toString(), true);
            CertDefnState certDefnState = null;
            try {
                certDefnState = new CertDefnState(Util.toASCIIString(base64Bytes));
            } catch (ParseException e) {
                throw new UserFatalException(new StringBuffer().append("The 'Other Data").append(i).append("' entry in section 'Keys' does not contain properly formatted Other Data").toString(), e);
            }
            // The other data is parsed first because the key usage for decoding the private key is
            // derived from both it and the certificate.
            list.add(new KeyEntry(protectedIniFile.getProtectedPrivateKey("Keys", new StringBuffer().append("Private Key").append(i).toString(), KeyEntry.usageOf(certificate, certDefnState)), base64Text, certificate, certDefnState));
        }
    }

    static List readIntermediateCertificates(ProtectedIniFile protectedIniFile) throws UserFatalException {
        // A missing MAC entry means there is no section, and null is returned rather than an empty
        // list.
        String mac = protectedIniFile.getString("Password Token", "Intermediate CA Certificates MAC", null);
        if (mac == null) {
            return null;
        }
        if (!CryptoUtils.isEqual(protectedIniFile.computeSectionMac("Intermediate CA Certificates"), Util.toByteArray(mac))) {
            throw new UserFatalException("The 'Intermediate CA Certificates' section has been tampered");
        }
        int certificateCount = protectedIniFile.getInteger("Intermediate CA Certificates", "CertificateCount", true);
        if (certificateCount < 0) {
            throw new UserFatalException("The entry 'CertificateCount' in section 'Intermediate CA Certificates' contains a negative integer");
        }
        // The count is used as the initial capacity.
        ArrayList certificates = new ArrayList(certificateCount);
        for (int i = 1; i <= certificateCount; i++) {
            // Unlike the optional certificates in "Keys", every numbered certificate here must be
            // present.
            certificates.add(protectedIniFile.getCertificate("Intermediate CA Certificates", new StringBuffer().append("Certificate").append(i).toString(), true));
        }
        return certificates;
    }

    /**
     * Entries without the "Encryption" tag are skipped without leaving gaps, so KeyN numbering is
     * dense in list order. The method returns the last entry written, or null if none was written,
     * in which case KeyCount becomes 0.
     */
    static KeyEntry writePrivateKeys(ProtectedIniFile protectedIniFile, List list) throws UserFatalException {
        KeyEntry lastWritten = null;
        int i = 0;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            KeyEntry keyEntry = (KeyEntry) it.next();
            if ("Encryption".equals(keyEntry.getOtherData().getCdiName())) {
                i++;
                lastWritten = keyEntry;
                byte[] keyBytes = null;
                try {
                    try {
                        // Key bytes are wiped right after storing and then nulled, so the outer
                        // handler does not wipe them a second time. A failure between unmasking
                        // and storing is caught by the outer handler, which wipes them.
                        keyBytes = CredentialWriterEngine.unmaskKey(keyEntry.getPrivateKey());
                        protectedIniFile.putProtectedBytes("Private Keys", new StringBuffer().append("Key").append(i).toString(), keyBytes);
                        SecureUtils.wipe(keyBytes);
                        keyBytes = null;
                        protectedIniFile.putProtectedString("Certificate History", new StringBuffer().append("Name").append(i).toString(), keyEntry.getKeyIdentifier());
                    } catch (KeyException e) {
                        throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
                    }
                } catch (Throwable th) {
                    SecureUtils.wipe(keyBytes);
                    // The precise rethrow lets the method declare only UserFatalException while
                    // still passing on unchecked exceptions and errors unchanged.
                    throw th;
                }
            }
        }
        // KeyCount is written after the loop because only entries that pass the filter are
        // counted.
        protectedIniFile.putInt("Private Keys", "KeyCount", i);
        return lastWritten;
    }

    static void writeKeys(ProtectedIniFile protectedIniFile, List list) throws UserFatalException {
        int size = list.size();
        // Every entry is written here, so the count is simply the list size.
        protectedIniFile.putInt("Keys", "KeyCount", size);
        for (int i = 1; i <= size; i++) {
            KeyEntry keyEntry = (KeyEntry) list.get(i - 1);
            byte[] keyBytes = null;
            try {
                try {
                    keyBytes = CredentialWriterEngine.unmaskKey(keyEntry.getPrivateKey());
                    protectedIniFile.putProtectedBytes("Keys", new StringBuffer().append("Private Key").append(i).toString(), keyBytes);
                    SecureUtils.wipe(keyBytes);
                    keyBytes = null;
                    // Key Identifier is always written, but Certificate is written only when
                    // present. This matches readKeys, which needs at least one of the two.
                    protectedIniFile.putText("Keys", new StringBuffer().append("Key Identifier").append(i).toString(), keyEntry.getKeyIdentifier());
                    X509Certificate certificate = keyEntry.getCertificate();
                    if (certificate != null) {
                        protectedIniFile.putCertificate("Keys", new StringBuffer().append("Certificate").append(i).toString(), certificate);
                    }
                    protectedIniFile.putText("Keys", new StringBuffer().append("Other Data").append(i).toString(), keyEntry.getOtherData().toText());
                } catch (KeyException e) {
                    throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
                }
            } catch (Throwable th) {
                SecureUtils.wipe(keyBytes);
                throw th;
            }
        }
        // The MAC is computed last so it covers every entry stored above. readKeys rejects the
        // section if anything changes after this point.
        protectedIniFile.putString("Password Token", "Keys MAC", Util.toString(protectedIniFile.computeSectionMac("Keys"), ""));
    }

    static void writeIntermediateCertificates(ProtectedIniFile protectedIniFile, List list) throws UserFatalException {
        int certificateCount = 0;
        if (list != null) {
            certificateCount = list.size();
        }
        // A null or empty list writes nothing, not even a count or MAC, so
        // readIntermediateCertificates later returns null.
        if (certificateCount == 0) {
            return;
        }
        protectedIniFile.putInt("Intermediate CA Certificates", "CertificateCount", certificateCount);
        for (int i = 1; i <= certificateCount; i++) {
            protectedIniFile.putCertificate("Intermediate CA Certificates", new StringBuffer().append("Certificate").append(i).toString(), (X509Certificate) list.get(i - 1));
        }
        // Computed after all certificates are stored, as in writeKeys.
        protectedIniFile.putString("Password Token", "Intermediate CA Certificates MAC", Util.toString(protectedIniFile.computeSectionMac("Intermediate CA Certificates"), ""));
    }
}
