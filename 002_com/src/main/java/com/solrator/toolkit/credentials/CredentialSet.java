/*
 * Keeps a user's key entries, CA certificates, extra certificates, password history and options,
 * and builds them up from PKIX-CMP transactions. mergeFrom sorts a transaction's records by
 * certificate start date and adds each new key. It archives older keys that share the new key's
 * storage location, gives the new key the next stream index, then updates the CA certificates,
 * extra certificates, options and raw reply bytes. addEntry clears the cached encryption entry,
 * verification entry, subject name and serial number; the getters rebuild these lazily, mostly by
 * walking the entries from last added to first. The copy constructor duplicates each key entry,
 * while copyFrom shares the other set's list and objects.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Holds the key entries, CA certificates, password history and options of a user's credentials.
 */
class CredentialSet {

    /**
     * Entries in insertion order; the getters treat later entries as newer, which holds within one
     * merge because records are sorted by notBefore before being added.
     */
    private List entries;
    private X509Certificate primaryCertificate;
    /**
     * A pending certificate is moved into primaryCertificate by addEntry when preferNewest is
     * true; getCurrentPrimaryCertificate returns it ahead of the active one.
     */
    private X509Certificate pendingPrimaryCertificate;
    private X509Certificate secondaryCertificate;
    private X509Certificate pendingSecondaryCertificate;
    private List extraCertificates;
    private PasswordHistory passwordHolder;
    private Options options;

    /**
     * Caches for the getters of the same names; addEntry resets all four to null so the next call
     * recomputes them from the current entries.
     */
    private KeyEntry encryptionEntry;
    private KeyEntry verificationEntry;
    private Name subjectName;
    /**
     * Read by getLatestSerialNumber and carried by the copy methods; nothing in this class assigns
     * it a computed value.
     */
    private BigInteger serialNumber;
    /**
     * Controls both the promotion of pending CA certificates in addEntry and whether a
     * transaction's CA certificates replace the existing ones in mergeFrom.
     */
    private boolean preferNewest = true;

    private byte[] rawData;

    /**
     * Create an empty CredentialSet. It ought to be populated with the merge method prior to use.
     *
     */
    CredentialSet() {
        // Fresh empty list and default options; passwordHolder stays null in this constructor.
        this.entries = new ArrayList(20);
        this.options = new Options();
    }

    /**
     * Create a CredentialSet with a PasswordHistory built from the given buffer. It ought to be populated with the merge method prior to use.
     * 
     * @param buffer
     */
    CredentialSet(SecureStringBuffer buffer) {
        this();
        // Runs after this(), so the set has its list and options before the password history is
        // attached.
        this.passwordHolder = new PasswordHistory(buffer);
    }

    /**
     * Create a CredentialSet from a known transaction and a known SecureStringBuffer
     * 
     */
    CredentialSet(PkixCmpTransaction pkixCmpTransaction, SecureStringBuffer buffer) throws KeyException {
        // The password history is in place before the merge runs; a KeyException from the merge
        // leaves no constructed object.
        this(buffer);
        mergeFrom(pkixCmpTransaction);
    }

    /**
     * Copy CredentialSet.
     * 
     * @param data
     */
    CredentialSet(CredentialSet data) {

        if (data == null)
            throw new IllegalArgumentException("'data' cannot be null");

        // Deep copy of entries through the KeyEntry copy constructor, so destroying keys in one
        // set does not affect the other; certificates, passwordHolder and rawData are shared
        // references. The entry caches are not copied and start null, so they are rebuilt from the
        // copied entries.
        this.entries = new ArrayList(data.entries.size());

        Iterator iter = data.entries.iterator();
        while (iter.hasNext())
            this.entries.add(new KeyEntry((KeyEntry) iter.next()));

        this.primaryCertificate = data.primaryCertificate;
        this.pendingPrimaryCertificate = data.pendingPrimaryCertificate;
        this.secondaryCertificate = data.secondaryCertificate;
        this.pendingSecondaryCertificate = data.pendingSecondaryCertificate;
        if (data.extraCertificates != null)
            this.extraCertificates = new ArrayList(data.extraCertificates);

        this.passwordHolder = data.passwordHolder;
        // Options gets its own copy, unlike copyFrom, which shares the same Options object.
        this.options = new Options(data.options);
        this.serialNumber = data.serialNumber;
        this.preferNewest = data.preferNewest;
        this.rawData = data.rawData;
    }

