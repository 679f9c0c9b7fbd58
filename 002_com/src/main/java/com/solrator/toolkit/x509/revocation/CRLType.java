package com.solrator.toolkit.x509.revocation;

/**
 * The kinds of CRL a {@link RevocationStore} is asked for: a CRL of end-entity certificates, an
 * authority revocation list of CA certificates, or a delta CRL. Each names the directory
 * attribute it is held in.
 */
public final class CRLType {

    public static final CRLType CRL = new CRLType("CRL", "certificateRevocationList");

    public static final CRLType ARL = new CRLType("ARL", "authorityRevocationList");

    public static final CRLType DELTA_CRL = new CRLType("delta CRL", "deltaRevocationList");

    private final String name;

    private final String attribute;

    private CRLType(String name, String attribute) {
        this.name = name;
        this.attribute = attribute;
    }

    /** The directory attribute holding CRLs of this kind. */
    public String getAttribute() {
        return attribute;
    }

    public String toString() {
        return name;
    }
}
