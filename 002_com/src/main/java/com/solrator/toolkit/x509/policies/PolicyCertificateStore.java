package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;

import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * Finds policy certificates by owner name: in the user's policy certificate cache (an INI
 * section the profile keeps) and else in the directory, whose certificates are then added to the
 * cache. The source tells where the last certificate came from (ClientSettings' source codes:
 * 0 default, 1 cache, 2 directory); with source 2 set beforehand the cache is passed over.
 */
public class PolicyCertificateStore {

    /** The cache section; each entry holds one certificate in Base64. */
    static final String SECTION = "Policy Certificates";

    /** The directory attribute holding an owner's policy certificates. */
    static final String ATTRIBUTE = "entrustPolicyCertificate";

    private final User user;

    private IniFile cache;

    private int source = ClientSettings.DEFAULT_SOURCE_CODE;

    public PolicyCertificateStore(User user) {
        this.user = user;
        this.cache = user == null ? null : user.getPolicyCertificate();
    }

    /**
     * @return the policy certificate of the owner.
     * @exception CertificateException when neither the cache nor the directory has one.
     */
    public PolicyCertificate getPolicyCertificate(Name owner) throws CertificateException {
        if (owner == null) {
            throw new CertificateException("No policy certificate owner given");
        }
        if (source != ClientSettings.DIRECTORY_SOURCE_CODE && cache != null) {
            Vector entries = cache.getSection(SECTION);
            for (int i = 0; i < entries.size(); i++) {
                String entry = (String) entries.elementAt(i);
                PolicyCertificate pc = decodeBase64(entry.substring(entry.indexOf('=') + 1));
                if (pc != null && owner.equals(pc.getOwnerName())) {
                    source = ClientSettings.CACHE_SOURCE_CODE;
                    return pc;
                }
            }
        }
        LdapDirectory dir = user == null ? null : user.getDirectory();
        if (dir == null) {
            throw new CertificateException("No policy certificate of '" + owner + "' in the cache, and no directory");
        }
        byte[][] values;
        try {
            values = dir.getAttr(owner.getRFC2253String(), ATTRIBUTE);
        } catch (Exception e) {
            throw new CertificateException("The policy certificate of '" + owner + "' could not be read from the directory: " + e.getMessage(), e);
        }
        for (int i = 0; values != null && i < values.length; i++) {
            PolicyCertificate pc = decode(values[i]);
            if (pc != null && owner.equals(pc.getOwnerName())) {
                source = ClientSettings.DIRECTORY_SOURCE_CODE;
                if (cache == null) {
                    cache = new IniFile();
                }
                writeCertificate(pc, cache);
                return pc;
            }
        }
        throw new CertificateException("The directory holds no policy certificate of '" + owner + "'");
    }

    private static PolicyCertificate decodeBase64(String base64) {
        try {
            return decode(Util.Base64Decode(Util.toASCIIBytes(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    // Either format; null when the bytes are neither.
    private static PolicyCertificate decode(byte[] der) {
        try {
            ASN1Object obj = DerCoder.decode(der);
            try {
                return new PolicyCertificateV1(obj);
            } catch (Exception e) {
                return new PolicyCertificateV2(obj);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Adds a certificate to a cache, replacing the one of the same owner. */
    public static void writeCertificate(PolicyCertificate pc, IniFile cache) {
        byte[] der = pc.getEncoded();
        if (der == null || pc.getOwnerName() == null) {
            return;
        }
        Vector entries = cache.getSection(SECTION);
        String key = "Certificate" + entries.size();
        for (int i = 0; i < entries.size(); i++) {
            String entry = (String) entries.elementAt(i);
            int eq = entry.indexOf('=');
            PolicyCertificate old = decodeBase64(entry.substring(eq + 1));
            if (old != null && pc.getOwnerName().equals(old.getOwnerName())) {
                key = entry.substring(0, eq);
                break;
            }
        }
        cache.putString(SECTION, key, new PEMString(Util.toASCIIString(Util.Base64Encode(der))).getPemString());
    }

    /** @return the cache, or null when there is none. */
    public IniFile getIniFile() {
        return cache;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
