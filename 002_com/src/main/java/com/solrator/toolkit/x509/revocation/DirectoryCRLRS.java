/*
 * Looks up CRLs in an LDAP directory under the directory names among a distribution point's names.
 * getCrlsByType reads the attribute for the requested CRL kind from each such entry. It passes the
 * raw values to addCRLs, which decodes them into the caller's list, and returns the first name
 * that yielded a CRL. HttpCRLRS also uses the static addCRLs.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;

import java.util.Enumeration;
import java.util.List;

import javax.naming.NamingException;

/**
 * The CRLs the directory holds in the entry of a distribution point's directory name, in the
 * attribute of the kind asked for. Without a directory (offline) it holds none.
 */
public class DirectoryCRLRS extends RevocationStore {

    private final ValidationInfo info;

    public DirectoryCRLRS(ValidationInfo info) {
        this.info = info;
    }

    public GeneralName getCrlsByType(List found, CRLType type, GeneralNames names) throws CertificationException {
        LdapDirectory dir = info.getDirectory();
        // Null here means nothing was found, the same result as a search that finds no CRL.
        if (dir == null || names == null) {
            return null;
        }
        for (Enumeration e = names.getNames(); e.hasMoreElements();) {
            GeneralName name = (GeneralName) e.nextElement();
            // Only directory names can be read as directory entries; URI and other name forms are
            // skipped.
            if (name.getType() != GeneralName.directoryName) {
                continue;
            }
            String dn = ((Name) name.getName()).getRFC2253String();
            byte[][] values;
            try {
                values = dir.getAttr(dn, type.getAttribute());
            } catch (NamingException ne) {
                // A failed directory read ends the whole search, unlike values that do not decode,
                // which are only traced.
                throw new CertificationException("Could not read the " + type + " of '" + dn + "' from the directory", ne);
            }
            // Stops at the first name that gives at least one CRL, so later names are never read.
            if (addCRLs(values, found)) {
                return name;
            }
        }
        return null;
    }

    /** Decodes each value as a CRL; values that are not CRLs are skipped. */
    static boolean addCRLs(byte[][] values, List found) {
        boolean any = false;
        // A null array, such as an entry without the attribute, adds nothing and gives false.
        for (int i = 0; values != null && i < values.length; i++) {
            try {
                found.add(new X509CRL(values[i]));
                any = true;
            } catch (Exception e) {
                RevocationChecker.LOG.trace("A value that is not a CRL was skipped", e);
            }
        }
        return any;
    }

    public String getName() {
        return "directory";
    }
}