    /**
     * Merge the contents of the transaction into this set. Older keys in the same storage location are kept
     * and marked as archived.
     * 
     * @param pkixCmpTransaction
     * @throws KeyException
     */
    void mergeFrom(PkixCmpTransaction pkixCmpTransaction) throws KeyException {

        // Sorting is in place on the list the transaction returns, oldest notBefore first, so
        // within one merge each newer key archives the older ones added before it.
        List pkiMessageEntries = pkixCmpTransaction.getCaCertList();
        Collections.sort(pkiMessageEntries, new NotBeforeComparator());
        boolean encryptionAdded = false;
        for (Iterator iter = pkiMessageEntries.iterator(); iter.hasNext();) {
            boolean skipThis = false;

            CredentialRecord credRec = (CredentialRecord) iter.next();
            // A null record has no key description and contributes nothing.
            if (credRec == null)
                continue; // no description for this key

            KeyEntry aKeyInfo = null;
            try {
                aKeyInfo = new KeyEntry(credRec);
            } catch (KeyException e) {
                // The KeyEntry construction failure is rethrown with a clearer message and the
                // original as cause.
                throw new KeyException("Unable to protect the user's private keys in memory", e);
            }

            // The storage-location data of the new key, compared through matches() against every
            // existing entry and later given its stream index and archive flag.
            CertDefnState thatOtherData = aKeyInfo.getOtherData();

            // compare this key against all existing keys
            for (Iterator otherIter = entries.iterator(); otherIter.hasNext();) {
                KeyEntry otherEntry = (KeyEntry) otherIter.next();

                // if two keys are identical to each other, then we skip them.
                if (aKeyInfo.equals(otherEntry)) {
                    // An identical key already present only gains the certificate it lacked; no
                    // second entry is added.
                    if (otherEntry.getCertificate() == null) {
                        otherEntry.setCertificateField(aKeyInfo.getCertificate());
                    }
                    skipThis = true;
                    break;
                }

                // if we have two keys bound to the same storage location, then
                // skip the older one:
                if (thatOtherData.matches(otherEntry.getOtherData())) {
                    X509Certificate otherCert = otherEntry.getCertificate();
                    // An existing key at the same location with a later notBefore wins, so the
                    // incoming older key is dropped. This assumes the new record carries a
                    // certificate.
                    if ((otherCert != null) && aKeyInfo.getCertificate().getNotBefore().before(otherCert.getNotBefore())) {
                        skipThis = true;
                        break;
                    }
                }
            }

            if (skipThis) {
                continue;
            }

            boolean hasNewer = false;
            // archive any older in-context keys in the same storage location
            for (Iterator otherIter = entries.iterator(); otherIter.hasNext();) {
                KeyEntry otherEntry = (KeyEntry) otherIter.next();
                CertDefnState otherData = otherEntry.getOtherData();
                if (!thatOtherData.matches(otherData)) {
                    continue;
                }

                X509Certificate otherCert = otherEntry.getCertificate();
                if ((otherCert != null) && otherCert.getNotBefore().after(aKeyInfo.getCertificate().getNotBefore())) {
                    hasNewer = true;
                    continue;
                }

                otherData.setArchiveInfo(Boolean.TRUE);
            }

            // set the stream index on the local, new entry:
            Integer otherVersion = maxVersion(aKeyInfo);
            // The stream index is one past the largest index at this location, or 0 if none.
            // Example: existing indices 0 and 2 give the new key 3.
            thatOtherData.setStreamIndex(Integer.valueOf((otherVersion == null) ? 0 : otherVersion.intValue() + 1));
            // The new key is archived when a newer key exists or when the transaction has
            // certificate type settings but none defines this key's CDI id; a transaction without
            // settings leaves it live.
            thatOtherData.setArchiveInfo(Boolean.valueOf(hasNewer || (pkixCmpTransaction.getCertTypeSettings() != null && pkixCmpTransaction
                    .getCertTypeSettings().getCertdefn(thatOtherData.getCdiInfoId()) == null)));

            addEntry(aKeyInfo); // this might set encryptionEntry to null

            // Only a live key named "Encryption" counts, which later decides whether certificate
            // publication is marked pending.
            encryptionAdded |= ("Encryption".equals(thatOtherData.getCdiName()) && !hasNewer);
        }

        // update the non-entry pieces of data
        X509Certificate tempCCaCert = pkixCmpTransaction.getImmediateCaCert();
        // The transaction's CA certificate replaces the current one when none is set, or when
        // preferNewest is true and its notBefore is not earlier; equal dates replace.
        if ((tempCCaCert != null)
                && ((primaryCertificate == null) || (preferNewest && !tempCCaCert.getNotBefore().before(primaryCertificate.getNotBefore()))))
            primaryCertificate = tempCCaCert;

        tempCCaCert = pkixCmpTransaction.getSecondaryCaCert();
        if ((tempCCaCert != null)
                && ((secondaryCertificate == null) || (preferNewest && !tempCCaCert.getNotBefore().before(secondaryCertificate.getNotBefore()))))
            secondaryCertificate = tempCCaCert;

        List otherCaCerts = pkixCmpTransaction.getOtherCerts();
        if (otherCaCerts != null) {
            for (Iterator j = otherCaCerts.iterator(); j.hasNext();) {
                X509Certificate anOtherCert = (X509Certificate) j.next();
                // Duplicate and null certificates are filtered out by addExtraCertificate.
                addExtraCertificate(anOtherCert);
            }
        }

        // Options are loaded after all entries are added; the publication-pending mark applies
        // only to MODE_LIMITED transactions that added a live encryption key.
        this.options.loadFromMessage(pkixCmpTransaction);
        if (encryptionAdded && (pkixCmpTransaction.getTransactionType() == PkixCmpTransaction.MODE_LIMITED))
            this.options.setCertificatePublicationPendingNow();

        // Replaces any previous raw data with this transaction's poll reply bytes.
        this.rawData = pkixCmpTransaction.getPollRepBytes();
    }

