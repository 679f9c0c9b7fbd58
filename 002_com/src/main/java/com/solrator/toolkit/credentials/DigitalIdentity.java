/*
 * Holds a user's credential set after login and gives access to its keys, certificates, password
 * history and status. It also drives key and certificate lifecycle work against a directory and a
 * CMP manager connection. login must run first: it assigns identityStore, the verifier, the client
 * and certificate-type settings and the cross-certificate cache, and only then are the accessors
 * and key-management calls usable. Key management goes through internalDoKeyManagement, which
 * collects update requests keyed by key identifier and passes them to runWriteKeyManagement or
 * runEventKeyManagement. Both end by copying a modified credential set into identityStore and
 * writing it through writeIdentityStore, while progress and failures are reported through the
 * shared UserStatus as paired REQUIRED and OCCURRED codes.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.ExceptionWithInnerException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.exceptions.UserRecoverException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.LdapSSL;
import com.solrator.toolkit.x509.UserRevocationInfo;
import com.solrator.toolkit.x509.certstore.ArchiveCertCache;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CertificateStore;
import com.solrator.toolkit.x509.certstore.ValidationConfig;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;
import com.solrator.toolkit.x509.policies.PasswordRuleTester;
import com.solrator.toolkit.x509.testlets.ExtensionTester;
import com.solrator.toolkit.x509.testlets.ExtensionTestlet;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.PrivateKeyUsagePeriod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NameNotFoundException;

/**
 * The <code>DigitalIdentity</code> class represents a user's digital
 * identity.
 * <br><br>
 * This class provides a user's private-keys, certificates, CA
 * certificates and other protected data.
 * <br><br>
 * In addition this class provides high level operations like:
 * <UL>
 *   <LI>- login
 *   <LI>- logout
 *   <LI>- digital identity write
 *   <LI>- user policy retrieval
 *   <LI>- password change
 *   <LI>- user key/certificate lifecycle management (update/recover)
 * </UL>
 */

public final class DigitalIdentity
{
    //=======================================================================
    // Attributes
    //=======================================================================

    private static final TraceLog traceLog =
        TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.DigitalIdentity", "DigitalIdentity");

    //=======================================================================
    // Constants
    //=======================================================================

    /**
     * The longest duration (in milliseconds) before expiration at which a
     * key/certificate is considered near expiry when no update percentage
     * is available.
     */
    private static final long maxUpdateInterval = 8640000000L; // no update interval will ever last longer than 100 days

    /**
     * The default fraction of the total lifetime (issuance-expiry) of a
     * user key/certificate that will be used to calculate the duration
     * prior to expiration when a user key/certificate will be re-certified
     * if a percentage (upd percent) is not provided in the user's 
     * certificate-definition settings.
     */
    private static final double defaultLifetimeFraction = 0.50; // default 50% of total lifetime duration

    /**
     * The fraction of the certificate lifetime taken as the end of the
     * private-key usage of a signing certificate that has no private-key
     * usage period extension.
     */
    private static final double encryptionLifetimeFraction = 0.70; // 70% of the certificate lifetime

    /**
     * Entrust OID '1.2.840.113533.7.75.3'; a verification certificate with
     * this certificate-policy permits Server Login.
     */
    private static final ObjectID entrustPolicyOid =
      new ObjectID("1.2.840.113533.7.75.3");
    
    /**
     * Entrust OID 2.16.840.1.114027.30.2 (policy signed by CA)
     */
    private static final ObjectID caPolicyOid =
      new ObjectID("2.16.840.1.114027.30.2"); // policy signed by CA OID
    
    /**
     * The number of seconds in a day.
     */
    private static final int secondsPerDay = 60 * 60 * 24;  // seconds per day

    /**
     * A certificate-definition-identifier for an unknown
     * certificate-definition.
     */
    private static final EntrustCertInfoId unknownCertDefnId =
        new EntrustCertInfoId("Unknown", BigInteger.ZERO); // unknown certificate definition

    //=======================================================================
    // Fields
    //=======================================================================

    /**
     * <code>User</code>
     */
    User user;

    /**
     * The status of the user's digital identity, as returned by
     * <code>getUserStatus</code>.
     */
    UserStatus status;

    //=======================================================================
    // Private Fields
    //=======================================================================

    /**
     * The user's keys, certificates and options.
     */
    private CredentialSet identityStore;

    /**
     * The current certificate-definition settings.
     * Initially set to null (meaning that certificate-definition
     * settings have yet to be fetched).
     * <br>
     * This field is set by the <code>login</code> operations, or
     * when key management operations are performed.
     */
    private EntrustCertTypeSettings certTypeSettings;

    /**
     * The <code>CertVerifier</code> instance used for certificate
     * verification.
     */
    private CertVerifier verifier;

    /**
     * Flag indicating a user is logged in.
     * Initially set to false.
     */
    private boolean loggedOn;

    /**
     * The directory and base name of the user's cross-certificate
     * cache (.xcc) file.
     */
    String xccPath, xccUser;


    //=======================================================================
    // Implementation - Constructors
    //=======================================================================

    /**
     * Creates a <code>UserStatus</code> instance if one has
     * not already been assigned.
     */
    public DigitalIdentity()
    {
        // Nothing assigns status before the constructor body runs, so this test always passes.
        // Each instance therefore starts with its own empty UserStatus, which login and the
        // key-management methods fill later.
        if (status == null) {
            status = new UserStatus();
        }
    }

    //=======================================================================
    // Implementation - Private Key Methods
    //=======================================================================

    /**
     * Get the private-key associated with a user's signing
     * key/certificate.
     * Returns <code>null</code> if unable to locate a
     * private-key/certificate combination.
     */
    public PrivateKey getSigningKey()
    {
        // Every accessor below dereferences identityStore, which only login assigns, so login must
        // have run first. A null entry means the credential set holds no verification entry, and
        // the caller then gets null rather than an exception.
        KeyEntry ke = identityStore.getVerificationEntry();
        if (ke == null)
            return null;
        // Callers receive what getUnexportableKey yields; the CMP code further down uses
        // getPrivateKey on the same entries instead.
        return ke.getUnexportableKey();
    }

    /**
     * Get the private-key associated with a user's encryption
     * key/certificate.
     * Returns <code>null</code> if unable to locate a
     * private-key/certificate combination.
     */
    public PrivateKey getDecryptionKey()
    {
        // Same pattern as getSigningKey but for the encryption entry; a store without one gives
        // null.
        KeyEntry ke = identityStore.getEncryptionEntry();
        if (ke == null)
            return null;
        return ke.getUnexportableKey();
    }

    /**
     * Get the private-key associated with a user's encryption
     * key/certificate.
     * <br><br>
     * <DL>
     *   <DT><B>Parameters:</B></DT>
     *   <DD><code>issuer</code> - the name of the private-key's
     *                             certificate issuer.</DD>
     *   <DD><code>serial</code> - the serial-number of the
     *                             private-key's certificate.</DD>
     * </DL>
     * Returns <code>null</code> if unable to locate a
     * private-key/certificate combination.
     */
    public PrivateKey getDecryptionKey(Name issuer, BigInteger serial)
    {
        // The issuer and serial pair is resolved through findUsableEntry, not the
        // findByNameAndSerial lookup used by getUserKey and getUserCertificate.
        KeyEntry ke = identityStore.findUsableEntry(issuer, serial);
        if (ke == null)
            return null;
        return ke.getUnexportableKey();
    }

    /**
     * Get all private-keys associated with a user's encryption
     * key/certificates.
     * Use <code>getDecryptionKey</code> for single private-key
     * retrieval.
     */
    public PrivateKey[] getAllDecryptionKeys()
    {
        // The array has one slot per visible entry, in list order. pks[i] therefore pairs with
        // element i of getDecryptionSerialNumbers and getDecryptionIssuers, which walk the same
        // list, as long as the store is not changed between the calls.
        List ks = identityStore.getVisibleEntries();
        int count = ks.size();
        PrivateKey[] pks = new PrivateKey[count];
        for (int i = 0; i < count; i++) {
            KeyEntry ke = (KeyEntry) ks.get(i);
            pks[i] = ke.getUnexportableKey();
        }
        return pks;
    }

    /**
     * Get a user private-key.
     * <br><br>
     * <DL>
     *   <DT><B>Parameters:</B></DT>
     *   <DD><code>issuer</code> - the Distinguished Name of the
     *                             private-key's certificate
     *                             issuer.</DD>
     *   <DD><code>serial</code> - the serial-number of the
     *                             private-key's certificate.</DD>
     * </DL>
     * Returns <code>null</code> if unable to locate a
     * private-key/certificate combination.
     */
    public PrivateKey getUserKey
               (Name issuer,
                BigInteger serial)
    {
        // Exact lookup by issuer name and certificate serial; no match gives null.
        KeyEntry ke = identityStore.findByNameAndSerial(issuer, serial);
        if (ke == null)
            return null;
        return ke.getUnexportableKey();
    }

    //=======================================================================
    // Implementation - Certificate Methods
    //=======================================================================

    /**
     * Get user verification certificate.
     * Returns <code>null</code> if unable to locate a
     * private-key/certificate combination.
     */
    public X509Certificate getVerificationCertificate()
    {
        KeyEntry ke = identityStore.getVerificationEntry();
        if (ke == null)
            return null;
        return ke.getCertificate();
    }

    /**
     * Get user encryption certificate.
     * Returns <code>null</code> if unable to locate a
     * private-key/certificate combination.
     */
    public X509Certificate getEncryptionCertificate()
    {
        KeyEntry ke = identityStore.getEncryptionEntry();
        if (ke == null)
            return null;
        return ke.getCertificate();
    }

    /**
     * Get user certificates.
     * <br><br>
     * <DL>  
     *   <DT><B>Parameters:</B></DT>
     *   <DD><code>includeArchived</code> - if true then all entries are
     *     used, otherwise only the live entries.</DD>
     * </DL>
     */
    public X509Certificate[] getUserCertificates(boolean includeArchived)
    {
        // includeArchived selects the full entry list or only the live one. Entries without a
        // certificate are dropped either way, so the result can be shorter than the list, and an
        // empty store gives an empty array, never null.
        Iterator it = null;
        if (includeArchived) {
            it = identityStore.getEntries().iterator();
        } else {
            it = identityStore.getLiveEntries().iterator();
        }
        List lst = new LinkedList();
        while (it.hasNext()) {
            KeyEntry ke = (KeyEntry) it.next();
            X509Certificate cert = ke.getCertificate();
            if (cert != null) {
                lst.add(cert);
            }
        }
        return (X509Certificate[]) lst.toArray(new X509Certificate[lst.size()]);
    }

    /**
     * Get non-archived user certificates that match the specified key-usage
     * <br><br>
     * <DL>  
     *   <DT><B>Parameters:</B></DT>
     *   <DD><code>keyUsage</code> - the key-usage extension to be
     *                               matched; a null means that only
     *                               certificates without a key-usage
     *                               extension will be matched.</DD>
     *   <DD><code>includeArchived</code> - if true then a certificate
     *     matches when it has no key-usage extension or its key-usage
     *     contains all of the requested bits; if false then its
     *     key-usage must equal the requested one.</DD>
     * </DL>
     */
    public X509Certificate[] getUserCertificates(KeyUsage keyUsage,
                                                 boolean includeArchived)
    {
        // Archived entries are skipped in both branches whatever includeArchived says. The flag
        // only switches between subset matching and exact matching of the key-usage bits.
        Iterator it = identityStore.getEntries().iterator();
        List lst = new LinkedList();

        // With no key usage requested, the only certificates returned are live ones that carry no
        // key-usage extension at all.
        if (keyUsage == null) {
            while (it.hasNext()) {
                KeyEntry ke = (KeyEntry) it.next();
                if (Boolean.TRUE.equals(ke.getOtherData().getArchiveInfo())) {
                    continue;
                }
                X509Certificate cert = ke.getCertificate();
                if (cert == null) {
                    continue;
                }
                KeyUsage cku = cert.getKeyUsageExtension();
                if (cku == null) {
                    lst.add(cert);
                }
            }
        } else {
            while (it.hasNext()) {
                KeyEntry ke = (KeyEntry) it.next();
                if (Boolean.TRUE.equals(ke.getOtherData().getArchiveInfo())) {
                    continue;
                }
                X509Certificate cert = ke.getCertificate();
                if (cert == null) {
                    continue;
                }
                KeyUsage cku = cert.getKeyUsageExtension();
                // Worked example: requested bits 0x3 against a certificate holding 0x7 pass the
                // subset test (0x3 & 0x7 == 0x3) but fail the exact test (0x3 != 0x7). A
                // certificate without the extension passes the subset test and always fails the
                // exact one.
                int keyUsage_int = keyUsage.get();
                if (includeArchived) {
                    if ((cku != null) && (keyUsage_int & cku.get()) != keyUsage_int)
                        continue;
                    lst.add(cert);
                } else {
                    if ((cku != null) && keyUsage_int == cku.get())
                        lst.add(cert);
                }
            }
        }
        return (X509Certificate[]) lst.toArray(new X509Certificate[lst.size()]);
    }

    /**
     * Get a user certificate.
     * <br><br>
     * <DL>
     *   <DT><B>Parameters:</B></DT>
     *   <DD><code>issuer</code> - the Distinguished Name of the
     *                             private-key's certificate
     *                             issuer.</DD>
     *   <DD><code>serial</code> - the serial-number of the
     *                            private-key's certificate.</DD>
     * </DL>
     * Returns <code>null</code> if unable to locate a
     * private-key/certificate combination.
     */
    public X509Certificate getUserCertificate
               (Name issuer, BigInteger serial)
    {
        KeyEntry ke = identityStore.findByNameAndSerial(issuer, serial);
        if (ke == null)
            return null;
        return ke.getCertificate();
    }

    /**
     * Get user certificate of the <EM>CA</EM> that issued the
     * user's current certificates.
     */
    public X509Certificate getCaCertificate()
    {
        // The current primary certificate of the credential set is what is returned as the issuing
        // CA certificate.
        return identityStore.getCurrentPrimaryCertificate();
    }

    /**
     * Get user root <EM>CA</EM> certificate.
     */
    public X509Certificate getRootCertificate()
    {
        // The secondary certificate, when present, is the root. Otherwise the primary certificate
        // serves as root only if it is self-signed, so a store with an intermediate issuing CA and
        // no secondary certificate yields null, which login rejects.
        X509Certificate rca = identityStore.getCurrentSecondaryCertificate();
        if (rca != null) {
            return rca;
        }
        // no separate root CA cert
        // return the primary CA cert if it is self-signed
        rca = identityStore.getCurrentPrimaryCertificate();
        if (rca != null) {
            if (rca.isSelfSigned()) {
               return rca;
            }
        }
        return null;
    }

    //=======================================================================
    // Implementation - Encryption Metadata Methods
    //=======================================================================

    /**
     * Get the decryption/encryption certificate serial-numbers.
     */
    public String[] getDecryptionSerialNumbers()
    {
        // Each key identifier is read as two comma-separated parts, and the text after the first
        // comma is returned as the serial number. An identifier with no comma gives pos -1, so the
        // whole identifier is returned.
        List ks = identityStore.getVisibleEntries();
        int count = ks.size();
        String[] eps = new String[count];
        for (int i = 0; i < count; i++) {
            KeyEntry ke = (KeyEntry) ks.get(i);
            String extId = ke.getKeyIdentifier();
            int pos = extId.indexOf(',');
            eps[i] = extId.substring(pos+1);
        }
        return eps;
    }

    /**
     * Get the decryption/encryption certificate issuers.
     * Each certificate issuer is to be used in combination with the
     * associated serial-number.
     * @exception Base64Exception
     * @exception CodingException
     */
    public Name[] getDecryptionIssuers()
        throws Base64Exception, CodingException
    {
        List ks = identityStore.getVisibleEntries();
        int count = ks.size();
        Name[] eps = new Name[count];
        for (int i = 0; i < count; i++) {
            KeyEntry ke = (KeyEntry) ks.get(i);
            String extId = ke.getKeyIdentifier();
            // The part before the first comma is Base64 text of a DER-encoded name. It is turned
            // into ASCII bytes, Base64-decoded, parsed by DerCoder and wrapped as a Name, so
            // malformed text surfaces as Base64Exception or CodingException.
            String iName = extId.substring(0, extId.indexOf(','));
            eps[i] = new Name(DerCoder.decode(Util.Base64Decode(Util.toASCIIBytes(iName))));
        }
        return eps;
    }

    /**
     * Get the other user data.
     */
    public Options getOptions()
    {
        return identityStore.getOptions();
    }

    /**
     * Get the last-update of the password.
     * This value can be compared with the password expiration
     * period to determine if the password has expired.
     */
    public Integer getPasswordTimestamp()
    {
        // Without a password-history holder there is no timestamp, and the result is null rather
        // than zero.
        PasswordHistory ph = identityStore.getPasswordHolder();
        if (ph == null)
            return null;
        return new Integer(ph.getTimestamp());
    }

    /**
     * Get user Distinguished Name (DN).
     */
    public Name getUserDN()
    {
        return identityStore.getSubjectName();
    }

    //=======================================================================
    // Implementation - Session Methods
    //=======================================================================

