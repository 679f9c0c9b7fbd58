/*
 * Pairs a certificate type id with a definition id so the pair can serve as a map or set key; both
 * are fixed at construction and read back through package-private getters.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

/**
 * A certificate stream: a certificate type and one of its certificate definitions. Two keys are
 * equal when both identifiers are equivalent.
 */
final class StreamKey
{
    private final EntrustCertInfoId certTypeId;
    private final EntrustCertInfoId certDefnId;

    StreamKey(EntrustCertInfoId certTypeId, EntrustCertInfoId certDefnId)
    {
        // Rejected here because equals and hashCode use both ids without null checks.
        if (certTypeId == null || certDefnId == null)
            throw new IllegalArgumentException("A certificate type and definition identifier are required");
        this.certTypeId = certTypeId;
        this.certDefnId = certDefnId;
    }

    EntrustCertInfoId getCertTypeId() { return certTypeId; }

    EntrustCertInfoId getCertDefnId() { return certDefnId; }

    public boolean equals(Object o)
    {
        if (!(o instanceof StreamKey)) return false;
        StreamKey other = (StreamKey) o;
        return certTypeId.isEquivalent(other.certTypeId) && certDefnId.isEquivalent(other.certDefnId);
    }

    public int hashCode()
    {
        // For example, hashes 2 and 5 give 31 * 2 + 5 = 67.
        return 31 * certTypeId.hashCode() + certDefnId.hashCode();
    }
}