    /**
     * Returns the live entry whose CTI equals the serial number and whose CDI matches the id or name of the
     * given cert info id.
     * 
     */
    KeyEntry findByIdAndSerial(BigInteger serialNumber, EntrustCertInfoId certInfoId) {

        // Either argument being null gives null rather than an exception.
        if ((serialNumber == null) || (certInfoId == null))
            return null;

        // Returns the first matching entry in list order. For each entry the CDI id is tried
        // before the CDI name, and either one matching is enough.
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            KeyEntry info = (KeyEntry) iter.next();

            // cannot match non-existent cti
            CertDefnState other = info.getOtherData();
            if ((other == null) || !serialNumber.equals(other.getCti()))
                continue;

            // skip our archives
            if (other.isArchived())
                continue;

            if ((certInfoId.getId() != null) && certInfoId.getId().equals(other.getCdi()))
                return info;

            if ((certInfoId.getName() != null) && certInfoId.getName().equals(other.getCdiName()))
                return info;
        }

        return null;
    }

    /**
     * Finds the maximum stream index among the entries sharing the storage location of the KeyInfo parameter.
     */
    Integer maxVersion(KeyEntry keyInfo) {

        Integer max = null;

        // A null keyInfo yields null, which mergeFrom turns into stream index 0.
        if (keyInfo != null) {

            CertDefnState keyOtherData = keyInfo.getOtherData();

            for (Iterator iter = entries.iterator(); iter.hasNext();) {
                KeyEntry oldEntry = (KeyEntry) iter.next();
                CertDefnState oldEntryOtherData = oldEntry.getOtherData();
                if (keyOtherData.matches(oldEntryOtherData)) {
                    Integer streamIndex = oldEntryOtherData.getStreamIndex();
                    // Entries without a stream index are ignored; for example indices null, 1 and
                    // 3 give 3.
                    if ((streamIndex != null) && ((max == null) || (streamIndex.intValue() > max.intValue())))
                        max = streamIndex.intValue();
                }
            }
        }

        return max;
    }

    /**
     * Append entry.
     * 
     * @param keyInfo
     */
    void addEntry(KeyEntry keyInfo) {

        // The new entry goes last, which makes it the first one seen by the backward walks of the
        // entry getters.
        entries.add(keyInfo);

        encryptionEntry = null;
        verificationEntry = null;
        subjectName = null;
        serialNumber = null;

        // set active certs if flag is set
        if (this.preferNewest) {
            // Pending CA certificates become active only through this call, so they stay pending
            // until an entry is added while preferNewest is true.
            if (pendingPrimaryCertificate != null) {
                primaryCertificate = pendingPrimaryCertificate;
                pendingPrimaryCertificate = null;
            }
            if (pendingSecondaryCertificate != null) {
                secondaryCertificate = pendingSecondaryCertificate;
                pendingSecondaryCertificate = null;
            }
        }
    }

    void setPrimaryCertificate(X509Certificate cert) {
        primaryCertificate = cert;
    }

    void setPendingPrimaryCertificate(X509Certificate cert) {
        pendingPrimaryCertificate = cert;
    }

    void setSecondaryCertificate(X509Certificate cert) {
        secondaryCertificate = cert;
    }

    void setPendingSecondaryCertificate(X509Certificate cert) {
        pendingSecondaryCertificate = cert;
    }

    void setExtraCertificates(List certVector) {
        extraCertificates = certVector;
    }

    void addExtraCertificate(X509Certificate cert) {
        // Null is ignored. The list is created on first use, and later adds skip certificates
        // already present by equals.
        if (cert == null)
            return;

        if (extraCertificates == null) {
            extraCertificates = new LinkedList();
            extraCertificates.add(cert);
            return;
        }

        if (!extraCertificates.contains(cert))
            extraCertificates.add(cert);
    }

    void setPasswordHolder(PasswordHistory holder) {
        passwordHolder = holder;
    }

    void setOptions(Options Options) {
        this.options = Options;
    }

    void clearEntries() {
        // Each entry's key material is destroyed before removal, and the iterator's remove empties
        // the shared list in place; the cached entry fields are left as they are.
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            KeyEntry entry = (KeyEntry) iterator.next();
            if (entry != null)
                entry.destroy();
            iterator.remove();
        }
    }

    void copyFrom(CredentialSet data) {

        if (data == null)
            return;

        // Shallow copy: the entry list, options and extra certificates become shared with data, so
        // later changes through either set are visible in both.
        this.primaryCertificate = data.primaryCertificate;
        this.serialNumber = data.serialNumber;
        this.encryptionEntry = data.encryptionEntry;
        this.verificationEntry = data.verificationEntry;
        this.subjectName = data.subjectName;
        this.extraCertificates = data.extraCertificates;
        this.entries = data.entries;
        this.pendingPrimaryCertificate = data.pendingPrimaryCertificate;
        this.pendingSecondaryCertificate = data.pendingSecondaryCertificate;
        this.options = data.options;
        this.passwordHolder = data.passwordHolder;
        this.secondaryCertificate = data.secondaryCertificate;
        this.preferNewest = data.preferNewest;
        this.rawData = data.rawData;
    }

    KeyEntry findByCertificate(X509Certificate cert) {

        if (cert == null)
            return null;

        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            KeyEntry entry = (KeyEntry) iter.next();
            // Compares by certificate equality; entries without a certificate never match because
            // cert is non-null.
            if (cert.equals(entry.getCertificate()))
                return entry;
        }

        return null;
    }

    KeyEntry findBySerial(BigInteger serialNumber) {

        if (serialNumber == null)
            return null;

        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            KeyEntry entry = (KeyEntry) iter.next();
            X509Certificate cert = entry.getCertificate();
            // Matches on the certificate serial number, not the CTI that findByIdAndSerial and
            // getLatestSerialNumber use.
            if ((cert != null) && cert.getSerialNumber().equals(serialNumber))
                return entry;
        }

        return null;
    }

    KeyEntry findByNameAndSerial(Name entity, BigInteger serialNumber) {

        if ((entity == null) || (serialNumber == null))
            return null;

        // The identifier is built the same way KeyEntry builds its own, and the comparison ignores
        // case.
        String key_id = KeyEntry.keyIdentifierOf(entity, serialNumber);

        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            KeyEntry entry = (KeyEntry) iter.next();
            if (key_id.equalsIgnoreCase(entry.getKeyIdentifier()))
                return entry;
        }

        return null;
    }

    /**
     * Returns a new list of non-archived entries; changing it does not change the set.
     */
    List getLiveEntries() {
        Iterator iterator = entries.iterator();

        List liveEntries = new LinkedList();
        while (iterator.hasNext()) {
            KeyEntry entry = (KeyEntry) iterator.next();
            if (!entry.getOtherData().isArchived())
                liveEntries.add(entry);
        }

        return liveEntries;
    }

    /**
     * Returns the internal list itself, so callers that modify it bypass the cache reset in
     * addEntry.
     */
    List getEntries() {
        return entries;
    }

    KeyEntry findUsableEntry(Name entity, BigInteger serialNumber) {
        KeyEntry entry = findByNameAndSerial(entity, serialNumber);
        if (entry == null)
            return null;

        Integer ordinaryKeyUsage = entry.getOtherData().getKeyUsage();
        // The mask 0x1c covers the usage bits 0x4, 0x8 and 0x10 that getEncryptionEntry ranks. An
        // entry with no usage, or any of those bits, is returned; for example usage 0x1 gives null
        // and 0x8 gives the entry.
        if (ordinaryKeyUsage == null || ((ordinaryKeyUsage.intValue() & 0x1c) != 0))
            return entry;

        return null;
    }

    List getVisibleEntries() {
        Iterator iterator = entries.iterator();

        List liveEntries = new LinkedList();
        while (iterator.hasNext()) {
            KeyEntry entry = (KeyEntry) iterator.next();
            Integer ordinaryKeyUsage = entry.getOtherData().getKeyUsage();
            // Uses the same 0x1c rule as findUsableEntry and, unlike getLiveEntries, keeps
            // archived entries.
            if ((ordinaryKeyUsage != null) && ((ordinaryKeyUsage.intValue() & 0x1c) == 0))
                continue;
            liveEntries.add(entry);
        }

        return liveEntries;
    }

    X509Certificate getPrimaryCertificate() {
        return primaryCertificate;
    }

    X509Certificate getCurrentPrimaryCertificate() {
        // A pending certificate takes precedence over the active one.
        if (pendingPrimaryCertificate != null)
            return pendingPrimaryCertificate;

        return primaryCertificate;
    }

    X509Certificate getSecondaryCertificate() {
        return secondaryCertificate;
    }

    X509Certificate getCurrentSecondaryCertificate() {
        if (pendingSecondaryCertificate != null)
            return pendingSecondaryCertificate;

        return secondaryCertificate;
    }

    List getExtraCertificates() {
        return extraCertificates;
    }

    PasswordHistory getPasswordHolder() {
        return passwordHolder;
    }

    Options getOptions() {
        return options;
    }

    /**
     * The verification entry is the latest non-archived entry named "Verification", or else the latest
     * non-archived entry chosen by key usage.
     * 
     */
    KeyEntry getVerificationEntry() {

        // A cached entry is returned without checking whether it has since been archived or
        // removed.
        if (verificationEntry != null)
            return verificationEntry;

        KeyEntry prefNone = null;
        KeyEntry prefSign = null;
        KeyEntry prefSignRecover = null;

        // walk from the latest entries to the earliest
        for (ListIterator iter = entries.listIterator(entries.size()); iter.hasPrevious();) {
            KeyEntry entry = (KeyEntry) iter.previous();
            if (entry.getOtherData().isArchived())
                continue;

            // A live entry named "Verification" is returned at once, even when an older entry
            // would rank higher by usage.
            if ("Verification".equals(entry.getOtherData().getCdiName())) {

                // if we find the CDI, we'll never look past it.
                verificationEntry = entry;
                return entry;
            }

            Integer usage = entry.getOtherData().getKeyUsage();
            if (usage == null) {
                if (prefNone == null) {
                    prefNone = entry;
                }
                continue;
            }

            // Bit 1 is tested before bit 2, so an entry with both counts only as a bit-1 entry; an
            // entry with neither bit and a non-null usage is never chosen.
            if ((usage.intValue() & 1) != 0) {
                if (prefSign == null) {
                    prefSign = entry;
                }
                continue;
            }

            if ((usage.intValue() & 2) != 0) {
                if (prefSignRecover == null) {
                    prefSignRecover = entry;
                }
                continue;
            }
        }

        // Ranking is bit 1, then bit 2, then no usage information, each being the latest of its
        // kind. Example: entries A with usage 0x2, B with 0x1 and C with null, walked C, B, A,
        // give B. A null result leaves the cache empty, so the search repeats on the next call.
        if (prefSign != null) {
            verificationEntry = prefSign;
        } else if (prefSignRecover != null) {
            verificationEntry = prefSignRecover;
        } else if (prefNone != null) {
            verificationEntry = prefNone;
        } else {
            verificationEntry = null;
        }

        return verificationEntry;
    }

    /**
     * The encryption entry is the latest non-archived entry named "Encryption", or else the latest
     * non-archived entry chosen by key usage.
     * 
     */
    KeyEntry getEncryptionEntry() {

        if (encryptionEntry != null)
            return encryptionEntry;

        KeyEntry prefNone = null;
        KeyEntry prefEncrypt = null;
        KeyEntry prefDecrypt = null;
        KeyEntry prefKeyNegotiation = null;

        // walk from the latest entries to the earliest
        for (ListIterator iter = entries.listIterator(entries.size()); iter.hasPrevious();) {

            KeyEntry entry = (KeyEntry) iter.previous();
            if (entry.getOtherData().isArchived())
                continue;

            // A live entry named "Encryption" ends the search at once, ahead of any usage ranking.
            if ("Encryption".equals(entry.getOtherData().getCdiName())) {
                // if we find the CDI, we'll never look past it.
                encryptionEntry = entry;
                return entry;
            }

            Integer usage = entry.getOtherData().getKeyUsage();
            if (usage == null) {
                if (prefNone == null) {
                    prefNone = entry;
                }
                continue;
            }

            // usage bits are preferred in the order 0x4, 0x8, 0x10, then no usage information
            if ((usage.intValue() & 4) != 0) {
                if (prefEncrypt == null) {
                    prefEncrypt = entry;
                }
                continue;
            }

            if ((usage.intValue() & 8) != 0) {
                if (prefDecrypt == null) {
                    prefDecrypt = entry;
                }
                continue;
            }

            if ((usage.intValue() & 0x10) != 0) {
                if (prefKeyNegotiation == null) {
                    prefKeyNegotiation = entry;
                }
                continue;
            }

        }

        // Picks the latest entry in the best category. Example: a newer entry with usage 0x10 and
        // an older one with 0x4 give the older one, because 0x4 ranks first.
        if (prefEncrypt != null) {
            encryptionEntry = prefEncrypt;
        } else if (prefDecrypt != null) {
            encryptionEntry = prefDecrypt;
        } else if (prefKeyNegotiation != null) {
            encryptionEntry = prefKeyNegotiation;
        } else if (prefNone != null) {
            encryptionEntry = prefNone;
        } else {
            encryptionEntry = null;
        }

        return encryptionEntry;
    }

    /**
     * Returns the subject name of the entry with the most recent certificate.
     * 
     */
    Name getSubjectName() {

        if (subjectName != null)
            return subjectName;

        // Starting from 0 with a strict greater-than means the earliest of equal dates wins, and
        // certificates dated at or before the epoch are never chosen. Archived entries count too.
        long date = 0;
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            KeyEntry entry = (KeyEntry) iter.next();

            X509Certificate cert = entry.getCertificate();
            if (cert == null) // skip ones without a certificate
                continue;

            long certDate = cert.getNotBefore().getTime();
            if (certDate > date) {
                date = certDate;
                // The result is stored in the cache, so later calls return it until addEntry
                // clears it.
                subjectName = (Name) cert.getSubjectDN();
            }
        }

        return subjectName;
    }

    /**
     * Returns the CTI of the entry with the most recent already valid certificate. This could be for an
     * archive or for a live entry.
     * 
     */
    BigInteger getLatestSerialNumber() {

        if (this.serialNumber != null)
            return this.serialNumber;

        // The scan result is not stored in serialNumber, so each call with an empty field repeats
        // the scan against the current time.
        long date = 0;
        BigInteger latestSerial = null;
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            KeyEntry entry = (KeyEntry) iter.next();

            X509Certificate cert = entry.getCertificate();
            if (cert == null) // skip ones without a certificate
                continue;

            BigInteger serial = entry.getOtherData().getCti();
            if (serial == null) // skip ones without a CTI
                continue;

            // we don't accept certificates that are not yet valid
            long certDate = cert.getNotBefore().getTime();
            // Only certificates already valid now count, and the latest of them wins. Example:
            // notBefore values of yesterday and tomorrow give yesterday's CTI.
            if ((certDate < System.currentTimeMillis()) && (certDate > date)) {
                date = certDate;
                latestSerial = serial;
            }
        }

        return latestSerial;
    }

    boolean isUnlocked() {

        // Any event info in the options reports the credentials as locked.
        if (options.hasEventInfo()) {
            return false;
        }

        return true;
    }

    byte[] getRawData() {
        return this.rawData;
    }

    void removeEntry(KeyEntry entry) {
        // Removal uses KeyEntry.equals, and the cached entry fields are left as they are.
        this.entries.remove(entry);
    }

    /**
     * Applies to later addEntry and mergeFrom calls; it does not change certificates already set.
     */
    void setPreferNewest(boolean preferNewest) {
        this.preferNewest = preferNewest;
    }
}
