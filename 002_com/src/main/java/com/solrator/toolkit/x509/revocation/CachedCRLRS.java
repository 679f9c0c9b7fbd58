package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The CRLs found so far, kept in memory by the distribution point name they were found under,
 * so later checks need not fetch them again. {@link CollectionRS} searches it first.
 */
public class CachedCRLRS extends RevocationStore {

    /** Lists of RevocationCRL by distribution point name. */
    private final Map cache = new HashMap();

    public CachedCRLRS(ValidationInfo info) {
    }

    /** Keeps a CRL under a name; a CRL already kept there is replaced when this one is newer. */
    public synchronized void cacheCRL(GeneralName name, RevocationCRL crl) {
        if (name == null || crl == null) {
            return;
        }
        List crls = (List) cache.get(name);
        if (crls == null) {
            crls = new ArrayList();
            cache.put(name, crls);
        }
        for (Iterator it = crls.iterator(); it.hasNext();) {
            RevocationCRL kept = (RevocationCRL) it.next();
            if (kept.equals(crl)) {
                return;
            }
            if (kept.getIssuerDN().equals(crl.getIssuerDN())
                    && (kept.getDeltaCRLIndicator() == null) == (crl.getDeltaCRLIndicator() == null)) {
                if (kept.getThisUpdate().after(crl.getThisUpdate())) {
                    return;
                }
                it.remove();
            }
        }
        crls.add(crl);
    }

    /** The kept CRLs of the kind under the first name that has any: delta CRLs for DELTA_CRL, complete CRLs otherwise. */
    public synchronized GeneralName getCrlsByType(List found, CRLType type, GeneralNames names) {
        if (names == null) {
            return null;
        }
        for (Enumeration e = names.getNames(); e.hasMoreElements();) {
            GeneralName name = (GeneralName) e.nextElement();
            List crls = (List) cache.get(name);
            if (crls == null) {
                continue;
            }
            boolean any = false;
            for (Iterator it = crls.iterator(); it.hasNext();) {
                RevocationCRL crl = (RevocationCRL) it.next();
                if ((type == CRLType.DELTA_CRL) == (crl.getDeltaCRLIndicator() != null)) {
                    found.add(crl);
                    any = true;
                }
            }
            if (any) {
                return name;
            }
        }
        return null;
    }

    public String getName() {
        return "memory CRL cache";
    }
}
