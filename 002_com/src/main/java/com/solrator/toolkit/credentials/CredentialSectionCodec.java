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
     * "Certificate History". A name equal to the key identifier of x509Certificate is bound to
     * that certificate and marked not archived. A name equal to str is skipped. Every other entry
     * becomes an archived key known only by its name.
     */
    static void readPrivateKeys(ProtectedIniFile protectedIniFile, List keyList, String str, X509Certificate x509Certificate) throws UserFatalException {
        KeyEntry keyEntry;
        CertDefnState certDefnState;
        int integer = protectedIniFile.getInteger("Private Keys", "KeyCount", true);
        if (integer < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a negative integer");
        }
        // Zero is rejected here, while readKeys accepts it: this section must hold at least one
        // decryption key.
        if (integer == 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a value of '0'; at least one decryption private key is required");
        }
        int i = 0;
        String str2 = null;
        // With no certificate str2 stays null, so name.equals(str2) is false and every kept entry
        // is treated as archived.
        if (x509Certificate != null) {
            str2 = KeyEntry.keyIdentifierOf(x509Certificate);
        }
        for (int i2 = 1; i2 <= integer; i2++) {
            String name = protectedIniFile.getProtectedString("Certificate History", new StringBuffer().append("Name").append(i2).toString(), true);
            if (name.equals(str2)) {
                // The current key takes its usage from its certificate; archived keys below are
                // read with no usage.
                KeyEntry keyEntry2 = new KeyEntry(protectedIniFile.getProtectedPrivateKey("Private Keys", new StringBuffer().append("Key").append(i2).toString(), KeyEntry.usageOf(x509Certificate, null)), x509Certificate);
                CertDefnState otherData = keyEntry2.getOtherData();
                otherData.setArchiveInfo(Boolean.FALSE);
                keyEntry = keyEntry2;
                certDefnState = otherData;
            } else if (!name.equals(str)) {
                KeyEntry keyEntry3 = new KeyEntry(protectedIniFile.getProtectedPrivateKey("Private Keys", new StringBuffer().append("Key").append(i2).toString(), (KeyUsage) null), name);
                CertDefnState otherData2 = keyEntry3.getOtherData();
                otherData2.setArchiveInfo(Boolean.TRUE);
                keyEntry = keyEntry3;
                certDefnState = otherData2;
            } else {
                // The entry whose name matches str is skipped
                continue;
            }
            certDefnState.setCdiName("Encryption");
            // Post-increment: kept entries get stream indexes 0, 1, 2… with no gaps. For example,
            // if keys 1 and 3 are kept and 2 is skipped, they get 0 and 1.
            int i3 = i;
            i = i3 + 1;
            certDefnState.setStreamIndex(new Integer(i3));
            keyList.add(keyEntry);
        }
    }

    static void readKeys(ProtectedIniFile protectedIniFile, List list) throws UserFatalException {
        // The section MAC is checked before any entry is parsed, so a changed "Keys" section is
        // rejected as a whole.
        if (!CryptoUtils.isEqual(protectedIniFile.computeSectionMac("Keys"), Util.toByteArray(protectedIniFile.getString("Password Token", "Keys MAC")))) {
            throw new UserFatalException("The 'Keys' section has been tampered");
        }
        // Zero is allowed and leaves list unchanged.
        int integer2 = protectedIniFile.getInteger("Keys", "KeyCount", true);
        if (integer2 < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Keys' contains a negative integer");
        }
        for (int i = 1; i <= integer2; i++) {
            X509Certificate certificate = protectedIniFile.getCertificate("Keys", new StringBuffer().append("Certificate").append(i).toString(), false);
            String base64Text = protectedIniFile.getBase64Text("Keys", new StringBuffer().append("Key Identifier").append(i).toString(), false);
            // Each key needs a certificate or a key identifier; either one alone is enough.
            if (certificate == null && base64Text == null) {
                throw new UserFatalException(new StringBuffer().append("The entries 'Certificate").append(i).append("' and 'Key Identifier").append(i).append("' in section 'Keys' are both missing; at least one must be be present").toString());
            }
            byte[] base64Bytes = protectedIniFile.getBase64Bytes("Keys", new StringBuffer().append("Other Data").append(i).toString(), true);
            CertDefnState certDefnState = null;
            try {
                certDefnState = new CertDefnState(Util.toASCIIString(base64Bytes));
            } catch (ParseException e) {
                String stringBuffer = new StringBuffer().append("The 'Other Data").append(i).append("' entry in section 'Keys' does not contain properly formatted Other Data").toString();
                throw new UserFatalException(stringBuffer, e);
            }
            // The key usage depends on both the certificate and the parsed Other Data, so Other
            // Data must be parsed first.
            list.add(new KeyEntry(protectedIniFile.getProtectedPrivateKey("Keys", new StringBuffer().append("Private Key").append(i).toString(), KeyEntry.usageOf(certificate, certDefnState)), base64Text, certificate, certDefnState));
        }
    }

    static List readIntermediateCertificates(ProtectedIniFile protectedIniFile) throws UserFatalException {
        // A missing MAC means the section was never written, and null is returned.
        // writeIntermediateCertificates writes nothing for a null or empty list, so both read back
        // as null rather than an empty list.
        String string = protectedIniFile.getString("Password Token", "Intermediate CA Certificates MAC", null);
        if (string == null) {
            return null;
        }
        if (!CryptoUtils.isEqual(protectedIniFile.computeSectionMac("Intermediate CA Certificates"), Util.toByteArray(string))) {
            throw new UserFatalException("The 'Intermediate CA Certificates' section has been tampered");
        }
        int integer = protectedIniFile.getInteger("Intermediate CA Certificates", "CertificateCount", true);
        if (integer < 0) {
            throw new UserFatalException("The entry 'CertificateCount' in section 'Intermediate CA Certificates' contains a negative integer");
        }
        ArrayList arrayList = new ArrayList(integer);
        for (int i = 1; i <= integer; i++) {
            arrayList.add(protectedIniFile.getCertificate("Intermediate CA Certificates", new StringBuffer().append("Certificate").append(i).toString(), true));
        }
        return arrayList;
    }

    /**
     * Writes only entries whose Other Data name is "Encryption", renumbered from 1, and returns
     * the last such entry, or null if there is none. A count of zero can be written here even
     * though readPrivateKeys rejects it.
     */
    static KeyEntry writePrivateKeys(ProtectedIniFile protectedIniFile, List list) throws UserFatalException {
        KeyEntry keyEntry = null;
        int i = 0;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            KeyEntry keyEntry2 = (KeyEntry) it.next();
            if ("Encryption".equals(keyEntry2.getOtherData().getCdiName())) {
                i++;
                keyEntry = keyEntry2;
                byte[] bArr = null;
                try {
                    try {
                        bArr = CredentialWriterEngine.unmaskKey(keyEntry2.getPrivateKey());
                        protectedIniFile.putProtectedBytes("Private Keys", new StringBuffer().append("Key").append(i).toString(), bArr);
                        // Wiped as soon as it is stored. Setting it to null leaves the outer
                        // handler to wipe only bytes still held when a later step throws.
                        SecureUtils.wipe(bArr);
                        bArr = null;
                        protectedIniFile.putProtectedString("Certificate History", new StringBuffer().append("Name").append(i).toString(), keyEntry2.getKeyIdentifier());
                    } catch (KeyException e) {
                        throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
                    }
                } catch (Throwable th) {
                    SecureUtils.wipe(bArr);
                    throw th;
                }
            }
        }
        // Written after the loop so the count equals the number of keys actually written.
        protectedIniFile.putInt("Private Keys", "KeyCount", i);
        return keyEntry;
    }

    /**
     * Writes every entry in list order. Certificate is written only when present, which matches
     * readKeys accepting its absence as long as a key identifier exists.
     */
    static void writeKeys(ProtectedIniFile protectedIniFile, List list) throws UserFatalException {
        int size = list.size();
        protectedIniFile.putInt("Keys", "KeyCount", size);
        for (int i = 1; i <= size; i++) {
            KeyEntry keyEntry = (KeyEntry) list.get(i - 1);
            byte[] bArr = null;
            try {
                try {
                    bArr = CredentialWriterEngine.unmaskKey(keyEntry.getPrivateKey());
                    protectedIniFile.putProtectedBytes("Keys", new StringBuffer().append("Private Key").append(i).toString(), bArr);
                    SecureUtils.wipe(bArr);
                    bArr = null;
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
                SecureUtils.wipe(bArr);
                throw th;
            }
        }
        // Must come after all writes to "Keys"; any later change to the section would make
        // readKeys reject it as tampered.
        protectedIniFile.putString("Password Token", "Keys MAC", Util.toString(protectedIniFile.computeSectionMac("Keys"), ""));
    }

    static void writeIntermediateCertificates(ProtectedIniFile protectedIniFile, List list) throws UserFatalException {
        int i = 0;
        if (list != null) {
            i = list.size();
        }
        // Null and empty lists write nothing, not even the MAC.
        if (i == 0) {
            return;
        }
        protectedIniFile.putInt("Intermediate CA Certificates", "CertificateCount", i);
        for (int i2 = 1; i2 <= i; i2++) {
            protectedIniFile.putCertificate("Intermediate CA Certificates", new StringBuffer().append("Certificate").append(i2).toString(), (X509Certificate) list.get(i2 - 1));
        }
        // Computed last, for the same reason as the "Keys" MAC.
        protectedIniFile.putString("Password Token", "Intermediate CA Certificates MAC", Util.toString(protectedIniFile.computeSectionMac("Intermediate CA Certificates"), ""));
    }
}