    /**
     * If the <code>isLoggedOn</code> method returns true then a user
     * is logged into the <code>DigitalIdentity</code> instance.
     */
    public boolean isLoggedOn()
    {
        return loggedOn;
    }

    //=======================================================================
    // Implementation - Password Management Methods
    //=======================================================================

    /**
     * Change the user's password.
     * This method will ensure the following rules are satisfied:
     * <UL>
     *   <LI>User password matches current password.</LI>
     *   <LI>New password does not repeat any of the last filtered 'N'
     *       passwords.</LI>
     *   <LI>New password passes the password-content filter.</LI>
     * </UL>
     */
    public void changePassword(SecureStringBuffer oldPassword,
                               SecureStringBuffer newPassword)
        throws UserFatalException, UserBadPasswordException
    {
        // The writer check comes first, so a missing credential-writer fails before any password
        // test, even for an auto-detect reader.
        CredentialWriter cw = user.getCredentialWriter();
        if (cw == null)
            throw new UserFatalException("Password-change operation requires a credential-writer");

        AbstractCredential cr = user.getCredentialReader().getEngine();
        CredentialWriterEngine prs = cw.getEngine();

        // For an auto-detect reader the writer engine performs the change through unlock alone.
        // None of the old-password, history or content rules below are applied, and nothing is
        // written here.
        if (cr.isAutoDetect()) {
            prs.unlock(oldPassword, newPassword);
            return;
        }

        try {
            // The writer engine takes over the reader's credential state before anything changes;
            // the final writeIdentityStore call writes through this same engine.
            prs.loadFrom(cr);

            // Test old password
            if (!cr.getPassword().equals(oldPassword))
                throw new UserBadPasswordException("The current password provided is incorrect");
    
            // Get the client policy.
            PasswordRuleTester prt = null;
            // ensureClientSettings makes sure the client policy is initialised before the password
            // rules are read from it. It may throw UserFatalException when a policy signed by the
            // CA is required but none valid can be obtained.
            ensureClientSettings();
            try {
                prt = user.getClientSettings().getPasswordRuleTester();
            } catch (CertificateException e) {
                throw new UserFatalException("Unable to extract the password rules from the client policy settings", e);
            }
    
            // Test password history
            PasswordHistory ph = identityStore.getPasswordHolder();
            // The history is first trimmed to the policy's do-not-reuse count, and the new
            // password is then compared with the remaining digests. A reuse is signalled by
            // checkHistory throwing UserBadPasswordException, which leaves this method unwrapped.
            if (ph != null) {
                ph.trimTo(prt.getNotReuseLastPasswords());
                prt.checkHistory(newPassword, ph.getDigests());
            }
    
            // Content rules are applied only when the writer engine is not of network type;
            // history rules apply in both cases.
            if (!prs.isNetworkType())
                prt.validatePassword(newPassword);
    
            // Order matters here. The writer is re-keyed with the new password first, then the
            // reader records it, then the history stores its digest under the same reuse limit,
            // and only then is the store written.
            prs.unlock(oldPassword, newPassword);
    
            cr.setPassword(newPassword);
            if (ph != null)
                ph.setPasswordAt(newPassword, prt.getNotReuseLastPasswords());

            writeIdentityStore(prs, null, false);
            
        } catch (UserFatalException e) {
            // Only UserFatalException is rewrapped here; UserBadPasswordException from the checks
            // above reaches the caller unchanged.
            throw new UserFatalException("Password change failed", e);
        }
    }
    
    /**
     * Is a password used in the password history?
     * @throws UserFatalException
     * @see #changePassword
     */
    public boolean isDuplicatePassword(SecureStringBuffer oldPassword)
        throws UserFatalException
    {
        // Get the client policy.
        PasswordRuleTester prt = null;
        // Same policy lookup as changePassword. Without a history holder no password can be a
        // duplicate, so false is returned.
        ensureClientSettings();
        try {
            prt = user.getClientSettings().getPasswordRuleTester();
        } catch (CertificateException e) {
            throw new UserFatalException("Unable to extract the password rules from the client policy settings", e);
        }
    
        // Test password history
        PasswordHistory ph = identityStore.getPasswordHolder();
        if (ph == null)
            return false;
        // The history is checked as stored, without the trimming that changePassword applies
        // first. A reuse is detected by checkHistory throwing rather than by a return value.
        try {
            prt.checkHistory(oldPassword, ph.getDigests());
        }
        catch (UserBadPasswordException e) {
            return true;
        }
        return false;
    }

    /**
     * Write the digital identity to the storage.
     *<br><br>
     * Use this method after  <code>DigitalIdentity</code> changes to
     * persist the new data.
     * @exception UserFatalException with a detail message and cause for this failure
     */
    public void write() throws UserFatalException {
        // Auto-detect readers cannot be written at all, and that check is made before the writer
        // check.
        AbstractCredential cr = user.getCredentialReader().getEngine();
        CredentialWriter cw = user.getCredentialWriter();
        if (cr.isAutoDetect())
            throw new UserFatalException("A Digital Identity write operation is not possible using Entrust Single Login");
        if (cw == null)
            throw new UserFatalException("In order for the Digital Identity to be written, a credential-writer is required");
        CredentialWriterEngine prs = cw.getEngine();
        // The writer engine is loaded from the reader and then configured with no signing entry
        // and key rollover set to false.
        prs.loadFrom(cr);
        writeIdentityStore(prs, null, false);
    }

    //=======================================================================
    // Implementation - Miscellaneous Methods
    //=======================================================================

    public CertVerifier getCertVerifier()
    {
        return verifier;
    }

    /**
     * Marks the user as logged out and clears the entries of the
     * user's digital identity.
     */
    public void logout()
    {
        // The flag is cleared before the entries. Nothing else, such as the verifier, the settings
        // or the attached cross-certificate cache, is reset here.
        loggedOn = false;
        identityStore.clearEntries();
    }

    /**
     * Get the status of the user's credential.
     */
    public UserStatus getUserStatus()
    {
        return status;
    }

    /**
     * Checks to see if any of the user's non-archived keys/certificates
     * requires updating (expired, revoked, near expiry or forced update).
     */
    public boolean isUserKeyUpdateRequired()
    {
        // This only scans; no request is built and nothing is changed.
        return needsKeyUpdate();
    }

    /**
     * Checks to see if the indicated user-key/certificate requires
     * updating, and returns the reason or <code>null</code>.
     */
    public EntrustEventReason isUserKeyUpdateRequired
               (X509Certificate certificate)
    {
        // null is returned both when no update is due and when the certificate's issuer and serial
        // are not found in the store.
        return getCertificateUpdateReason(certificate);
    }

    /**
     * Returns the user certificates that require updating.
     *
     * @return an array of <code>X509Certificate</code>s requiring update,
     *         or if none, a 0-length array.
     */
    public X509Certificate[] isUserKeyUpdatesRequired()
    {
        // Archived entries and entries without certificates never appear in the result.
        return collectKeyUpdateCertificates();
    }

    /**
     * Update all non-archived user keys and certificates.
     * @exception UserRecoverException
     */
    public void updateAllUserKeysAndCerts()
        throws UserFatalException, UserKeyManagementException,
               UserRecoverException
    {
        // Every live entry is requested with reason other, whether or not it is due.
        updateAllKeysAndCerts();
    }

    /**
     * Updates specific user keys and certificates.
     */
    public void updateUserKeysAndCerts
               (X509Certificate[] certificates)
        throws UserFatalException, UserKeyManagementException,
               UserRecoverException
    {
        // The call aborts before any key management if one certificate is unknown to the store or
        // archived.
        updateKeysAndCerts(certificates);
    }

    /**
     * Perform required user keys and certificates operations,
     * subject to the policy-set for each affected certificate
     * definition.
     * @exception UserRecoverException
     */
    public void doRequiredKeyManagement()
        throws UserKeyManagementException, UserFatalException,
               UserRecoverException
    {
        // Passing a non-null empty map means internalDoKeyManagement never treats the map as its
        // own. That matters when a V2 upgrade is pending: the event-based path is then taken.
        Map injectedCertReqInfos = new HashMap();
        internalDoKeyManagement(injectedCertReqInfos);
    }

    /**
     * Complete the user export operation initiated by an imported
     * user.
     * @param transport A transport that can use the imported user's
     * current credential during a key-recovery transaction.
     * @exception UserRecoverException
     */
    public void completeUserExport(ManagerTransport transport)
        throws UserKeyManagementException, UserFatalException,
               UserRecoverException
    {
        // The transport is used for the export transaction instead of the user's own manager
        // transport.
        completeUserExport2(transport);
    }

    // -----------------------------------------------------------------------
    // XCC Location
    // -----------------------------------------------------------------------

    private void setXccLocation(String fn)
    {
      // Worked example: an existing file '/data/user1.XCC' gives xccPath '/data' and xccUser
      // 'user1', because the suffix test is case-insensitive. A null name, a missing file or
      // another suffix leaves both fields unchanged, so login tries the next source.
      if (fn != null) {
        File xccFile = new File(fn);
        if (xccFile.exists()) {
          String nm = xccFile.getName();
          int ix = nm.toLowerCase().lastIndexOf(".xcc");
          if (ix >= 0) {
            xccPath = xccFile.getParent();
            xccUser = nm.substring(0, ix);
            traceLog.trace("XCC:   XCC location set; entrustPath='" + xccPath + "', entrustUser='" + xccUser + "'", TraceLevel.FINEST);
          } else {
            traceLog.trace("XCC:   XCC location not set; file suffix not '.xcc'", TraceLevel.FINEST);
          }
        } else {
          traceLog.trace("XCC:   XCC location not set; file does not exist", TraceLevel.FINEST);
        }
      } else {
        traceLog.trace("XCC:   XCC location not set; value is null", TraceLevel.FINEST);
      }
    }

    //=======================================================================
    // Login
    //=======================================================================

