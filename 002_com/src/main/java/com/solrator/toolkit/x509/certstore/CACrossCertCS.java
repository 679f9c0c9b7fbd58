/*
 * Finds a CA's certificates by subject in the crossCertificatePair attribute of its directory
 * entry, for chain building. findCerts turns the subject into a DN and reads the attribute through
 * DirectoryCS. It decodes each pair and keeps each forward element or untagged certificate once.
 * With no directory (offline) or no subject it finds nothing, and an empty result is null, not an
 * empty set.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * The cross-certificates the directory holds for a CA in its crossCertificatePair attribute
 * (SEQUENCE { forward [0] Certificate OPTIONAL, reverse [1] Certificate OPTIONAL }).
 */
public class CACrossCertCS extends CertificateStore {

    private final ValidationInfo info;

    public CACrossCertCS(ValidationInfo info) {
        this.info = info;
    }

    /**
     * The directory is fetched from info on each call, so a later setDirectory affects the next
     * search.
     */
    public CertificateSet findCerts(Principal subject) throws CertificationException {
        LdapDirectory dir = info.getDirectory();
        if (dir == null || subject == null) {
            return null;
        }
        // Name subjects are given in their RFC 2253 form, the form getAttr takes; other Principals
        // use getName.
        String dn = subject instanceof Name ? ((Name) subject).getRFC2253String() : subject.getName();
        byte[][] pairs = DirectoryCS.read(dir, dn, "crossCertificatePair");
        List certs = new ArrayList();
        if (pairs != null) {
            for (int i = 0; i < pairs.length; i++) {
                // A pair that fails to decode stops being read, but certificates already taken
                // from it stay in the list.
                try {
                    ASN1Object pair = DerCoder.decode(pairs[i]);
                    for (int j = 0; j < pair.countComponents(); j++) {
                        ASN1Object c = pair.getComponentAt(j);
                        // A [0] element is the forward certificate and is unwrapped; other tags,
                        // such as the reverse [1], are skipped, and an untagged component is read
                        // as a certificate itself.
                        if (c instanceof CON_SPEC) {
                            if (((CON_SPEC) c).getTag() != 0) {
                                continue;
                            }
                            c = (ASN1Object) ((CON_SPEC) c).getValue();
                        }
                        X509Certificate cert = new X509Certificate(DerCoder.encode(c));
                        if (!certs.contains(cert)) {
                            certs.add(cert);
                        }
                    }
                } catch (Exception e) {
                    // not a certificate pair
                }
            }
        }
        return certs.isEmpty() ? null : new CertificateSet((X509Certificate[]) certs.toArray(new X509Certificate[0]));
    }
}
