package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The certificate type of a user and the settings of its certificate definitions, as the CA
 * sends them in a general message (EntrustCertPolicy) or as the directory and the user's
 * policy certificate cache keep them:
 * <pre>
 * EntrustCertPolicy ::= SEQUENCE {
 *   certType   EntrustCertInfoId,
 *   certDefns  SEQUENCE OF PolicyCertificate }   -- one per certificate definition
 * </pre>
 */
public class EntrustCertTypeSettings {

    /** The cache section: one entry per certificate type, named by its number. */
    static final String SECTION = "Certificate Types";

    /** The directory attribute of the CA's entry holding the certificate type policies. */
    static final String ATTRIBUTE = "entrustCertTypePolicy";

    private byte[] encoded;

    private EntrustCertInfoId certType;

    private final List certDefns = new ArrayList();

    private boolean fresh;

    /**
     * The settings the CA sent.
     *
     * @exception CertificateException when they cannot be read.
     */
    public EntrustCertTypeSettings(byte[] certPolicy) throws CertificateException {
        decode(certPolicy);
        fresh = true;
    }

    /**
     * The settings of a certificate type: from the user's cache, or from the directory when
     * fresh ones are asked for or the cache has none.
     *
     * @param certTypeId the number of the certificate type.
     * @exception CertificateException when neither holds the certificate type.
     */
    public EntrustCertTypeSettings(User user, BigInteger certTypeId, boolean fresh) throws CertificateException {
        IniFile cache = user.getPolicyCertificate();
        if (!fresh && cache != null) {
            String cached = cache.getString(SECTION, certTypeId.toString(), null);
            if (cached != null) {
                try {
                    decode(Util.Base64Decode(Util.toASCIIBytes(cached)));
                    return;
                } catch (Exception e) {
                    // unreadable; ask the directory
                }
            }
        }
        LdapDirectory dir = user.getDirectory();
        X509Certificate ca = user.getClientSettings() == null ? null : user.getClientSettings().getCaCertificate(false);
        if (dir == null || ca == null) {
            throw new CertificateException("The certificate type " + certTypeId + " is not cached and the directory cannot be asked");
        }
        byte[][] values;
        try {
            values = dir.getAttr(ca.getSubjectDN().getRFC2253String(), ATTRIBUTE);
        } catch (Exception e) {
            throw new CertificateException("The certificate type policies could not be read from the directory: " + e.getMessage(), e);
        }
        for (int i = 0; values != null && i < values.length; i++) {
            try {
                decode(values[i]);
            } catch (CertificateException e) {
                continue;
            }
            if (certTypeId.equals(certType.getId())) {
                this.fresh = true;
                return;
            }
        }
        throw new CertificateException("The directory holds no policy of the certificate type " + certTypeId);
    }

    private void decode(byte[] der) throws CertificateException {
        try {
            ASN1Object seq = DerCoder.decode(der);
            EntrustCertInfoId type = new EntrustCertInfoId(seq.getComponentAt(0));
            ASN1Object defns = seq.getComponentAt(1);
            List settings = new ArrayList();
            for (int i = 0; i < defns.countComponents(); i++) {
                ASN1Object pc = defns.getComponentAt(i);
                PolicyCertificate cert;
                try {
                    cert = new PolicyCertificateV1(pc);
                } catch (CodingException e) {
                    cert = new PolicyCertificateV2(pc);
                }
                settings.add(new EntrustCertDefnSettings(cert));
            }
            certType = type;
            certDefns.clear();
            certDefns.addAll(settings);
            encoded = der;
        } catch (CodingException | RuntimeException e) {
            throw new CertificateException("Invalid certificate type policy: " + e.getMessage(), e);
        }
    }

    /** Whether the settings came from the CA or the directory rather than the cache. */
    public boolean isFresh() {
        return fresh;
    }

    /** Keeps these settings in the user's policy certificate cache. */
    public void updateUserPolicyCertCache(User user) {
        if (certType.getId() == null) {
            return;
        }
        IniFile cache = user.getPolicyCertificate();
        if (cache == null) {
            cache = new IniFile();
            user.setPolicyCertificate(cache);
        }
        cache.putString(SECTION, certType.getId().toString(),
                new PEMString(Util.toASCIIString(Util.Base64Encode(encoded))).getPemString());
    }

    public EntrustCertInfoId getCerttype() {
        return certType;
    }

    /** @return the EntrustCertDefnSettings of the certificate definitions. */
    public Iterator getCertdefns() {
        return certDefns.iterator();
    }

    /** @return the settings of the definition equivalent to the given one, or null. */
    public EntrustCertDefnSettings getCertdefn(EntrustCertInfoId id) {
        for (int i = 0; id != null && i < certDefns.size(); i++) {
            EntrustCertDefnSettings s = (EntrustCertDefnSettings) certDefns.get(i);
            if (s.getCertdefn().isEquivalent(id)) {
                return s;
            }
        }
        return null;
    }

    /** @return the settings of the definition of that name (case ignored), or null. */
    public EntrustCertDefnSettings getCertdefn(String name) {
        return getCertdefn(new EntrustCertInfoId(name));
    }

    /** @return the settings of the definition of that number, or null. */
    public EntrustCertDefnSettings getCertdefn(BigInteger id) {
        return getCertdefn(new EntrustCertInfoId(id));
    }
}