    /**
     * Logs the user in: reads the digital identity, verifies the root
     * certificate, sets up client credentials, policy, certificate
     * verification and the cross-certificate cache.
     */
    public void login
           (CredentialReader cr,
            User user,
            SecureStringBuffer passStrBuffer,
            boolean preferNewest)
        throws UserFatalException, UserBadPasswordException,
               CertificateException
    {
        // The user reference is stored first because helpers called during login, such as
        // ensureClientSettings, refreshIssuingCaCertificates and allowsServerLogin, read
        // this.user.
        this.user = user;
        AbstractCredential ce = cr.getEngine();

        // Load the users credentials.
        ce.read(user, passStrBuffer);

        // identityStore and the default cross-certificate location come from the reader engine.
        // The later location search steps only run while xccUser is still null.
        identityStore = ce.getStore();
        xccPath = ce.getIdentifier();
        xccUser = ce.getAlias();

        // The prefer-newest flag is also passed to refreshIssuingCaCertificates, where it decides
        // whether changed CA certificates are applied at once or staged as pending.
        identityStore.setPreferNewest(preferNewest);

        // Verify root certificate
        X509Certificate rootCertificate = identityStore.getSecondaryCertificate();
        // Before anything else relies on the store, its root is checked: the secondary certificate
        // if present, else the primary. Any failure from verify(), including a null root, is
        // caught and rethrown as CertificateException carrying only the message text.
        if (rootCertificate == null) {
            rootCertificate = identityStore.getPrimaryCertificate();
        }
        try {
            rootCertificate.verify();
        } catch (Exception x) {
            throw new CertificateException(x.toString());
        }

        // Online users have their signing credentials and trust root pushed to the directory and
        // the manager transport. Values already present on these objects are kept.
        if (user.isOnline()) {
            X509Certificate signingCert = getVerificationCertificate();
            PrivateKey signingKey = getSigningKey();
            X509Certificate caCert = identityStore.getCurrentPrimaryCertificate();

            LdapDirectory dir = this.user.getDirectory();
            if (dir != null) {
                // An LdapSSL directory is given client credentials and trust roots only where they
                // are unset. Any other directory always has its client credentials overwritten.
                if (dir instanceof LdapSSL) {
                    LdapSSL dirSsl = (LdapSSL) dir;
                    if (dirSsl.getClientCredentials() == null)
                        dir.setClientCredentials(signingCert, caCert, signingKey);
                    if (dirSsl.getTrustRoots() == null) {
                    	try {
                    		dirSsl.setTrustRoots(new X509Certificate []
                    		                            { rootCertificate }, this.user.getClientSettings());
                    	} catch (CertificationRootException x) {
                    		throw new CertificateException("Could not set the Trusted Root for the LdapSSL directory object: " + x.getMessage(), x);
                    	}
                    }
                } else {
                    dir.setClientCredentials(signingCert, caCert, signingKey);
                }
            }

            ManagerTransport mt = this.user.getManagerTransport();
            if (mt != null) {
                if (mt.getClientCredentials() == null)
                    mt.setClientCredentials(signingCert, caCert, signingKey);
                // The trust root passed here is the certificate verified above, not the result of
                // getRootCertificate, which can differ once refreshIssuingCaCertificates has run
                // further down.
                if (mt.getTrustRoots() == null) {
                	try {
                		mt.setTrustRoots(new X509Certificate [] { rootCertificate }, dir, this.user.getClientSettings());
                	} catch (CertificationRootException x) {
                		throw new CertificateException("Could not set the Trusted Root for ManagerTransport SSL communication: " + x.getMessage(), x);
                	}
                }
            }
        }

        // File-based readers bring their own certificate-type settings and initialise the client
        // policy from the store's certificates; root validation failures there are only traced.
        // Other readers go through ensureClientSettings, password validity and expiry checks,
        // which are recorded as statuses rather than thrown, and a refresh of the CA certificates
        // from the policy.
        if (ce.isFileBased()) {
            this.certTypeSettings = ((BaseCredentialReader) ce).getCertTypeSettings();
            ClientSettings cs = user.getClientSettings();
            try {
              cs.init(new ClientSettings(user, identityStore.getCurrentPrimaryCertificate(), getVerificationCertificate(), getRootCertificate()));
            } catch (CertificationRootException x) {
                traceLog.trace("Could not validate user's certificates: " + x.getMessage());
            }
        } else {
            // ensureClientSettings must run before refreshIssuingCaCertificates, which reads the
            // CA certificates from the client settings it initialises.
            PasswordRuleTester prt = ensureClientSettings().getPasswordRuleTester();

            try {
                // A password that fails the current content rules still logs in; the failure is
                // kept as the PASSWORD_NOT_VALID status.
                cr.checkPwd(user, passStrBuffer);
            } catch (UserBadPasswordException x) {
                status.setStatus("PASSWORD_NOT_VALID", x.getMessage());
            }

            PasswordHistory ph = identityStore.getPasswordHolder();
            if (ph != null) {
                try {
                    prt.assertNotExpired(ph.getTimestamp());
                } catch (UserBadPasswordException x) {
                    status.setStatus("PASSWORD_EXPIRED", x.getMessage());
                }
            }
            refreshIssuingCaCertificates(preferNewest);
        }

        // Readers that need repair are accepted only when allowsServerLogin agrees. For non-PKCS12
        // credentials this requires the server-login policy OID on the verification certificate or
        // a client policy that permits it.
        if (ce.needsRepair()) {
            if (!allowsServerLogin(ce))
                throw new UserFatalException("An attempt was made to login to a user's digital identity using Entrust Server Login (Unattended Login) but the user's client policy settings do not permit Server Login. To enable Server Login the user must have a client policy that enables Server Login. The user's client policy is downloaded from the directory when the user is online, or it can be loaded from a policy cache file (.pch) when offline (no directory connection).  If the user's policy is not available due to directory connection problems a default policy that does not permit server login is used.");
        }

        // Check validity of root certificate
        rootCertificate = getRootCertificate();
        // The root is read again because refreshIssuingCaCertificates may have replaced the
        // secondary certificate. This time it must exist and be self-signed, or login fails.
        if (rootCertificate == null) {
            throw new UserFatalException("The user's digital identity does not contain a Root CA certificate (root of trust); a root of trust is required");
        }
        if ( !rootCertificate.isSelfSigned() ) {
            throw new UserFatalException("The Root CA certificate must be self-signed");
        }

        // Set up certificate verification.
        UserConfigSettings ucs = user.getUserConfigSettings();
        // Revocation and validation settings are optional. Without user config settings the
        // verifier is built with no revocation info and keeps its own validation configuration.
        UserRevocationInfo lp = null;
        ValidationConfig vc = null;
        if (ucs != null) {
            lp = ucs.getRevocationInfo();
            vc = ucs.getValidationConfig();
        }
        if (lp != null)
            lp.setKeyAndCertContainer(user);
        ClientSettings cs = user.getClientSettings();
        verifier = new CertVerifier(rootCertificate, user.getDirectory(), cs, lp);
        if (vc != null)
            verifier.setValidationConfig(vc);
        // For reader types whose name starts with 'Capi', an extra certificate store class is
        // loaded by name and attached. If it cannot be loaded or attached, login continues and
        // only a trace entry is written.
        if (cr.getType().startsWith("Capi")) {
            try {
                Class csc = Class.forName("com.solrator.toolkit.x509.certstore.CapiCS");
                verifier.getCertificateStore().attach((CertificateStore) csc.newInstance());
            } catch (Exception x) {
                traceLog.trace("Could not add CapiCS Certificiate Store for this User: " + x.getMessage(), x);
            }
        }

        // When a separate root CA certificate exists, the issuing CA
        // certificate is added to the certificate graph.
        X509Certificate caCert = identityStore.getCurrentPrimaryCertificate();
        // verifyResults records that a separate root exists, so the issuing CA certificate must be
        // validated against it later. The CA certificate is added to the shared CertificateGraph
        // so chains can be built through it.
        boolean verifyResults = false;
        X509Certificate secondary = identityStore.getCurrentSecondaryCertificate();
        if (secondary != null) {
            verifyResults = true;
            CertificateGraph.Graph().addCertificate(caCert);
        }

        Iterator it = null;
        // Extra certificates held in the store are also added to the shared graph, so they are
        // available when chains are built.
        List lst = identityStore.getExtraCertificates();
        if (lst != null) {
            for (it = lst.iterator();it.hasNext();) {
                X509Certificate cert = (X509Certificate) it.next();
                CertificateGraph.Graph().addCertificate(cert);
            }
        }

        // Caller-registered extension testlets are installed into the verifier's extension tester,
        // each keyed by the extension OID taken from the table key.
        Hashtable hnd = this.user.getExtensionTestlets();
        if (hnd != null && !hnd.isEmpty()) {
            ExtensionTester et = verifier.getExtensionTester();
            for (it = hnd.entrySet().iterator();it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                et.addTestlet((ExtensionTestlet) me.getValue(), (ObjectID) me.getKey());
            }
        }

        // Find XCC location - use profile file values
        if (xccUser == null && ce.isFileBased()) {
          // Location fallbacks are tried in this order: reader engine values, the credential
          // writer, the system property, the INI file entry and the CROSS_CERT_LOCATION
          // environment variable. The writer is used only for file-based logins with one of three
          // writer types, and each step runs only while xccUser is still null.
          CredentialWriter cw = this.user.getCredentialWriter();
          if (cw != null) {
            String cwt = cw.getType();
            if (cwt.equals("FilenameProfileWriter") || cwt.equals("StreamProfileWriter") || cwt.equals("TokenWriter")) {
              traceLog.trace("XCC: Attempting to determine the XCC location from the CredentialWriter", TraceLevel.FINEST);
              xccUser = cw.getEngine().getDisplayName();
              xccPath = cw.getEngine().getName();
            }
          }
        }

        // Find XCC Location - use Java system properties
        if (xccUser == null) {
          traceLog.trace("XCC: Attempting to extract the XCC location from the Java system properties", TraceLevel.FINEST);
          // The property value is taken as the full path of an existing .xcc file and is split by
          // setXccLocation.
          String fn = System.getProperty("com.solrator.toolkit.credentials.xcc");
          traceLog.trace("XCC:   com.solrator.toolkit.credentials.xcc=" + fn, TraceLevel.FINEST);
          setXccLocation(fn);
        }

        // Find XCC Location - use entrust.ini file
        if (xccUser == null && this.user.getIniFile() != null) {
          traceLog.trace("XCC: Attempting to extract the XCC location from the Entrust INI file", TraceLevel.FINEST);
          String fn = this.user.getIniFile().getString("Entrust Settings", "CrossCertLocation");
          traceLog.trace("XCC:   [Entrust Settings].CrossCertLocation=" + fn, TraceLevel.FINEST);
          setXccLocation(fn);
        }

        // Find XCC Location - use environment variables
        if (xccUser == null) {
          traceLog.trace("XCC: Attempting to extract the XCC location from an environment variable", TraceLevel.FINEST);
          String fn = System.getenv("CROSS_CERT_LOCATION");
          traceLog.trace("XCC:   CROSS_CERT_LOCATION=" + fn, TraceLevel.FINEST);
          setXccLocation(fn);
        }

        // The XCC file is read if it exists (not for file based logins),
        // and rewritten when the user is online and a credential-writer
        // is available.  Problems are reported through the user status.
        ArchiveCertCache _xcc = null;
        // The cache is used only when a location is known and the client policy enables
        // cross-certificate caching.
        if (xccUser != null && cs.isXCertCacheEnabled()) {
          File xccFile = new File(xccPath, xccUser + ".xcc");
          traceLog.trace("XCC: XCC Location: '" + xccFile.getAbsolutePath() + "'", TraceLevel.FINEST);
          // An existing file is read only for non-file-based logins. Read errors are recorded as
          // XCC_READ_FAILED, and login goes on without a read cache.
          if (!ce.isFileBased() && xccFile.exists()) {
            // Read existing cross certificate cache for user
            try {
              // The input stream is closed whether or not the cache parses.
              FileInputStream fis = new FileInputStream(xccFile);
              try {
                _xcc = new ArchiveCertCache(fis);
              } finally {
                fis.close();
              }
              traceLog.trace("XCC: Automatically read successfully", TraceLevel.FINEST);
            } catch (Exception x) {
              status.setStatus("XCC_READ_FAILED", "An error occurred while reading the user's .xcc file '" + xccFile.getAbsolutePath() + "': " + x.toString());
              traceLog.trace("XCC: An error occurred while reading the user's .xcc file", x, TraceLevel.FINEST);
            }
          } else {
            if (ce.isFileBased()) {
              traceLog.trace("XCC: Not automatically read because login occurred with CredentialCreator or CredentialRecoverer", TraceLevel.FINEST);
            } else if (!xccFile.exists()) {
              traceLog.trace("XCC: Not automatically read because XCC file does not exist", TraceLevel.FINEST);
            }
          }

          // When online with a writer, the cache is rebuilt from the validated chain of the CA
          // certificate. For each distinct subject in the chain, every certificate the store holds
          // for that subject is added, along with the chain certificate itself. The cache is then
          // written back holding cross-certificates only, and any failure is recorded as
          // XCC_WRITE_FAILED without stopping login.
          if (this.user.isOnline() && this.user.getCredentialWriter() != null) {
            // Calculate new xcc's
            if (_xcc == null)
              _xcc = new ArchiveCertCache();

            try {
              X509Certificate _xcert[] = verifier.validate(caCert);
              Set _principals = new HashSet();
              for (int i = 0; i < _xcert.length; i++) {
                Principal _p = _xcert[i].getSubjectDN();
                if (!_principals.contains(_p)) {
                  _principals.add(_p);
                  Enumeration _en = verifier.getCertificateStore().findAllCerts(_p).elements();
                  while (_en.hasMoreElements()) {
                    X509Certificate _c = (X509Certificate) _en.nextElement();
                    if (_c != null) {
                      _xcc.addCertificate(_c);
                    }
                  }
                  _xcc.addCertificate(_xcert[i]);
                }
              }
              // The file is overwritten whole, and the stream is closed even when writing fails.
              FileOutputStream fos = new FileOutputStream(xccFile);
              try {
                _xcc.write(fos, ArchiveCertCache.CROSS_CERT_ONLY);
              } finally {
                fos.close();
              }
              traceLog.trace("XCC: Automatically written successfully", TraceLevel.FINEST);
            } catch (Exception x) {
              status.setStatus("XCC_WRITE_FAILED", "An error occurred while writing the user's .xcc file '" + xccFile.getAbsolutePath() + "': " + x.toString());
              traceLog.trace("XCC: An error occurred while writing the user's .xcc file", x, TraceLevel.FINEST);
            }
          } else {
            if (!this.user.isOnline()) {
              traceLog.trace("XCC: Not automatically written because user is offline", TraceLevel.FINEST);
            } else if (this.user.getCredentialWriter() == null) {
              traceLog.trace("XCC: Not automatically written because a CredentialWriter was not provided", TraceLevel.FINEST);
            }
          }

          // Use the archive cache for this user
          if (_xcc != null) {
              // Whatever cache was read or rebuilt becomes part of the verifier's store, and a
              // logout listener receives the same cache object.
              verifier.getCertificateStore().attach(_xcc);
              user.addLogoutListener(new XccCacheWriter(this, _xcc));
          }
        } else {
          if (xccUser == null) {
            traceLog.trace("XCC: Not automatically read because the XCC location could not be determined", TraceLevel.FINEST);
          } else if (!cs.isXCertCacheEnabled()) {
            traceLog.trace("XCC: Not automatically read because client policy settings do not permit XCC usage", TraceLevel.FINEST);
          }
        }

        // The issuing CA certificate is validated only for a non-file-based login with a separate
        // root, and a failure aborts login.
        if (!ce.isFileBased()) {
            // Validate the issuing CA certificate when a separate root
            // CA certificate exists.
            if (verifyResults) {
                try {
                    verifier.getCertificateStore().validate(caCert);
                } catch (CertificationException x) {
                    throw new CertificateException("The CA certificate is not valid: " + x.getMessage());
                }
            }
        }

        // Readers that need repair have prepare called near the end of login; a failure becomes
        // the UAL_UPDATE_FAILED status instead of an exception.
        if (ce.needsRepair()) {
            try {
                ce.prepare();
            } catch (Exception x) {
                status.setStatus("UAL_UPDATE_FAILED", x.getMessage());
            }
        }

        // The flag is set only at the very end, so any exception above leaves the instance logged
        // out.
        loggedOn = true;
    }

    /**
     * Initialises the client policy when it is invalid and loads the certificate-type settings
     * once. Both results are shared with the login, password and key-management code.
     */
    private ClientSettings ensureClientSettings()
        throws UserFatalException
    {
        // Get the policy, if any
        ClientSettings cset = user.getClientSettings();
        // An invalid policy is rebuilt from the current primary, verification and secondary
        // certificates. If it is still invalid and the verification certificate carries the
        // CA-signed-policy OID extension, the method throws. An unreadable extension is treated as
        // absent.
        if (cset.isValid() == false) {
            try {
                cset.init(new ClientSettings
                    (user,
                    identityStore.getCurrentPrimaryCertificate(),
                    getVerificationCertificate(),
                    identityStore.getCurrentSecondaryCertificate()));
            } catch (CertificationRootException x) {
                throw new UserFatalException("Unable to retrieve the user's client policy settings", x);
            }
            if (!cset.isValid()) {
                X509Certificate sc = getVerificationCertificate();
                if (sc != null) {
                    try {
                        if (sc.getExtension(caPolicyOid) != null)
                            throw new UserFatalException("Could not retrieve valid client policy settings, and the User requires valid policy signed by their CA");
                    } catch (X509ExtensionInitException x) {
                        // extension unreadable; treated as absent
                    }
                }
            }
            // The user's policy certificate cache is updated only after a rebuild, not when the
            // settings were already valid.
            cset.updateUserPolicyCertCache(user);
        }

        // Get the certificate type definitions.
        if (this.certTypeSettings == null) {
            // Certificate-type settings are loaded lazily from the store's latest serial number. A
            // CertificateException leaves them null, so later checks fall back to the default
            // update rules, as described in getKeyUpdateReason.
            BigInteger ceti = identityStore.getLatestSerialNumber();
            if (ceti != null) {
                try {
                    this.certTypeSettings = new
                        EntrustCertTypeSettings(user, ceti, false);
                } catch (CertificateException x) { 
					// settings remain unavailable
				}
				if (certTypeSettings != null) {
                    certTypeSettings.updateUserPolicyCertCache(user);
                }
            }
        }
        return cset;
    }

    /**
     * Synchronize the user's credentials to reflect a new CA certificate.
     */
    private void refreshIssuingCaCertificates(boolean preferNewestPassedIn)
        throws UserFatalException
    {
        // Compares the store's CA certificates with the ones in the client policy. A mismatch is
        // recorded as a status and is either applied at once (prefer newest) or staged as pending.
        X509Certificate issuingCaCert = identityStore.getCurrentPrimaryCertificate();
        // The policy's certificate is the receiver of equals, so it must be non-null; the store's
        // certificate may be null and then simply counts as different.
        X509Certificate certFromClientSettings = user.getClientSettings().getCaCertificate(false);
        if (!certFromClientSettings.equals(issuingCaCert)) {
            status.setStatus("ISSUING_CA_CERTIFICATE_UPDATED", "The issuing CA certificate has been updated");

            if(preferNewestPassedIn) {
                identityStore.setPrimaryCertificate(certFromClientSettings);
            }
            else {
                identityStore.setPendingPrimaryCertificate(certFromClientSettings);
            }
        }

        // The root is compared only when the store already holds a secondary certificate. A change
        // also clears the client settings and rebuilds them through ensureClientSettings, so the
        // policy follows the new root.
        X509Certificate currentRootCaCert = identityStore.getCurrentSecondaryCertificate();
        if (currentRootCaCert != null) {  
            X509Certificate rootCaCert = user.getClientSettings().getRootCaCertificate(true);
            if (!rootCaCert.equals(currentRootCaCert)) {
                status.setStatus("ROOT_CA_CERTIFICATE_UPDATED", "The Root CA certificate has been updated");

                if(preferNewestPassedIn) {
                    identityStore.setSecondaryCertificate(rootCaCert);
                }
                else {
                    identityStore.setPendingSecondaryCertificate(rootCaCert);
                }
                
                // Since the Root CA certificate is updated, clear the ClientSettings and reload them
                user.getClientSettings().clear();
                ensureClientSettings();
            }
        }
    }

    /**
     * Test to determine if server login should be permitted.
     */
    private boolean allowsServerLogin(AbstractCredential eng)
    {
        // Pkcs12 always allows server login.
        // Entrust identities with the Entrust policy OID
        // do not need to be tested against the client policy.
        // Otherwise, use the Entrust client policy.
        if (eng.getCredentialType() == ReaderType.PKCS12_READER)
            return true;
        // The checks run cheapest first: PKCS12 credentials always pass, then the verification
        // certificate's policy OID is tried, and only then the client policy flag.
        if (hasEntrustPolicy(getVerificationCertificate()))
            return true;
        return user.getClientSettings().getAllowServerLogin();
    }

    /**
     * Does the certificate have the Entrust policy OID?
     * This saves a test against the user's client policy settings.
     */
    static boolean hasEntrustPolicy(X509Certificate certificate)
    {
        // A null certificate, an unreadable or missing certificate-policies extension and a null
        // policy list all give false. The first policy identifier equal to the server-login OID
        // constant gives true.
        if (certificate == null) {
            return false;
        }
        CertificatePolicies certificatePolicies = null;
        try {
            certificatePolicies = (CertificatePolicies)
                certificate.getExtension(CertificatePolicies.oid);
        } catch (X509ExtensionInitException ex) {
            return false;
        }
        if (certificatePolicies == null) {
            return false;
        }
        PolicyInformation policies[] = certificatePolicies.getPolicyInformation();
        if (policies == null) {
            return false;
        }
        int policyCount = policies.length;
        for (int policyIndex = 0; policyIndex < policyCount; policyIndex++) {
            PolicyInformation policy = policies[policyIndex];
            ObjectID policyIdentifier = policy.getPolicyIdentifier();
            if (entrustPolicyOid.equals(policyIdentifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update user keys and certificates.
     *
     * @param injectedCertReqInfos
     *  A map of <code>EntrustPKIXCMPInjectedCertReqInfo</code>
     *  instances, keyed by key identifier, that will be used for
     *  key/certificate operations in the user key management transaction;
     *  a new map is used when null.
     *
     * @exception UserRecoverException
     */
    public void internalDoKeyManagement(Map injectedCertReqInfos)
        throws UserKeyManagementException, UserFatalException,
               UserRecoverException
    {
        // Non-null only when the map was created here.
        Map injectedCertReqInfoMap = null;
        // injectedCertReqInfoMap stays null when the caller supplied a map and is set only when
        // the map is created here; the V2 choice below depends on that difference.
        if (injectedCertReqInfos == null) {
            injectedCertReqInfos = new HashMap();
            injectedCertReqInfoMap = injectedCertReqInfos;
        }

        // All key-management statuses are cleared first, so this run's REQUIRED and OCCURRED codes
        // are not mixed with older ones.
        reportKeyManagementStatuses();

        Iterator it = identityStore.getEntries().iterator();
        // The encryption and verification certificates are captured before anything changes, so
        // reportUpdateStatuses compares requests against the certificates as they were at the
        // start.
        X509Certificate decRcr = getEncryptionCertificate();
        X509Certificate sigRcr = getVerificationCertificate();

        try {

            // I.A Update of all expired certificates.
            while (it.hasNext()) {
                // Expired live certificates are collected before the online check. An offline run,
                // which throws below, therefore still reports USER_CERTIFICATE_UPDATE_REQUIRED
                // through the finally block.
                KeyEntry ke = (KeyEntry) it.next();
                if (ke.getOtherData().isArchived())
                    continue;
                X509Certificate cert = ke.getCertificate();
                if (cert == null)
                    continue;
                // An expired certificate always gets an expired request, replacing any request the
                // caller already placed for the same key identifier.
                if (isExpired(cert)) {
                    injectedCertReqInfos.put
                        (ke.getKeyIdentifier(),
                         new EntrustPKIXCMPInjectedCertReqInfo
                             (ke,
                              EntrustEventReason.expired,
                              identityStore.maxVersion(ke)));
                }
            }

            // I.B Key management requires a connection to the Directory.
            if (!user.isOnline()) {
                UserKeyManagementException ukme =
                new UserKeyManagementException("Key management is not possible: A connection to the Directory is required");
                status.setStatus("KEY_MANAGEMENT_NOT_POSSIBLE", ukme.getMessageChain());
                throw ukme;
            }

            // I.C Update of all revoked certificates.
            it = identityStore.getEntries().iterator();
            // Revocation is tested only for keys not already present in the map. A caller's
            // reason-other request or an expired request therefore keeps its reason, and
            // isRevoked, which validates through the verifier, runs no more than needed.
            while (it.hasNext()) {
                KeyEntry ke = (KeyEntry) it.next();
                if (ke.getOtherData().isArchived())
                    continue;
                X509Certificate cert = ke.getCertificate();
                if (cert == null)
                    continue;
                // expired certificates are already present
                if (!injectedCertReqInfos.containsKey(ke.getKeyIdentifier())) {
                    if (isRevoked(cert)) {
                        injectedCertReqInfos.put
                            (ke.getKeyIdentifier(),
                             new EntrustPKIXCMPInjectedCertReqInfo
                                  (ke,
                                   EntrustEventReason.revoked,
                                   identityStore.maxVersion(ke)));
                    }
                }
            }

            AbstractCredential eng = this.user.getCredentialReader().getEngine();
            try {
                // The reader engine can refuse key management here; any exception stops the run
                // with KEY_MANAGEMENT_NOT_POSSIBLE.
                eng.manageKeys();
            } catch (Exception x) {
                UserKeyManagementException ukme =
                new UserKeyManagementException("Key management is not possible", x);
                status.setStatus("KEY_MANAGEMENT_NOT_POSSIBLE", ukme.getMessageChain());
                throw ukme;
            }

            // Key management is not supported for PKCS12-based digital
            // identity stores.
            CredentialWriter cw = this.user.getCredentialWriter();
            if (cw != null) {
                CredentialWriterEngine prs = cw.getEngine();
                // PKCS12 writers are refused before any transaction with the manager starts.
                if (prs.getType() == CredentialWriterType.PKCS12_WRITER) {
                    UserKeyManagementException ukme = new UserKeyManagementException("Key management is not possible",
                            new UserKeyManagementException("The user's digital identity is configured to be written to a PKCS12-based digital identity store; digital identity management is not supported for PKCS12-based digital identities"));
                    status.setStatus("KEY_MANAGEMENT_NOT_POSSIBLE", ukme.getMessageChain());
                    throw ukme;
                }
            }

            // I.D Determine whether a V1 to V2 key-pair upgrade is needed
            boolean needsV2Upgrade = false;

            ClientSettings clientSettings = this.user.getClientSettings();
            // A V2 upgrade is flagged only with a valid policy enabling the V2 profile, an
            // unlocked store and the user's upgrade option enabled. Any exception while testing
            // leaves the flag false.
            if (clientSettings.isValid()) {
                try {
                    if (clientSettings.isFeatureV2Profile() && identityStore.isUnlocked() &&
                        this.user.isV2KeyPairUpgradeEnabled()) {
                        needsV2Upgrade = true;
                        status.setStatus("V2_UPGRADE_REQUIRED", "The user's Digital Identity requires upgrade from V1-key-pair format to V2-key-pair format");
                    }
                } catch (Exception x) {
                    // no upgrade is flagged
                }
            }
            try {
                // The write-based path runs when the store is unlocked and either no V2 upgrade is
                // needed or the request map was created here and is still empty. Every other case
                // goes to the event-based path, including every locked store and a caller-supplied
                // map with an upgrade pending.
                if (identityStore.isUnlocked() && (!needsV2Upgrade || (injectedCertReqInfoMap != null && injectedCertReqInfoMap.isEmpty()))) {
                    runWriteKeyManagement(needsV2Upgrade, injectedCertReqInfos);
                } else {
                    runEventKeyManagement(injectedCertReqInfos);
                }
            } catch (UserKeyManagementException x) {
                // Exceptions are translated by kind. Key-management problems give
                // KEY_MANAGEMENT_NOT_POSSIBLE, while recover problems and anything else give
                // KEY_MANAGEMENT_FAILED, with the latter rewrapped as UserFatalException.
                status.setStatus("KEY_MANAGEMENT_NOT_POSSIBLE", x.getMessageChain());
                throw new UserKeyManagementException("Key management is not possible", x);
            } catch (UserRecoverException x) {
                status.setStatus("KEY_MANAGEMENT_FAILED", x.getMessageChain());
                throw new UserRecoverException("Key management failed", x);
            } catch (Exception x) {
                status.setStatus("KEY_MANAGEMENT_FAILED", ExceptionWithInnerException.getMessageChain(x));
                throw new UserFatalException("Key management failed", x);
            }
        } finally {
            // Runs on success and failure alike, turning the collected requests into REQUIRED
            // statuses.
            reportUpdateStatuses(injectedCertReqInfos, decRcr, sigRcr);
        }
        // Reached only on success; converts every REQUIRED status set during the run into its
        // OCCURRED counterpart.
        reportSynchronizationStatuses();
    }

    /**
     * Clears the key-management related statuses.
     */
    private void reportKeyManagementStatuses()
    {
        // Codes set during key management are cleared so each run starts clean.
        // USER_IS_DEACTIVATED and the login-time codes are not among them.
        status.clearStatus("V2_UPGRADE_REQUIRED");
        status.clearStatus("V2_UPGRADE_OCCURRED");
        status.clearStatus("DIRECTORY_IS_OLD");
        status.clearStatus("DN_CHANGE_OCCURRED");
        status.clearStatus("DN_CHANGE_REQUIRED");
        status.clearStatus("ENCRYPTION_CERTIFICATE_UPDATE_OCCURRED");
        status.clearStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED");
        status.clearStatus("KEY_MANAGEMENT_FAILED");
        status.clearStatus("KEY_MANAGEMENT_NOT_POSSIBLE");
        status.clearStatus("USER_CERTIFICATE_SYNCHRONIZATION_OCCURRED");
        status.clearStatus("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED");
        status.clearStatus("USER_CERTIFICATE_UPDATE_OCCURRED");
        status.clearStatus("USER_CERTIFICATE_UPDATE_REQUIRED");
        status.clearStatus("USER_CERTIFICATION_OCCURRED");
        status.clearStatus("USER_CERTIFICATION_REQUIRED");
        status.clearStatus("USER_EXPORT_COMPLETED");
        status.clearStatus("USER_EXPORT_DETECTED");
        status.clearStatus("USER_IS_BEING_EXPORTED");
        status.clearStatus("VERIFICATION_CERTIFICATE_UPDATE_OCCURRED");
        status.clearStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED");
        status.clearStatus("VERIFICATION_CERTIFICATE_UPDATE_OCCURRED");
    }

    /**
     * Find the entry used to sign CMP messages.
     * @param requiresOldSigningCert whether the certificate-definition
     *  CMP signing policy is applied to the candidates.
     * @throws UserKeyManagementException if no CMP signing entry can be found.
     */
    private KeyEntry selectCmpSigningCertificate
        (CredentialSet ids,
         boolean requiresOldSigningCert,
         EntrustCertTypeSettings cts)
        throws UserKeyManagementException
    {
        // A live entry with key-usage bit 1 is returned at once. Otherwise the choice, in order,
        // is the newest archived bit-1 entry, the first live bit-2 entry, the newest archived
        // bit-2 entry, the first live entry with no recorded usage, and the newest archived one of
        // those.
        KeyEntry ka2 = null;
        KeyEntry ra2 = null;
        KeyEntry rb1 = null;
        KeyEntry rb2 = null;
        KeyEntry rc3 = null;
        Iterator ix = ids.getEntries().iterator();
        for (;ix.hasNext();) {
            KeyEntry curr = (KeyEntry) ix.next();
            // Entries without a certificate cannot sign and are never candidates.
            X509Certificate crc = curr.getCertificate();
            if (crc == null)
                continue;

            // only entries whose key usage permits signing
            Integer kui = curr.getOtherData().getKeyUsage();
            // The key usage recorded in the entry's state, not the certificate extension, drives
            // selection. With none recorded both flags stay false and the entry joins the no-usage
            // group. Recorded usage with neither bit set excludes the entry.
            boolean itst = (kui != null);
            boolean sCA = false;
            boolean sDS = false;
            if (itst) {
                sCA = (kui.intValue() & 1) != 0;
                sDS = (kui.intValue() & 2) != 0;
                if (!sCA && !sDS)
                    continue;
            }

            CertDefnState moe = curr.getOtherData();
            boolean live = !moe.isArchived();
            // With the policy filter on, an entry is skipped when its certificate definition
            // disallows CMP signing, or when it is archived and the definition asks for the latest
            // signing key. Entries without definition settings pass the filter.
            if (requiresOldSigningCert) {
                EntrustCertDefnSettings ccd = getCertDefnSettings(moe, cts);
                if ((ccd != null) && (!ccd.isCMPSignCMP() || (!live && ccd.isCMPLatestSign())))
                    continue;
            }

            // Expired certificates are never chosen, live or archived. Revocation is checked for
            // live entries right away and for archived ones only after the cheaper notBefore
            // comparison.
            if (isExpired(crc))
                continue;
            // Live entries are taken in list order: the first bit-2 and the first no-usage entries
            // are kept as fallbacks and later ones ignored.
            if (live) {
                if (isRevoked(crc))
                    continue;
                if (sCA) {
                    return curr;
                } else if (sDS) {
                    if (ka2 == null)
                        ka2 = curr;
                    continue;
                } else {
                    if (ra2 == null)
                        ra2 = curr;
                    continue;
                }
            }

            // archived entries: keep the most recently issued one of each kind
            if (sCA) {
                // Among archived candidates of one kind, a strictly later notBefore wins, and on
                // equal dates the one seen first is kept. Example: archived bit-1 entries issued
                // on day 10 and day 30 leave the day-30 one in rb1.
                if ((rb1 != null && !rb1.getCertificate().getNotBefore().before(crc.getNotBefore())) || isRevoked(crc))
                    continue;
                rb1 = curr;
                continue;
            }
            if (sDS) {
                if ((rb2 != null && !rb2.getCertificate().getNotBefore().before(crc.getNotBefore())) || isRevoked(crc))
                    continue;
                rb2 = curr;
                continue;
            }
            if ((rc3 != null && !rc3.getCertificate().getNotBefore().before(crc.getNotBefore())) || isRevoked(crc))
                continue;
            rc3 = curr;
        }
        KeyEntry ret = null;
        if (rb1 != null) {
            ret = rb1;
        } else if (ka2 != null) {
            ret = ka2;
        } else if (rb2 != null) {
            ret = rb2;
        } else if (ra2 != null) {
            ret = ra2;
        } else if (rc3 != null) {
            ret = rc3;
        }
        if (ret != null)
            return ret;
        // Reached only when no entry qualifies, which includes an empty store.
        throw new UserKeyManagementException("The user does not have a valid signing private key that can be used to sign CMP messages");
    }
	
	/**
	 * Reports whether a key update is required.
	 */
    private boolean needsKeyUpdate()
    {
        // Stops at the first entry with a reason. Archived entries, and entries without matching
        // definition settings while type settings are loaded, never count.
        Iterator iterator = identityStore.getEntries().iterator();
        while (iterator.hasNext()) {
            KeyEntry keyInfo = (KeyEntry)iterator.next();
            if (getKeyUpdateReason(keyInfo) != null) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Returns the reason that the specified certificate requires updating.
	 */
    private EntrustEventReason getCertificateUpdateReason
        (X509Certificate certificate)
    {
        // The issuer is taken as a Name, as the IAIK certificate class returns it, and looked up
        // together with the serial; a certificate not in the store gives null.
        Name issuerDN = (Name)certificate.getIssuerDN();
        BigInteger certificateSerialNumber = certificate.getSerialNumber();
        KeyEntry keyInfo = 
            identityStore.findByNameAndSerial
                (issuerDN, certificateSerialNumber);
        if (keyInfo == null) {
            return null;
        }
        return getKeyUpdateReason(keyInfo);
    }
	
	/**
	 * Collects the certificates that require key-management.
	 */
    private X509Certificate[] collectKeyUpdateCertificates()
    {
        Iterator iterator = identityStore.getEntries().iterator();
        List certificates = new LinkedList();
        while (iterator.hasNext()) {
            KeyEntry keyInfo = (KeyEntry)iterator.next();

            // Certificates that require key-update.
            if (getKeyUpdateReason(keyInfo) != null) {
                // getUpdateReasonFor returns null for an entry without a certificate, so no null
                // ends up in the array.
                certificates.add(keyInfo.getCertificate());
            }
        }
        X509Certificate out[] = 
        (X509Certificate[])certificates.toArray
            (new X509Certificate[certificates.size()]);
        return out;
    }
	
	/**
	 * Return the reason for a key update as applicable to the specified
	 * key entry.
	 */
    private EntrustEventReason getKeyUpdateReason(KeyEntry keyInfo)
    {
        CertDefnState otherData = keyInfo.getOtherData();
        // Archived entries are never due for update.
        if (otherData.isArchived()) {
            return null;
        }
        EntrustCertDefnSettings certDefnSettings = null;
        // With certificate-type settings loaded, an entry must match one of their definitions or
        // it is ignored. With none loaded, certDefnSettings stays null, so the default near-expiry
        // rule applies and a forced update is never due.
        if (certTypeSettings != null) {
            certDefnSettings = getCertDefnSettings(otherData, certTypeSettings);
            if (certDefnSettings == null) {
                // Not a certificate defined by the current
                // certificate-type settings.
                return null;
            }
        }
        return getUpdateReasonFor(keyInfo.getCertificate(), certDefnSettings);
    }
	
	/**
	 * Update all non-archived user keys and certificates.
	 */
    private void updateAllKeysAndCerts()
        throws UserFatalException, UserKeyManagementException,
               UserRecoverException
    {
        // Each live entry gets a reason-other request. internalDoKeyManagement replaces it with
        // expired for an expired certificate, while its revocation check skips keys already
        // present.
        Iterator iterator = identityStore.getEntries().iterator();
        Map informationMap = new HashMap();
        while (iterator.hasNext()) {
            KeyEntry keyInfo = (KeyEntry)iterator.next();
            if (keyInfo.getOtherData().isArchived()) {
                continue;
            }
            informationMap.put
                (keyInfo.getKeyIdentifier(),
                 new EntrustPKIXCMPInjectedCertReqInfo
                     (keyInfo,
                      EntrustEventReason.other,
                      identityStore.maxVersion(keyInfo)));
        }
        internalDoKeyManagement(informationMap);
    }
	
	/**
	 * Update the user keys and certificates for the specified
	 * certificates.
	 * @param certificates The set of certificates that should
	 * be updated.
     */
    private void updateKeysAndCerts(X509Certificate[] certificates)
        throws UserFatalException, UserKeyManagementException,
               UserRecoverException
    {
        // Each certificate is resolved by issuer and serial, and the first unknown or archived one
        // aborts the whole call before any key management, with its serial and issuer in the
        // message. An empty array still runs internalDoKeyManagement with an empty map.
        int length = certificates.length;
        Map informationMap = new HashMap();
        for (int index = 0; index < length; index++) {
            X509Certificate certificate = certificates[index];
            Name issuerDN = (Name)certificate.getIssuerDN();
            BigInteger serialNumber = certificate.getSerialNumber();
            try {

                // Get the user's private-key and certificate.
                KeyEntry keyInfo =
                    identityStore.findByNameAndSerial
                        (issuerDN, serialNumber);

                if (keyInfo == null) {
                    throw new UserKeyManagementException("The user's Digital Identity does not contain the indicated user key/certificate");
                }

                CertDefnState otherData = keyInfo.getOtherData();
                if (otherData.isArchived()) {
                    throw new UserKeyManagementException("The indicated key/certificate is not the latest entry in the certificate stream; only the latest entry in a given certificate stream can be updated");
                }

                informationMap.put
                    (keyInfo.getKeyIdentifier(),
                     new EntrustPKIXCMPInjectedCertReqInfo
                         (keyInfo,
                          EntrustEventReason.other,
                          identityStore.maxVersion(keyInfo)));

            } catch (UserKeyManagementException x) {
                throw new UserKeyManagementException("Unable to update the user's key/certificate with serial number '" + serialNumber + "' and issuer DN '" + issuerDN + "'", x);
            }
        }
        internalDoKeyManagement(informationMap);
    }
	
	/**
	 * Return the reason that the specified certificate requires updating,
	 * or null if no update is required.
	 */
    private EntrustEventReason getUpdateReasonFor
        (X509Certificate certificate,
         EntrustCertDefnSettings certDefnSettings)
    {                                          
        // Reasons are tested in a fixed precedence, expired, revoked, near expiry and then forced
        // update, and the first that applies is returned.
        if (certificate == null) {
            return null;
        }
        if (isExpired(certificate)) {
            return EntrustEventReason.expired;
        }
        if (isRevoked(certificate)) {
            return EntrustEventReason.revoked;
        }
        if (isNearExpiry(certificate, certDefnSettings)) {
            return EntrustEventReason.nearExpired;
        }
        if (isForceUpdateDue(certificate, certDefnSettings)) {
            return EntrustEventReason.forceUpdate;
        }
        return null;
    }

    /**
     * Is the certificate expired?
     */
    private boolean isExpired(X509Certificate certificate)
    {
        // A certificate is expired only strictly after notAfter; at the exact notAfter instant it
        // still counts as valid.
        Date now = new Date();
        return now.after(certificate.getNotAfter());
    }

    /**
     * Is the certificate revoked?
     */
    private boolean isRevoked(X509Certificate certificate)
    {
        // Only a RevocationException counts as revoked. Other CertificationException failures give
        // false, and any other exception propagates to the caller.
        try {
            this.verifier.validate(certificate);
        } catch (RevocationException x) {
            return true;
        } catch (CertificationException x) {
            // other validation failures are not treated as revocation
        }
        return false;
    }

    /**
     * Is the certificate near expiry?
     */
    static boolean isNearExpiry
        (X509Certificate certificate,
         EntrustCertDefnSettings certDefnSettings)
    {
        // The key usage period is taken from the private-key usage period
        // extension, or else from the certificate validity (shortened for
        // signing certificates).  The certificate is near expiry once the
        // current time is within the update interval before the end of
        // that period; the interval is given by the update percentage, or
        // else is half the period, limited to maxUpdateInterval.
        long tNow = 0;
        // tMid holds the start of the key usage window and tExpiration its end, both in
        // milliseconds.
        long tMid = 0;
        long tExpiration = 0;
        try {
            // The window comes from the private-key usage period extension when present. A missing
            // one is signalled by throwing, and like an unreadable one it is caught, so the
            // certificate's own validity is used instead.
            PrivateKeyUsagePeriod privateKeyUsagePeriod =
                (PrivateKeyUsagePeriod)certificate.getExtension
                    (PrivateKeyUsagePeriod.oid);
            if (privateKeyUsagePeriod == null) {
                throw new Exception("No private-key usage period extension");
            }
            tMid =
                privateKeyUsagePeriod.getNotBefore().getTime();
            tExpiration =
                privateKeyUsagePeriod.getNotAfter().getTime();
        } catch (Exception x) {
            tMid =
                certificate.getNotBefore().getTime();
            tExpiration =
                certificate.getNotAfter().getTime();
            // In the fallback, a certificate without key usage, or with bit 1 or bit 2 set, has
            // its window end moved to 70 percent of its validity. Example: a 365-day certificate
            // then ends its window after 255.5 days.
            KeyUsage keyUsage = certificate.getKeyUsageExtension();
            if ( (keyUsage == null) || 
                 ((keyUsage.get() & 1) != 0) || 
                 ((keyUsage.get() & 2) != 0) ) {
                tExpiration = tMid + (long)
                    (((double)(tExpiration - tMid)) * encryptionLifetimeFraction);
            }
        }
        // An update percentage outside 0 to 99, or no settings at all, leaves 0 and selects the
        // default rule.
        int updateProportion = 0;
        if (certDefnSettings != null) {
            updateProportion = certDefnSettings.getUpdPercent();
            if ((updateProportion < 0) || (updateProportion > 99)) {
                updateProportion = 0;
            }
        }
        long tDiff = 0;
        // Default rule: the update interval is half the window, capped at 100 days. Example: a
        // 365-day window without those bits gives 182.5 days, capped to 100, so near expiry starts
        // on day 265. The 255.5-day signing window gives 127.75, capped to 100, so it starts on
        // day 155.5.
        if (updateProportion == 0) {
            tDiff = (long)((double)(tExpiration - tMid) * defaultLifetimeFraction);
            if (tDiff > maxUpdateInterval) {
                tDiff = maxUpdateInterval;
            }
        } else {
            // With a percentage p, the certificate becomes near expiry once p percent of the
            // window has passed. Example: p = 80 over 365 days leaves an interval of 73 days, so
            // near expiry starts on day 292.
            tDiff =
                (long)((double)(tExpiration - tMid)*
                    (1.0 - ((double)updateProportion)/100.0));
        }
        long tAuf = tExpiration - tDiff;
        long tau = tAuf;
        // The test is inclusive, so the exact threshold instant already counts as near expiry.
        tNow = System.currentTimeMillis();
        return tNow >= tau;
    }

    /**
     * Is the certificate due for a force-update?
     */
    private boolean isForceUpdateDue
        (X509Certificate certificate,
         EntrustCertDefnSettings certDefnSettings)
    {
        // A forced update needs definition settings with the update date enabled and actually set.
        if ((certDefnSettings == null) || 
            !certDefnSettings.isUpdDateEnabled()) {
            return false;
        } else {
            Date updDate = certDefnSettings.getUpdDate();
            if (updDate == null) {
                return false;
            } else {
                // Example: with the update date on day 100, a certificate issued on day 50 is due
                // from day 100 onwards. One issued on day 110 is never due, so certificates issued
                // after the date are not updated again.
                Date now = new Date();

                // Due once the update date has passed, for certificates
                // issued before the update date.
                if (!now.before(updDate) && 
                    certificate.getNotBefore().before(updDate)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Report a disabled user status if necessary.
     */
    private void reportDisabledUser(Exception e)
    {
        // Only adds the USER_IS_DEACTIVATED status; the caller still throws its own exception
        // afterwards.
        if ((e instanceof EntrustPKIXCMPException) && 
            ((EntrustPKIXCMPException)e).causedByDisabledUser()) {
            String mi = "The user has been disabled/deactivated";
            status.setStatus("USER_IS_DEACTIVATED", mi);
        }
        return;
    }
    
    /**
     * Report the key/certificate update status.
     * @param informationMap the update requests
     * @param encRcr the current encryption certificate
     * @param sigRcr the current verification certificate
     */
    private void reportUpdateStatuses
        (Map informationMap,
         X509Certificate encRcr,
         X509Certificate sigRcr)
    {
        // Statuses are chosen by request reason. A request also sets the encryption or
        // verification status when its certificate equals the one captured at the start. Reason
        // other and any unlisted reason use the user-requested wording, and null values in the map
        // are skipped.
        Iterator it = informationMap.values().iterator();
        for (;it.hasNext();) {
            EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                        (EntrustPKIXCMPInjectedCertReqInfo) it.next();
            if (certReqInfo == null)
                continue;
            EntrustEventReason ler = certReqInfo.getEventReason();
            X509Certificate cer = certReqInfo.getCertificate();
            if (EntrustEventReason.dnChange.equals(ler)) {
                String mi = "A DN-Change operation is pending; DN = '" + identityStore.getSubjectName() + "'";
                status.setStatus("DN_CHANGE_REQUIRED", mi);
            } else if (EntrustEventReason.forceUpdate.equals(ler)) {
                String mi = "One or more of the user's keys/certificates require updating, a Forced-Update operation may be pending";
                status.setStatus("USER_CERTIFICATE_UPDATE_REQUIRED", mi);
                if ((encRcr != null) && encRcr.equals(cer)) {
                    mi = "The user's decryption/encryption key/certificate requires updating, a Forced-Update operation may be pending";
                    status.setStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED", mi);
                }
                if ((sigRcr != null) && sigRcr.equals(cer)) {
                    mi = "The user's signing/verification key/certificate requires updating, a Forced-Update operation may be pending";
                    status.setStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED", mi);
                }
            } else if (EntrustEventReason.expired.equals(ler) ||
                       EntrustEventReason.revoked.equals(ler) ||
                       EntrustEventReason.nearExpired.equals(ler) ||
                       EntrustEventReason.defnUpdate.equals(ler)) {
                String mi = "One or more of the user's keys/certificates requires updating (nearing expiration, expired, revoked, certification-definition forced update)";
                status.setStatus("USER_CERTIFICATE_UPDATE_REQUIRED", mi);
                if ((encRcr != null) && encRcr.equals(cer)) {
                    mi = "The user's decryption/encryption key/certificate requires updating (nearing expiration, expired, revoked, certification-definition forced update)";
                    status.setStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED", mi);
                }
                if ((sigRcr != null) && sigRcr.equals(cer)) {
                    mi = "The user's signing/verification key/certificate requires updating (nearing expiration, expired, revoked, certification-definition forced update)";
                    status.setStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED", mi);
                }
            } else {
                String mi = "The user has requested that one or more of their keys/certificates be updated";
                status.setStatus("USER_CERTIFICATE_UPDATE_REQUIRED", mi);
                if ((encRcr != null) && encRcr.equals(cer)) {
                    mi = "The user has requested that one or more of their decryption/encryption key/certificate be updated";
                    status.setStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED", mi);
                }
                if ((sigRcr != null) && sigRcr.equals(cer)) {
                    mi = "The user has requested that one or more of their signing/verification be updated";
                    status.setStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED", mi);
                }
            }
        }
    }

    /**
     * Turns the pending ("required") key management statuses into
     * completed ("occurred") ones.
     */
    private void reportSynchronizationStatuses()
    {
        // Each REQUIRED status present is swapped for its OCCURRED counterpart, and absent ones
        // are left alone.
        if (status.isStatusPresent("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED")) {
            status.clearStatus("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED");
            String mi = "A Certificate Store Synchronization operation occurred";
            status.setStatus("USER_CERTIFICATE_SYNCHRONIZATION_OCCURRED", mi);
        }
        if (status.isStatusPresent("DN_CHANGE_REQUIRED")) {
            status.clearStatus("DN_CHANGE_REQUIRED");
            String mi = "A DN-Change operation occurred; DN = '" + identityStore.getSubjectName() + "'";
            status.setStatus("DN_CHANGE_OCCURRED", mi);
        }

        if (status.isStatusPresent("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED")) {
            status.clearStatus("VERIFICATION_CERTIFICATE_UPDATE_REQUIRED");
            String mi = "The signing/verification key/certificate was updated";
            status.setStatus("VERIFICATION_CERTIFICATE_UPDATE_OCCURRED", mi);
        }
        if (status.isStatusPresent("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED")) {
            status.clearStatus("ENCRYPTION_CERTIFICATE_UPDATE_REQUIRED");
            String mi = "The decryption/encryption key/certificate was updated";
            status.setStatus("ENCRYPTION_CERTIFICATE_UPDATE_OCCURRED", mi);
        }
        if (status.isStatusPresent("USER_CERTIFICATION_REQUIRED")) {
            status.clearStatus("USER_CERTIFICATION_REQUIRED");
            String mi = "One or more new keys/certificates were certified";
            status.setStatus("USER_CERTIFICATION_OCCURRED", mi);
        }
        if (status.isStatusPresent("USER_CERTIFICATE_UPDATE_REQUIRED")) {
            status.clearStatus("USER_CERTIFICATE_UPDATE_REQUIRED");
            String mi = "One or more existing keys/certificates were updated";
            status.setStatus("USER_CERTIFICATE_UPDATE_OCCURRED", mi);
        }
        // The V2 upgrade counts as done only if the store is no longer unlocked after the run;
        // otherwise V2_UPGRADE_REQUIRED stays set.
        if (status.isStatusPresent("V2_UPGRADE_REQUIRED")) {
            if (!identityStore.isUnlocked()) {
                status.clearStatus("V2_UPGRADE_REQUIRED");
                String mi = "The user's Digital Identity has been upgraded from V1-key-pair format to V2-key-pair format";
                status.setStatus("V2_UPGRADE_OCCURRED", mi);
            }
        }
    }

    /**
     * Get the first visible non-archived key/cert entry.
     */
    private KeyEntry getFirstValidEntry()
    {
        // Returns the first non-null, non-archived entry of the visible list, or null.
        // runWriteKeyManagement uses its certificate as the reference date for directory
        // comparisons.
        List l = identityStore.getVisibleEntries();
        for (int i = 0; i < l.size(); i++) {
            KeyEntry curr = (KeyEntry) l.get(i);
            if (curr == null)
                continue;
            if (curr.getOtherData().isArchived())
                continue;
            return curr;
        }
        return null;
    }

    /**
     * Perform key management by updating the verification and/or
     * encryption keys directly.
     *
     * @param injectedCertReqInfos
     *  The update requests, keyed by key identifier; entries are
     *  added here.
     */
    private void runWriteKeyManagement
        (boolean needsV2Upgrade,
         Map injectedCertReqInfos)
        throws UserKeyManagementException, UserFatalException
    {
        // Directory certificates come back as null when no directory is usable or the lookup
        // fails, and the comparison below is then skipped. An empty list means the user has no
        // certificate published.
        List directoryCerts = loadDirectoryCertificates();
        boolean needsWrite = isDirectoryCertificateOld(directoryCerts);

        AbstractCredential eng = this.user.getCredentialReader().getEngine();
        CredentialWriter cw = this.user.getCredentialWriter();
        // A write is also needed whenever the writer engine supports the reader engine, not only
        // when the publication flag was reset.
        if (cw != null)
            needsWrite |= cw.getEngine().supports(eng);

        boolean doKr0 = false;
        KeyEntry signingProfile = identityStore.getVerificationEntry();
        KeyEntry decryptionProfile = identityStore.getEncryptionEntry();

        if (directoryCerts != null) {
            // An empty directory entry triggers dnChange requests for both the signing and the
            // decryption entries and disables the near-expiry scan below.
            if (directoryCerts.size() == 0) {
                // No certificates in the directory
                if (signingProfile != null)
                    injectedCertReqInfos.put(signingProfile.getKeyIdentifier(), new EntrustPKIXCMPInjectedCertReqInfo(signingProfile, EntrustEventReason.dnChange, identityStore.maxVersion(signingProfile)));
                if (decryptionProfile != null)
                    injectedCertReqInfos.put(decryptionProfile.getKeyIdentifier(), new EntrustPKIXCMPInjectedCertReqInfo(decryptionProfile, EntrustEventReason.dnChange, identityStore.maxVersion(decryptionProfile)));
                doKr0 = true;
            } else {
                Iterator directoryCertIterator = directoryCerts.iterator();
                while (directoryCertIterator.hasNext()) {
                    X509Certificate dirCert = (X509Certificate) directoryCertIterator.next();
                    // A directory certificate whose serial is unknown to the store and whose
                    // notBefore is later than that of the first valid entry's certificate triggers
                    // forced updates of both entries. The loop stops at the first such
                    // certificate.
                    KeyEntry ke = identityStore.findBySerial(dirCert.getSerialNumber());
                    if (ke == null) { // This directory cert is not in the credential
                        KeyEntry macro = getFirstValidEntry();
                        if (macro != null) {
                            X509Certificate macroCert = macro.getCertificate();
                            if (macroCert != null) {
                                // The directory holds a newer certificate: update both keys
                                if (dirCert.getNotBefore().after(macroCert.getNotBefore())) {
                                    if (signingProfile != null)
                                        injectedCertReqInfos.put(signingProfile.getKeyIdentifier(), new EntrustPKIXCMPInjectedCertReqInfo(signingProfile, EntrustEventReason.forceUpdate, identityStore.maxVersion(signingProfile)));
                                    if (decryptionProfile != null)
                                        injectedCertReqInfos.put(decryptionProfile.getKeyIdentifier(), new EntrustPKIXCMPInjectedCertReqInfo(decryptionProfile, EntrustEventReason.forceUpdate, identityStore.maxVersion(decryptionProfile)));
                                    doKr0 = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Check all active certificates for near expiry
        if (!doKr0) {
            // Without a directory-driven update, live entries with no request or a reason-other
            // request are checked against the default near-expiry rule, since null settings are
            // passed here.
            Iterator active_certs = identityStore.getEntries().iterator();
            while (active_certs.hasNext()) {
                KeyEntry ke = (KeyEntry) active_certs.next();

                if (ke.getOtherData().isArchived())
                    continue;
                X509Certificate cer = ke.getCertificate();
                if (cer == null)
                    continue;
                String keKey = ke.getKeyIdentifier();
                EntrustPKIXCMPInjectedCertReqInfo injectedCertReqInfo = (EntrustPKIXCMPInjectedCertReqInfo) injectedCertReqInfos.get(keKey);

                if (injectedCertReqInfo == null || EntrustEventReason.other.equals(injectedCertReqInfo.getEventReason())) {
                    if (isNearExpiry(cer, (EntrustCertDefnSettings) null)) {
                        injectedCertReqInfos.put(keKey, new EntrustPKIXCMPInjectedCertReqInfo(ke, EntrustEventReason.nearExpired, identityStore.maxVersion(ke)));
                    }
                }
            }
        }

        // On this path only the signing and decryption entries are updated; requests for other
        // entries remain in the map and only affect the reported statuses.
        boolean updateSigning = signingProfile != null && injectedCertReqInfos.containsKey(signingProfile.getKeyIdentifier());
        boolean updateDecryption = decryptionProfile != null && injectedCertReqInfos.containsKey(decryptionProfile.getKeyIdentifier());

        // The writer checks come after the requests are collected, so a missing writer still
        // leaves the requests for reportUpdateStatuses.
        if (cw == null)
            throw new UserKeyManagementException("A credential writer is required");
        if (!cw.writePossible())
            throw new UserKeyManagementException("The specified credential-writer cannot do a write operation (some credential-writers can only write once)");
        CredentialWriterEngine prs = cw.getEngine();
        prs.loadFrom(eng);
        // For a V2 upgrade, dnChange, forced and near-expiry requests are dropped as covered by
        // the upgrade, while expired, revoked and other requests are kept and passed to
        // runEventKeyManagement.
        if (needsV2Upgrade && (updateSigning || updateDecryption)) {
            // Remove entries that the V2 upgrade takes care of.
            Iterator its = injectedCertReqInfos.values().iterator();
            for (;its.hasNext();) {
                EntrustPKIXCMPInjectedCertReqInfo soinq = (EntrustPKIXCMPInjectedCertReqInfo) its.next();
                if (soinq == null)
                    continue;
                EntrustEventReason ler = soinq.getEventReason();
                if (EntrustEventReason.dnChange.equals(ler) ||
                    EntrustEventReason.forceUpdate.equals(ler) ||
                    EntrustEventReason.nearExpired.equals(ler))
                    its.remove();
            }
            runEventKeyManagement(injectedCertReqInfos);
            return;
        }

        boolean written = false;
        Map certReqInfoMap = new HashMap();
        // With nothing to update, the store is rewritten only when needed and possible. A write
        // failure is reported as possibly corrupt data that may need recovery.
        if (!updateSigning && !updateDecryption) {
            if (needsWrite && cw != null && cw.writePossible()) {
                try {
                    // The writer is loaded from the reader again right before writing.
                    prs.loadFrom(eng);
                    writeIdentityStore(prs, null, false);
                } catch (Exception x) {
                    throw new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", x);
                }
            }
        } else {
            KeyEntry keyInfo = null;
            try {
                // checkCertificatePublication throws while a publication has been pending for less
                // than a day, and the store's options must allow key rollover.
                checkCertificatePublication();
                if (!identityStore.getOptions().isKeyRolloverAllowed()) {
                    throw new UserKeyManagementException("The user's Digital Identity indicates that key-rollover is not allowed");
                }
                CmpKeyTransaction cmp = null;
                try {
                    cmp = new CmpKeyTransaction(this.user.getManagerTransport());
                } catch (IllegalArgumentException ex) {
                    throw new UserKeyManagementException("The user must have a valid connection to the Security Manager", ex);
                }

                // Both requests work on a copy of the store, and identityStore is replaced from it
                // only after a certificate is issued. profDer becomes the copy's unique id and
                // selects the key generator.
                CredentialSet newStore = new CredentialSet(identityStore);
                String profDer = prs.describe(false);
                KeyGenerationUtil keyGenerator = prs.getKeyGenerator(profDer);
                newStore.getOptions().setUniqueId(profDer);
                Name name = identityStore.getSubjectName();
                Name primary_subject_name = (Name) identityStore.getPrimaryCertificate().getSubjectDN();

                // The decryption key is updated first. When the signing key also changes, the copy
                // is applied now unless a directory-driven update is running, and the write waits
                // for the signing step; otherwise the store is written at once. Each completed
                // update is confirmed, and the signing key used is then deleted if it has left the
                // store.
                if (updateDecryption) {
                    keyInfo = selectCmpSigningCertificate(newStore, false, null);
                    EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                    requestNewCertificate
                        (cmp, keyGenerator,
                         newStore.getEncryptionEntry(),
                         newStore, name, primary_subject_name, keyInfo);
                    certReqInfoMap.put(certReqInfo.getCertDefnId(), certReqInfo);
                    if (!updateSigning) {
                        identityStore.copyFrom(newStore);
                        try {
                            writeIdentityStore(prs, keyInfo, false);
                            written = true;
                        } catch (Exception x) {
                            needsWrite = false;
                            UserRecoverException ure =
                            new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", x);
                            // A failed write after issuance is reported to the manager with
                            // sendError before rethrowing. needsWrite is cleared so the finally
                            // block does not try to write again.
                            cmp.sendError(ure.getMessageChain());
                            throw ure;
                        }
                    } else if (!doKr0) {
                        identityStore.copyFrom(newStore);
                        needsWrite = true;
                    }
                    // Send confirmation of operation complete
                    try {
                        cmp.sendConfirmation();
                    } catch (Exception x) {
                        throw new UserRecoverException("An error occurred while confirming the key-management operation with the Security Manager; the user keys/certificate will be revoked by the Security Manager and the user may need to be recovered", x);
                    }
                    deleteOldSigningKey(keyInfo);
                }

                if (updateSigning) {
                    // The signing request is signed by the best CMP key in the copy, which after a
                    // decryption update already holds the merged result.
                    keyInfo = selectCmpSigningCertificate(newStore, false, null);
                    EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                        requestNewCertificate
                            (cmp, keyGenerator,
                             newStore.getVerificationEntry(),
                             newStore, name, primary_subject_name, keyInfo);
                    certReqInfoMap.put(certReqInfo.getCertDefnId(), certReqInfo);
                    identityStore.copyFrom(newStore);
                    try {
                        writeIdentityStore(prs, keyInfo, false);
                        written = true;
                    } catch (Exception x) {
                        needsWrite = false;
                        UserRecoverException ure =
                        new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", x);
                        cmp.sendError(ure.getMessageChain());
                        throw ure;
                    }
                    // Send confirmation of operation complete
                    try {
                        cmp.sendConfirmation();
                    } catch (Exception x) {
                        throw new UserRecoverException("An error occurred while confirming the key-management operation with the Security Manager; the user keys/certificate will be revoked by the Security Manager and the user may need to be recovered", x);
                    }
                    deleteOldSigningKey(keyInfo);
                }
            } finally {
                // Generated keys are deleted when requests were completed but nothing was written.
                // A still-pending write is tried once more, with any error ignored.
                if (!certReqInfoMap.isEmpty() && !written) {
                    deleteOldKeys(certReqInfoMap, traceLog);
                }
                if (needsWrite && !written) {
                    try {
                        writeIdentityStore(prs, keyInfo, false);
                    } catch (Exception x) {
                    }
                }
            }
        }
    }

    /**
     * Request a new certificate for the given entry, signing with the
     * given key, and merge the result into the given store.
     * Throws UserFatalException if an error occured.
     */
    private EntrustPKIXCMPInjectedCertReqInfo requestNewCertificate
        (CmpKeyTransaction cmp,
         KeyGenerationUtil keyGenerator,
         KeyEntry certToCopy,
         CredentialSet store,
         Name name,
         Name subject_name,
         KeyEntry keyInfo)
        throws UserKeyManagementException, UserFatalException
    {
        // The CMP session is initialised with the signing entry's key and certificate; any failure
        // there becomes UserFatalException after a disabled-user check.
        try {
            cmp.setProtocolSigningAlgs(user.getClientSettings().getProtocolSigningAlgs(null));
            cmp.initialize(keyInfo.getPrivateKey(), keyInfo.getCertificate(), verifier, name, subject_name);
        } catch (Exception x) {
            reportDisabledUser(x);
            throw new UserFatalException("An error occurred while retrieving general information from the Security Manager", x);
        }
        // The policy returned by the manager replaces the user's client settings before the keys
        // are prepared with it.
        ClientSettings cset = cmp.getClientSettings();
        user.getClientSettings().init(cset);
        cset.updateUserPolicyCertCache(user);

        boolean needsConfirmation = false;
        EntrustPKIXCMPInjectedCertReqInfo certReqInfo = null;
        try {
            // certReqInfo stays null if its construction fails; deleteOldKey accepts null.
            certReqInfo = new EntrustPKIXCMPInjectedCertReqInfo(certToCopy, EntrustEventReason.other, identityStore.maxVersion(certToCopy));

            // Keys are prepared with the manager's policy only, without certificate-type settings
            // or CA certificates, unlike the event-based path.
            certReqInfo.prepareKeys(keyGenerator, cset, null, null, null);
            PublicKey decrypt = null;
            PrivateKey verify = null;

            List certReqInfos = new ArrayList(1);
            certReqInfos.add(certReqInfo);
            // generateKeyPair may return null, in which case null protocol keys are passed on to
            // keyUpdate.
            KeyPair ka = cmp.generateKeyPair(false, certReqInfos.iterator(), null);
            if (ka != null) {
                decrypt = ka.getPublic();
                verify = ka.getPrivate();
            }
            
            // needsConfirmation is set only after keyUpdate returns, so sendError goes to the
            // manager only for a request it has already answered.
            cmp.keyUpdate(certReqInfo, keyInfo.getPrivateKey(), keyInfo.getCertificate(), decrypt, verify);
            needsConfirmation = true;

            store.mergeFrom(cmp);
            return certReqInfo;
        } catch (Exception x) {
            reportDisabledUser(x);
            // Every failure is checked for a disabled user and for a manager-side error, which
            // adds KEY_MANAGEMENT_NOT_POSSIBLE. The key generated for the request is deleted in
            // every case.
            if (x instanceof EntrustPKIXCMPException) {
                if (((EntrustPKIXCMPException) x).causedBySecurityManagerError()) {
                    status.setStatus("KEY_MANAGEMENT_NOT_POSSIBLE", "The user identity may contain old key information which cannot be used to manage V1 profiles.");
                }
            }
            UserFatalException ufe = new UserFatalException("An error occurred while updating the user's keys and certificates", x);
            // The key generated for certReqInfo is deleted on every failure.
            deleteOldKey(certReqInfo, traceLog);
            if (needsConfirmation)
                cmp.sendError(ExceptionWithInnerException.getMessageChain(ufe));
            throw ufe;
        }
    }

    private List loadDirectoryCertificates()
    {
        // Returns null without a usable directory, or on any lookup error except
        // NameNotFoundException, which counts as no certificates. Unparsable values are skipped,
        // so the list can be shorter than the attribute.
        LdapDirectory ldap = this.user.getDirectory();
        if (ldap != null && ldap.isAvailable()) {
            byte[][] raw_certs = null;
            try {
                raw_certs = ldap.getAttr(identityStore.getSubjectName().getRFC2253String(), "userCertificate");
            } catch (NameNotFoundException x) {
                raw_certs = null;
            } catch (Exception x) {
                return null;
            }

            if (raw_certs == null) {
                return new ArrayList(0);
            }
            int count = raw_certs.length;
            List certs = new ArrayList(count);
            for (int i = 0; i < count; i++) {
                try {
                    X509Certificate cert = new X509Certificate(raw_certs[i]);
                    certs.add(cert);
                } catch (Exception x) {
                }
            }
            return certs;
        }
        return null;
    }

    private void checkCertificatePublication()
        throws UserKeyManagementException
    {
        // The pending value is a time in seconds, and absent or zero means nothing is pending.
        // Example: pending at 1,000,000 s, a call at 1,050,000 s throws, while one at 1,086,401 s
        // is more than a day later and only sets DIRECTORY_IS_OLD, letting key management
        // continue.
        Integer utim = identityStore.getOptions().getCertificatePublicationPending();
        if (utim == null)
            return;
        int ptim = utim.intValue();
        if (ptim == 0)
            return;
        int now = (int) (System.currentTimeMillis() / 1000);
        if (now > (ptim + secondsPerDay))
            status.setStatus("DIRECTORY_IS_OLD", "The Directory is old; the user's 'Encryption' certificate has not been published to the Directory more than 24 hours after it was issued");
        else
            throw new UserKeyManagementException("Certificate publication is pending");
        return;
    }

    /**
     * Resets a pending certificate publication once the directory holds a
     * certificate not older than the encryption certificate; returns true
     * when the flag was reset.
     */
    private boolean isDirectoryCertificateOld(List directoryCerts)
    {
        // An unreadable pending value is reset and reported as true, which makes
        // runWriteKeyManagement write the store.
        Integer utim = null;
        try {
            utim = identityStore.getOptions().getCertificatePublicationPending();
        } catch (UserKeyManagementException x) {
            identityStore.getOptions().resetCertificatePublicationPending();
            return true;
        }
        if (utim == null)
            return false;
        int ptim = utim.intValue();
        if (ptim == 0)
            return false;
        // The flag is reset only when directory certificates were read and an encryption
        // certificate exists. The first directory certificate issued no earlier than it then
        // clears the flag and DIRECTORY_IS_OLD. Example: with an encryption certificate from day
        // 40, a directory certificate from day 40 or later resets it, but one from day 39 does
        // not.
        if (directoryCerts == null)
            return false;

        X509Certificate decrCert = getEncryptionCertificate();
        if (decrCert == null)
            return false;
        Date before = decrCert.getNotBefore();

        Iterator it = directoryCerts.iterator();
        for (;it.hasNext();) {
            X509Certificate cert = (X509Certificate) it.next();

            // If any certificate is issued no earlier than the decryption certificate
            if (!cert.getNotBefore().before(before)) {
                // Reset the flag
                identityStore.getOptions().resetCertificatePublicationPending();
                status.clearStatus("DIRECTORY_IS_OLD");
                return true;
            }
        }


        return false;
    }

    /**
     * Event based key management with the Security Manager.
     *
     * @param injectedCertReqInfos the update requests, keyed by key
     *  identifier; entries are added and removed here.
     */
    private void runEventKeyManagement(Map injectedCertReqInfos)
        throws UserKeyManagementException, UserFatalException,
               UserRecoverException
    {
        EntrustEventIdentifier eid = null;
        BigInteger eih = null;
        Options myCs = identityStore.getOptions();
        try {
            // The stored event identifier and indicator are optional. If either is missing or
            // unreadable, key management runs without first asking the event server.
            eid = myCs.getEventIdentifier();
            eih = myCs.getEventIndicator();
        } catch (UserKeyManagementException x) {
            eid = null;
            eih = null;
        }

        EventServerTransaction cmp = null;
        try {
            cmp = new EventServerTransaction(user.getManagerTransport());
        } catch (IllegalArgumentException ex) {
            throw new UserKeyManagementException("The user must have a valid connection to the Security Manager", ex);
        }
        boolean runKeyMan = false;
        if (eid == null || eih == null) {
            runKeyMan = true;
        } else {
            try {
                // With both stored, the event server reports its current indicator, and key
                // management is needed when that is non-zero and differs. Example: stored 5 and
                // server 7 runs it; server 0 or 5 does not.
                cmp.checkEventServerStatus(eid, null, verifier, identityStore.getCurrentPrimaryCertificate());
            } catch (EntrustPKIXCMPException x) {
                throw new UserFatalException("An error occurred while contacting the Event Server", x);
            }
            BigInteger locihp = cmp.getEventIndicator();
            runKeyMan = (locihp.intValue() != 0) && !locihp.equals(eih);
        }
        // With no event, no requests, a locked store and nothing due, the store is rewritten only
        // if the writer supports the reader, and the method returns without a general message.
        // isKeyManagementDue is evaluated last and may reload certTypeSettings.
        if (!runKeyMan && injectedCertReqInfos.isEmpty() && !identityStore.isUnlocked() && !isKeyManagementDue()) {
            // Nothing to manage; only rewrite the store if supported
            CredentialWriter cw = user.getCredentialWriter();
            if (cw != null) {
                CredentialWriterEngine prs = cw.getEngine();
                AbstractCredential peg = user.getCredentialReader().getEngine();
                if (prs.supports(peg)) {
                    prs.loadFrom(peg);
                    try {
                        writeIdentityStore(prs, null, false);
                    } catch (UserFatalException x) {
                        throw new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", x);
                    }
                }
            }
            return;
        }

        CredentialWriter cw = user.getCredentialWriter();
        if (cw == null)
            throw new UserKeyManagementException("A credential-writer is required");
        if (!cw.writePossible())
            throw new UserKeyManagementException("The specified credential-writer cannot do a write operation (some credential-writers can only write once)");
        CredentialWriterEngine prs = cw.getEngine();
        AbstractCredential eng = this.user.getCredentialReader().getEngine();
        prs.loadFrom(eng);

        // The general message that fetches event data is signed with the best CMP key, chosen
        // without the policy filter, and carries the stored event identifier, which may be null.
        KeyEntry csck = selectCmpSigningCertificate(identityStore, false, certTypeSettings);
        try {
            cmp.setProtocolSigningAlgs(this.user.getClientSettings().getProtocolSigningAlgs(null));
            cmp.runGeneralMessageInit(csck.getPrivateKey(), csck.getCertificate(), verifier, identityStore.getSubjectName(), (Name) identityStore.getPrimaryCertificate().getSubjectDN(), eid);
        } catch (Exception x) {
            reportDisabledUser(x);
            throw new UserFatalException("An error occurred while retrieving event information from the Security Manager", x);
        }

        EntrustEventInfo eventInfo = cmp.getEventInfo();
        BigInteger locihp = eventInfo.getEventIndicator();
        // changed keeps an earlier positive result and adds the same non-zero-and-different test
        // on the indicator just received.
        boolean changed = runKeyMan | ((locihp.intValue() != 0) && !locihp.equals(eih));

        ClientSettings cset = cmp.getClientSettings();
        user.getClientSettings().init(cset);
        cset.updateUserPolicyCertCache(user);
        EntrustCertTypeSettings newCertTypeSettings = cmp.getCertTypeSettings();

        // A locked store takes the new certificate-type settings now. An unlocked one keeps the
        // old ones until after the transaction, while syncCertificateDefinitions maps its entries
        // onto the new definitions.
        if (!identityStore.isUnlocked()) {
            certTypeSettings = newCertTypeSettings;
            certTypeSettings.updateUserPolicyCertCache(user);
        }
        // cs1 is a working copy, and identityStore is replaced from it only at the end. For a
        // recovering reader with a writer of type CAPI_WRITER, cs2 is an empty copy that collects
        // only the entries recovered or reissued in this run.
        CredentialSet cs1 = new CredentialSet(identityStore);
        CredentialSet cs2 = null;
        if (identityStore.isUnlocked()) {
            syncCertificateDefinitions(cs1, injectedCertReqInfos, newCertTypeSettings, cmp);
            if (user.getCredentialReader().engine.isRecoverer() && user.getCredentialWriter() != null
                    && user.getCredentialWriter().engine.getType() == CredentialWriterType.CAPI_WRITER) {
                cs2 = new CredentialSet(cs1);
                cs2.getEntries().clear();
            }
        }

        // Store the event information
        Options cs = cs1.getOptions();
        // The event identifier, indicator and rollover flag are written to the copy, and cs2
        // receives a copy of those options.
        cs.setEventIdentifier(cmp.getEventIdentifier());
        cs.setEventIndicator(eventInfo.getEventIndicator());
        cs.setKeyRolloverAllowed(eventInfo.getRolloverAllowed());
        if (cs2 != null) {
            cs2.setOptions(new Options(cs));
        }

        // Remove requests without certificate-definition settings
        Iterator iterator = injectedCertReqInfos.values().iterator();
        // Requests whose type and definition ids have no settings in the new certificate-type
        // settings are dropped before any transaction.
        while (iterator.hasNext()) {
            EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                (EntrustPKIXCMPInjectedCertReqInfo)iterator.next();
            if (certReqInfo == null) {
                continue;
            }
            EntrustCertDefnSettings certDefnSettings =
                getCertDefnSettingsForInfo(certReqInfo, newCertTypeSettings);
            if (certDefnSettings != null) {
                continue;
            }
            iterator.remove();
        }

        // Disabled, export-hold and exported states stop key management with a status. The
        // exported status also names the first new CA name when one is given.
        EntrustState accessState = eventInfo.getState();
        // check the access state in case of disabled, exporthold or exported
        if (EntrustState.disabled.equals(accessState)) {
            String m = "The user has been disabled/deactivated";
            status.setStatus("USER_IS_DEACTIVATED", m + " (disabled state)");
            throw new UserKeyManagementException(m);
        } else if (EntrustState.exporthold.equals(accessState)) {
            String m = "This user is in the process of being exported to another Security Manager";
            status.setStatus("USER_IS_BEING_EXPORTED", m + " (exporthold state)");
            throw new UserKeyManagementException(m);
        } else if (EntrustState.exported.equals(accessState)) {
            String m = "The user has been exported to another Security Manager";
            GeneralName[] generalNames = eventInfo.getNewCAName();
            String s = "";
            if ((generalNames != null) && (generalNames.length > 0)) {
                s = " " + generalNames[0];
            }
            status.setStatus("USER_EXPORT_DETECTED", m + " (exported state)" + s);
            throw new UserKeyManagementException(m);
        }

        // Near-expiry and forced-update requests are added from the copy before any
        // synchronisation event is applied.
        collectUpdateRequests(cs1, newCertTypeSettings, injectedCertReqInfos);

        List certReqInfos = new LinkedList();
        if (changed) {
            applySynchronizationEvent
                (eventInfo, cmp, cs1, newCertTypeSettings,
                 certReqInfos, injectedCertReqInfos, cs2);
        }

        // Combine the requests, keyed by certificate-definition.
        Map map = new HashMap();
        // Requests are combined by certificate-definition id, with the map's requests added after
        // the new certifications, so for the same definition the map's request wins.
        for (Iterator i = certReqInfos.iterator(); i.hasNext(); ) {
            EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                (EntrustPKIXCMPInjectedCertReqInfo)i.next();
            map.put(certReqInfo.getCertDefnId(), certReqInfo);
        }
        for (Iterator i = injectedCertReqInfos.values().iterator(); i.hasNext(); ) {
            EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                (EntrustPKIXCMPInjectedCertReqInfo)i.next();
            map.put(certReqInfo.getCertDefnId(), certReqInfo);
        }
        boolean completed = false;

        if (!map.isEmpty()) {
            // Allow key rollover must be true, or else an error will be thrown.
            if (!myCs.isKeyRolloverAllowed()) {
                // The rollover check reads myCs, the options taken from identityStore at the
                // start, not the flag just stored in cs1.
                throw new UserKeyManagementException("The user's Digital Identity indicates that key-rollover is not allowed");
            }

            try {
                // The CMP signing key is now chosen with the policy filter against the copy. When
                // cs2 exists, the results are merged into it instead.
                csck = selectCmpSigningCertificate(cs1, true, newCertTypeSettings);
                if (cs2 != null)
                    cs1 = cs2;
                String profDer = prs.describe((cs2 != null));
                cs1.getOptions().setUniqueId(profDer);

                // Generate new keys for all update requests
                for (Iterator i = map.values().iterator(); i.hasNext();) {
                    // Each request gets keys from a fresh generator for the profile description,
                    // together with the new policy, the type settings and the manager's CA
                    // certificates.
                    EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                        (EntrustPKIXCMPInjectedCertReqInfo)i.next();
                    KeyGenerationUtil keyGenerator = prs.getKeyGenerator(profDer);
                    certReqInfo.prepareKeys(keyGenerator, cset, newCertTypeSettings, cmp.getCaCertificates(), null);
                }
                PublicKey decrypt = null;
                PrivateKey verify = null;

                KeyPair ka = cmp.generateKeyPair(false, map.values().iterator(), null);
                if (ka != null) {
                    decrypt = ka.getPublic();
                    verify = ka.getPrivate();
                }

                // Perform the transaction
                cmp.doKeyUpdate(map, csck.getPrivateKey(),csck.getCertificate(), decrypt, verify);
                completed = true;
                cs1.mergeFrom(cmp);
            } catch (Exception x) {
                reportDisabledUser(x);
                UserFatalException ufe = new UserFatalException("An error occurred while updating the user's keys and certificates", x);
                deleteOldKeys(map, traceLog);
                if (completed)
                    cmp.sendError(ExceptionWithInnerException.getMessageChain(ufe));
                throw ufe;
            }
        }

        // The new type settings are taken here only for unlocked stores, matching the earlier
        // assignment for locked ones. A runtime failure while copying is handled like a failed
        // transaction.
        try {
            if (identityStore.isUnlocked()) {
                certTypeSettings = cmp.getCertTypeSettings();
                certTypeSettings.updateUserPolicyCertCache(user);
            }
            identityStore.copyFrom(cs1);
        } catch (RuntimeException x) {
            deleteOldKeys(map, traceLog);
            if (completed)
                cmp.sendError(ExceptionWithInnerException.getMessageChain(x));
            throw x;
        }
        try {
            // The store is written with the CMP signing entry before confirmation, so a failed
            // write is reported as an error instead of being confirmed.
            writeIdentityStore(prs, csck, false);
        } catch (Exception x) {
            UserRecoverException ure =
            new UserRecoverException("An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", x);
            if (completed)
                cmp.sendError(ExceptionWithInnerException.getMessageChain(ure));
            throw ure;
        }

        // Confirmation is sent only when a transaction ran; the old signing key is then deleted if
        // it has left the store.
        if (!map.isEmpty()) {
            try {
                cmp.sendConfirmation();
            } catch (Exception x) {
                throw new UserRecoverException("An error occurred while confirming the key-management operation with the Security Manager; the user keys/certificate will be revoked by the Security Manager and the user may need to be recovered", x);
            }
        }
        deleteOldSigningKey(csck);
    }

    /**
     * Apply the changes associated with an event: certificate store
     * synchronization, event-time based updates and certification of new
     * certificate-definitions.
     *
     * @param certReqInfos receives the certification requests.
     * @param cs2 optional; a store that receives the recovered entries.
     */
    private void applySynchronizationEvent
        (EntrustEventInfo eventInfo,
         EventServerTransaction cmp,
         CredentialSet credentialSet,
         EntrustCertTypeSettings certTypeSettings,
         List certReqInfos,              // populated here.
         Map injectedCertReqInfoMap,
         CredentialSet cs2)
        throws UserKeyManagementException, UserFatalException
    {
        // Certificate store synchronization is needed when the store does
        // not contain the synchronization serial number.
        BigInteger lct = eventInfo.getCsSyncNumber();
        // Synchronisation runs when cs2 exists, or when the event's sync serial number is non-zero
        // and absent from the set. Example: sync number 0 without cs2 skips it, while 12 not found
        // in the set triggers recovery.
        if ((cs2 != null) || (!BigInteger.ZERO.equals(lct) && credentialSet.findBySerial(lct) == null)) {
            status.setStatus("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED", "A Certificate Store Synchronization operation is pending");

            // Recovery is signed with the policy-filtered CMP key, and its results go into both
            // sets before confirmation. Afterwards the recovered entries are checked for near
            // expiry and forced updates.
            KeyEntry csck = selectCmpSigningCertificate(credentialSet, true, certTypeSettings);
            try {
                PublicKey decrypt = null;
                PrivateKey verify = null;

                KeyPair ka = cmp.generateKeyPair(true, null, null);
                if (ka != null) {
                    decrypt = ka.getPublic();
                    verify = ka.getPrivate();
                }
                cmp.doSignedKeyRecovery(null, csck.getPrivateKey(),csck.getCertificate(), decrypt, verify);
                credentialSet.mergeFrom(cmp);
                if (cs2 != null)
                    cs2.mergeFrom(cmp);
                cmp.sendConfirmation();
            } catch (EntrustPKIXCMPException x) {
                reportDisabledUser(x);
                throw new UserFatalException("An error occurred while synchronizing the user's keys and certificates", x);
            } catch (KeyException x) {
                UserFatalException ufe = new UserFatalException("Unable to protect the user's private-keys in memory", x);
                cmp.sendError(ufe.getMessageChain());
                throw ufe;
            }

            // Pick up updates for the newly synchronized certificates.
            collectUpdateRequests
                (credentialSet,
                 certTypeSettings,
                 injectedCertReqInfoMap);
        }

        EntrustEventReason eventReason = eventInfo.getEventReason();
        Date eventTime = eventInfo.getEventTime();
        // An event with a time and a reason replaces the stored time. Only when the new time is
        // later, or none was stored, does each live certified entry with definition settings
        // issued before it get a request with the event reason, replacing any earlier request for
        // that key.
        if (eventTime != null && eventTime.getTime() != 0L && eventReason != null) {
            Date storedEventTime = null;
            Options cs = credentialSet.getOptions();
            try {
                storedEventTime = cs.getEventTime();
            } catch (Exception x) {
                storedEventTime = null;
            }
            cs.setEventTime(eventTime);
            if (cs2 != null)
                cs2.getOptions().setEventTime(eventTime);
            if (storedEventTime == null || eventTime.after(storedEventTime)) {
                Iterator iterator = credentialSet.getEntries().iterator();
                while (iterator.hasNext()) {
                    KeyEntry keyInfo = (KeyEntry) iterator.next();
                    CertDefnState otherData = keyInfo.getOtherData();
                    if (otherData.isArchived())
                        continue;
                    X509Certificate certificate = keyInfo.getCertificate();
                    if (certificate == null)
                        continue;
                    EntrustCertDefnSettings certDefnSettings = getCertDefnSettings(otherData, certTypeSettings);
                    if (certDefnSettings == null)
                        continue;
                    // certificates issued before the event are updated
                    if (certificate.getNotBefore().before(eventTime)) {
                        injectedCertReqInfoMap.put
                            (keyInfo.getKeyIdentifier(),
                             new EntrustPKIXCMPInjectedCertReqInfo
                                 (keyInfo, eventReason, identityStore.maxVersion(keyInfo)));
                    }
                }
            }
        } else {
            // Without an event time the reason depends on whether the
            // certificate-type is unchanged.
            BigInteger certTypeId = certTypeSettings.getCerttype().getId();
            // Without an event time or reason, the reason used for the new certifications below is
            // typeChange when the certificate-type id equals the store's latest serial number, and
            // newCertDefn otherwise.
            if (certTypeId != null && certTypeId.equals(credentialSet.getLatestSerialNumber()))
                eventReason = EntrustEventReason.typeChange;
            else
                eventReason = EntrustEventReason.newCertDefn;
        }

        // Request the live entries that are missing from cs2
        if (cs2 != null) {
            // For cs2, every live entry with definition settings and no request, whose key
            // identifier is not yet in cs2, gets a reason-other request so that it is reissued
            // into cs2.
            Iterator aci = credentialSet.getEntries().iterator();
            while (aci.hasNext()) {
                KeyEntry ke = (KeyEntry) aci.next();
                CertDefnState moe = ke.getOtherData();
                if (ke.getOtherData().isArchived())
                    continue;
                if (getCertDefnSettings(moe, certTypeSettings) == null)
                    continue;
                if (injectedCertReqInfoMap.containsKey(ke.getKeyIdentifier()))
                    continue;

                boolean found = false;
                Iterator archived_certs = cs2.getEntries().iterator();
                while (archived_certs.hasNext()) {
                    KeyEntry cs2Entry = (KeyEntry) archived_certs.next();
                    if (ke.getKeyIdentifier().equals(cs2Entry.getKeyIdentifier())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    injectedCertReqInfoMap.put(ke.getKeyIdentifier(), new EntrustPKIXCMPInjectedCertReqInfo(ke, EntrustEventReason.other, identityStore.maxVersion(ke)));
                }
            }
        }

        // Certify the certificate-definitions that have no entry yet
        Iterator defnIter = certTypeSettings.getCertdefns();
        // Each definition with no equivalent entry in the set, archived or not, gets a new
        // certification request with the chosen reason and sets USER_CERTIFICATION_REQUIRED.
        boolean duplicate = false;
        while (defnIter.hasNext()) {
            EntrustCertDefnSettings ccd = (EntrustCertDefnSettings) defnIter.next();
            EntrustCertInfoId certDefnId = ccd.getCertdefn();
            duplicate = false;
            Iterator entryIter = credentialSet.getEntries().iterator();
            while (entryIter.hasNext()) {
                KeyEntry currKeyInfo = (KeyEntry) entryIter.next();
                CertDefnState lMoe = currKeyInfo.getOtherData();
                if (certDefnId.isEquivalent(lMoe.getCdiInfoId())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                certReqInfos.add(new EntrustPKIXCMPInjectedCertReqInfo(certDefnId, eventReason));
                status.setStatus("USER_CERTIFICATION_REQUIRED", "Certification is required for one or more certificate-definitions that do not yet exist in the user's Digital Identity");
            }
        }
    }
	
	/**
	 * Return whether key-management is due.
	 */
    private boolean isKeyManagementDue()
        throws UserKeyManagementException
    {
        // Unlocked stores never report key management as due here. Otherwise missing or stale
        // certificate-type settings are reloaded from the latest serial, and any failure there
        // becomes a UserKeyManagementException.
        if (identityStore.isUnlocked()) {
            return false;
        }
        if ((certTypeSettings == null) || (!certTypeSettings.isFresh())) {
            try {
                BigInteger serialNumber =
                    identityStore.getLatestSerialNumber();
                if (serialNumber == null) {
                    throw new UserKeyManagementException("Unable to determine the user's certificate type");
                }
                certTypeSettings = 
                    new EntrustCertTypeSettings(user, serialNumber, true);
                certTypeSettings.updateUserPolicyCertCache(user);
            } catch (Exception e) {
                throw new UserKeyManagementException("Unable to retrieve fresh certificate-definition policy certificates", e);
            }
        }
        // Any live certified entry with definition settings that is near expiry or due a forced
        // update makes key management due; expiry and revocation are not tested here.
        Iterator iterator = identityStore.getEntries().iterator();
        while (iterator.hasNext()) {
            KeyEntry keyInfo = (KeyEntry)iterator.next();
            CertDefnState otherData = keyInfo.getOtherData();
            if (otherData.isArchived()) {
                continue;
            }
            X509Certificate certificate = keyInfo.getCertificate();
            if (certificate == null) {
                continue;
            }
            EntrustCertDefnSettings certDefnSettings =
                getCertDefnSettings(otherData, certTypeSettings);
            if (certDefnSettings == null) {
                continue;
            }
            if (isNearExpiry(certificate, certDefnSettings)) {
                return true;
            }
            if (isForceUpdateDue(certificate, certDefnSettings)) {
                return true;
            }
        }
        return false;
    }

    private void syncCertificateDefinitions
        (CredentialSet cs1,
         Map injectedCertReqInfoMap,
         EntrustCertTypeSettings newCertTypeSettings,
         EventServerTransaction cmp)
        throws UserFatalException
    {
        // Entries are mapped by definition name: Verification and Encryption take the new
        // definitions' ids, and any other name takes the unknown id. Every entry gets the new
        // certificate type.
        EntrustCertDefnSettings verifySettings =
            newCertTypeSettings.getCertdefn("Verification");
        EntrustCertDefnSettings encryptionSettings =
            newCertTypeSettings.getCertdefn("Encryption");
        EntrustCertInfoId newCertType =
            newCertTypeSettings.getCerttype();

        // Update the certificate-type and certificate-definition of
        // every entry
        boolean mustSync = false;
        Iterator entryIter = cs1.getEntries().iterator();
        while (entryIter.hasNext()) {
            KeyEntry currKeyInfo = (KeyEntry) entryIter.next();
            CertDefnState lMoe = currKeyInfo.getOtherData();
            lMoe.setCti(newCertType);
            String currCdName = lMoe.getCdiName();
            if ((verifySettings != null) &&
                "Verification".equals(currCdName)) {
                lMoe.setCdi(verifySettings.getCertdefn());
            } else if (
				(encryptionSettings != null) && 
				"Encryption".equals(currCdName)) {
                lMoe.setCdi(encryptionSettings.getCertdefn());
            } else {
                lMoe.setCdi(unknownCertDefnId);
            }
            // Any entry without a certificate forces a signed recovery that fetches certificates
            // again.
            mustSync |= (currKeyInfo.getCertificate() == null);
        }

        // Also update the requests
        if (injectedCertReqInfoMap != null) {
            // Requests are renamed the same way. Only matched ones get the new type id; unmatched
            // ones keep their type and take the unknown definition id.
            Iterator it = injectedCertReqInfoMap.values().iterator();
            while (it.hasNext()) {
                EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                    (EntrustPKIXCMPInjectedCertReqInfo)it.next();
                if (certReqInfo == null) {
                    continue;
                }
                EntrustCertInfoId certDefnId =
                    certReqInfo.getCertDefnId();
                if (certDefnId == null) {
                    continue;
                }
                if ((verifySettings != null) && 
                    "Verification".equals(certDefnId.getName())) {
                    certReqInfo.setCertDefnId
                        (verifySettings.getCertdefn());
                    certReqInfo.setCertificateTypeId(newCertType);
                } else if (
                           (encryptionSettings != null) && 
                           "Encryption".equals(certDefnId.getName())) {
                    certReqInfo.setCertDefnId
                        (encryptionSettings.getCertdefn());
                    certReqInfo.setCertificateTypeId(newCertType);
                } else {
                    certReqInfo.setCertDefnId(unknownCertDefnId);
                }
            }
        }

        // Recovery is signed with the policy-filtered CMP key, and UserException failures from
        // this block are rewrapped as UserFatalException.
        if (mustSync) {
            try {
                // Entries without certificates require synchronization
                status.setStatus("USER_CERTIFICATE_SYNCHRONIZATION_REQUIRED", "A Certificate Store Synchronization operation is pending");

                KeyEntry csck = selectCmpSigningCertificate(cs1, true, newCertTypeSettings);
                try {
                    PublicKey decrypt = null;
                    PrivateKey verify = null;

                    KeyPair ka = cmp.generateKeyPair(true, null, null);
                    if (ka != null) {
                        decrypt = ka.getPublic();
                        verify = ka.getPrivate();
                    }
                    cmp.doSignedKeyRecovery(null, csck.getPrivateKey(),csck.getCertificate(), decrypt, verify);
                    cs1.mergeFrom(cmp);
                    cmp.sendConfirmation();
                } catch (EntrustPKIXCMPException x) {
                    reportDisabledUser(x);
                    throw new UserFatalException("An error occurred while synchronizing the user's keys and certificates", x);
                } catch (KeyException x) {
                    UserFatalException ufe = new UserFatalException("Unable to protect the user's private-keys in memory", x);
                    cmp.sendError(ufe.getMessageChain());
                    throw ufe;
                }
            } catch (UserException x) {
                throw new UserFatalException("Unable to retrieve the user's old archived certificates from backup", x);
            }
        }
    }

    private void collectUpdateRequests
        (CredentialSet credentialSet,
         EntrustCertTypeSettings certTypeSettings,
         Map injectedCertReqInfoMap)
    {
        // Keys that already have a request with a reason other than other are left alone. A
        // reason-other request is replaced when the entry is near expiry (nearExpired) or due a
        // forced update (defnUpdate), with near expiry taking precedence.
        Iterator keyInfoIterator = credentialSet.getEntries().iterator();
        while (keyInfoIterator.hasNext()) {
            KeyEntry keyInfo = (KeyEntry)keyInfoIterator.next();
            CertDefnState otherData = keyInfo.getOtherData();
            if (otherData.isArchived()) {
                continue;
            }
            X509Certificate certificate = keyInfo.getCertificate();
            if (certificate == null) {
                continue;
            }
            String keKey = keyInfo.getKeyIdentifier();
            EntrustPKIXCMPInjectedCertReqInfo injectedCertReqInfo =
                (EntrustPKIXCMPInjectedCertReqInfo)injectedCertReqInfoMap.get(keKey);

            if (injectedCertReqInfo != null) {
                if (!EntrustEventReason.other
                    .equals
                        (injectedCertReqInfo.getEventReason()))
                            continue;
            }

            EntrustCertDefnSettings certDefnSettings = 
                getCertDefnSettings
                    (otherData, certTypeSettings);

            if (certDefnSettings == null) {
                continue;
            }

            if (isNearExpiry(certificate, certDefnSettings)) {
                injectedCertReqInfoMap.put
                    (keKey, 
                     new EntrustPKIXCMPInjectedCertReqInfo 
                         (keyInfo, 
                          EntrustEventReason.nearExpired, 
                          identityStore.maxVersion(keyInfo)));
            } else if (isForceUpdateDue(certificate, certDefnSettings)) {
                injectedCertReqInfoMap.put
                    (keKey,
                     new EntrustPKIXCMPInjectedCertReqInfo
                         (keyInfo, EntrustEventReason.defnUpdate, 
                          identityStore.maxVersion(keyInfo)));
            }
        }
        return;
    }
	
	/**
	 * Returns the certificate definition settings for the specified
	 * key and certificate.
	 * A null value will be returned if there are no settings for
	 * the specified key and certificate.
	 */
    private EntrustCertDefnSettings getCertDefnSettings
        (CertDefnState otherData,
         EntrustCertTypeSettings certTypeSettings)
    {
        // Delegates using the type and definition ids stored in the entry's state.
        BigInteger certificateTypeId      = otherData.getCti();
        EntrustCertInfoId certificateId = otherData.getCdiInfoId();
        return 
            findCertDefnSettings
                (certificateTypeId, certificateId, certTypeSettings);
    }
	
	/**
	 * Returns the certificate definition settings for the specified
	 * request.
	 * A null value will be returned if there are no settings for
	 * the specified request.
	 */
    private EntrustCertDefnSettings getCertDefnSettingsForInfo
        (EntrustPKIXCMPInjectedCertReqInfo info,
         EntrustCertTypeSettings certTypeSettings)
    {
        // Requests without a certificate-type id have no settings.
        EntrustCertInfoId certificateTypeId = 
            info.getCertificateTypeId();
        if (certificateTypeId == null) {
            return null;
        }
        return 
            findCertDefnSettings
                (certificateTypeId.getId(),
                 info.getCertDefnId(), certTypeSettings);
    }
	
	/**
	 * Find the certificate-definition settings defined by the specified
	 * certificate-type identifier and certificate-definition
	 * identifier.
	 * @param certificateTypeId
	 *  Null is permitted; then null is returned.
	 *
	 * @param certificateId
	 *  The certificate-definition identifier.
	 *
	 * @param certTypeSettings
	 *  The certificate-type settings object to be used to
	 *  find a certificate-definition settings object.
	 */
    private EntrustCertDefnSettings findCertDefnSettings
        (BigInteger certificateTypeId,
         EntrustCertInfoId certificateId,
         EntrustCertTypeSettings certTypeSettings)
    {
        // Settings apply only when the type id equals the settings' own type id, and the
        // definition is then looked up by its id.
        if (certTypeSettings == null) {
            return null;
        }
        if (certificateTypeId == null) {
            return null;
        }
        if (!certificateTypeId
            .equals
                (certTypeSettings.getCerttype().getId())) {
            return null;
        }
        return certTypeSettings.getCertdefn(certificateId);
    }

    /**
     * Complete the user export operation.
     */
    private void completeUserExport2(ManagerTransport verifierContainer)
        throws UserKeyManagementException, UserFatalException,
               UserRecoverException
    {
        // Writer problems are wrapped as UserKeyManagementException before any contact with the
        // manager.
        CredentialWriterEngine prs = null;
        try {
            CredentialWriter cw = user.getCredentialWriter();
            if (cw == null)
                throw new UserKeyManagementException("A credential-writer is required");
            if (!cw.writePossible())
                throw new UserKeyManagementException("The specified credential-writer cannot do a write operation (some credential-writers can only write once)");
            prs = cw.getEngine();
            prs.loadFrom(user.getCredentialReader().getEngine());
        } catch (Exception x) {
            UserKeyManagementException ukme =
            new UserKeyManagementException("Completion of user export is not possible", x);
            throw ukme;
        }

        // Retrieve the event information
        EventServerTransaction cmp = new EventServerTransaction(verifierContainer);
        try {
            KeyEntry csck = selectCmpSigningCertificate(identityStore, false, certTypeSettings);
            try {
                cmp.runGeneralMessageInit
                    (csck.getPrivateKey(),
                     csck.getCertificate(),
                     this.verifier,
                     identityStore.getSubjectName(),
                     (Name) identityStore.getPrimaryCertificate().getSubjectDN(), null);
            } catch (EntrustPKIXCMPException x) {
                reportDisabledUser(x);
                throw new UserKeyManagementException("An error occurred while retrieving event information from the Security Manager", x);
            }
        } catch (Exception x) {
            throw new UserFatalException("Completion of user export failed", x);
        }

        EntrustEventInfo eventInfo = cmp.getEventInfo();
        // Export can complete only when the manager reports the import key recovery state.
        if (!EntrustState.importkr.equals(eventInfo.getState())) {
            UserKeyManagementException ukme =
            new UserKeyManagementException("Completion of user export is not possible: The user must be in the 'import key recovery' state");
            throw ukme;
        }

        boolean completed = false;
        ClientSettings cset = cmp.getClientSettings();
        EntrustCertTypeSettings myVerifier = cmp.getCertTypeSettings();
        Map certReqInfoMap = new HashMap();
        KeyEntry csck = null;

        try {
            // A request is built for every definition in the manager's certificate-type settings,
            // with keys from one generator for the described profile.
            csck = selectCmpSigningCertificate(identityStore, true, myVerifier);
            String profDer = prs.describe(true);
            KeyGenerationUtil keyGenerator = prs.getKeyGenerator(profDer);

            // Request a certificate for each certificate-definition
            Iterator allCerts = myVerifier.getCertdefns();
            while (allCerts.hasNext()) {
                EntrustCertDefnSettings ccd = (EntrustCertDefnSettings) allCerts.next();
                EntrustCertInfoId certDefnId = ccd.getCertdefn();

                EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                    new EntrustPKIXCMPInjectedCertReqInfo(certDefnId);
                certReqInfo.prepareKeys(keyGenerator, cmp.getClientSettings(), myVerifier, cmp.getCaCertificates(), null);
                certReqInfoMap.put(certDefnId, certReqInfo);
            }

            PublicKey decrypt = null;
            PrivateKey verify = null;

            KeyPair ka = cmp.generateKeyPair(true, certReqInfoMap.values().iterator(), null);
            if (ka != null) {
                decrypt = ka.getPublic();
                verify = ka.getPrivate();
            }

            // Perform the transaction
            try {
                // completed is set once the recovery returns. The recovered entries go into a
                // fresh credential set protected by the reader's password, which then replaces
                // identityStore, and the manager's policy and type settings become current.
                cmp.doSignedKeyRecovery(certReqInfoMap, csck.getPrivateKey(),csck.getCertificate(), decrypt, verify);
            } catch (EntrustPKIXCMPException x) {
                reportDisabledUser(x);
                throw new UserFatalException("An error occurred while recovering the user's keys and certificates", x);
            }
            completed = true;

            CredentialSet newIdProf = new CredentialSet(user.getCredentialReader().getEngine().getPassword());
            newIdProf.getOptions().setUniqueId(profDer);
            newIdProf.mergeFrom(cmp);

            // Finish up successfully
            identityStore.copyFrom(newIdProf);
            user.getClientSettings().init(cset);
            certTypeSettings = myVerifier;
            cset.updateUserPolicyCertCache(user);
            if (certTypeSettings != null)
                certTypeSettings.updateUserPolicyCertCache(user);
        } catch (Exception x) {
            // Failures delete all generated keys, and they notify the manager only once recovery
            // had completed.
            UserFatalException ufe = new UserFatalException("Completion of user export failed", x);
            deleteOldKeys(certReqInfoMap, traceLog);
            if (completed)
                cmp.sendError(ExceptionWithInnerException.getMessageChain(ufe));
            throw ufe;
        }

        try {
            // The store is written with key rollover allowed and then confirmed. A write failure
            // is reported to the manager; a confirmation failure is not.
            writeIdentityStore(prs, csck, true);
        } catch (Exception x) {
            UserRecoverException ure =
            new UserRecoverException("Completion of user export failed: An error occurred while writing the user's Digital Identity store; the Digital Identity store could be corrupt and the user may need to be recovered", x);
            cmp.sendError(ure.getMessageChain());
            throw ure;
        }

        try {
            cmp.sendConfirmation();
        } catch (Exception x) {
            throw new UserRecoverException("Completion of user export failed: An error occurred while confirming the key-management operation with the Security Manager; the user keys/certificate will be revoked by the Security Manager and the user may need to be recovered", x);
        }
        deleteOldSigningKey(csck);
        // Statuses are cleared before the completion status is set, and that status goes to
        // user.getStatus() rather than this instance's status field.
        reportKeyManagementStatuses();
        this.user.getStatus().setStatus("USER_EXPORT_COMPLETED", "The user export has been completed; the user now exists in the active state on a new Security Manager");
    }

    private void writeIdentityStore
        (CredentialWriterEngine prs,
         KeyEntry keyInfo,
         boolean keyRolloverAllowed)
        throws UserFatalException
    {
        // The writer is configured with the signing entry and the current type settings. The
        // cross-certificate location fields then follow the writer's name and display name.
        prs.configure(keyInfo, certTypeSettings, keyRolloverAllowed);
        xccPath = prs.getName();
        xccUser = prs.getDisplayName();
    }

    private void deleteOldSigningKey(KeyEntry csck)
    {
        // The key is deleted only when the entry that signed is no longer among the store's
        // entries, as after copyFrom replaced them. Failures are only traced.
        if (!identityStore.getEntries().contains(csck)) {
            try {
                csck.getPrivateKey().delete();
            } catch (Exception x) {
                traceLog.trace("An attempt to delete an old signing key failed; the key will remain in the digital identity store, but is not of any use", x);
            }
        }
    }

    /**
     * Discards the keys generated, in the provider's key store, for certificate requests that will
     * not be completed; a key that cannot be removed is traced and left.
     */
    static void removeRequests(Map certReqInfoMap, java.security.Provider provider)
    {
        // Only keys of the toolkit's own private-key class are deleted, and others are left as
        // they are. The map is always cleared afterwards, so the same requests cannot be processed
        // twice.
        for (Iterator i = certReqInfoMap.values().iterator(); i.hasNext(); ) {
            PrivateKey privateKey = ((EntrustPKIXCMPInjectedCertReqInfo) i.next()).getPrivateKey();
            if (privateKey instanceof EntrustPrivateKey) {
                try {
                    ((EntrustPrivateKey) privateKey).delete();
                } catch (Exception x) {
                    traceLog.trace("The key generated in " + provider.getName() + " for a pending certificate request could not be removed; it will remain there, but is not of any use", x);
                }
            }
        }
        certReqInfoMap.clear();
    }

    static void deleteOldKeys
        (Map certReqInfoMap,
         TraceLog traceLog)
    {
        // A null map is accepted, and each request is handled by deleteOldKey.
        if (certReqInfoMap == null)
            return;
        Iterator certReqInfos = certReqInfoMap.values().iterator();
        for (;certReqInfos.hasNext();) {
            EntrustPKIXCMPInjectedCertReqInfo certReqInfo =
                (EntrustPKIXCMPInjectedCertReqInfo) certReqInfos.next();
            deleteOldKey(certReqInfo, traceLog);
        }
    }

    static void deleteOldKey
        (EntrustPKIXCMPInjectedCertReqInfo certReqInfo,
         TraceLog traceLog)
    {
        // Null requests and keys of other classes are ignored. The traceLog argument only decides
        // whether a failure is traced; the message always goes to this class's own log.
        if (certReqInfo == null) {
            return;
        }
        PrivateKey privateKey = certReqInfo.getPrivateKey();
        if (privateKey instanceof EntrustPrivateKey) {
            EntrustPrivateKey entrustPrivateKey =
                (EntrustPrivateKey)privateKey;
            try
            {
                entrustPrivateKey.delete();
            }
            catch (Exception x)
            {
                if (traceLog != null)
                {
                    DigitalIdentity.traceLog.trace("An attempt to delete an old signing key failed; the key will remain in the digital identity store, but is not of any use", x);
                }
            }
        }
    }
}
