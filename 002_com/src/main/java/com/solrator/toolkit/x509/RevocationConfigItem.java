package com.solrator.toolkit.x509;

import com.solrator.toolkit.x509.revocation.CRLConfig;
import com.solrator.toolkit.x509.revocation.OCSPConfiguration;

import java.util.Arrays;

/**
 * One entry of the revocation configuration list of {@link UserRevocationInfo}. The type is
 * 0 for CRL checking (the value is a Boolean "mandatory" or a CRLConfig), 1 for one OCSP
 * responder (an OCSPConfiguration) and 2 for a group of OCSP responders (an OCSPConfiguration[]).
 */
public class RevocationConfigItem {

    private final int type;

    private final Object value;

    public RevocationConfigItem(int type, Boolean mandatory) {
        this.type = type;
        this.value = mandatory;
    }

    public RevocationConfigItem(int type, CRLConfig config) {
        this.type = type;
        this.value = config;
    }

    public RevocationConfigItem(int type, OCSPConfiguration config) {
        this.type = type;
        this.value = config;
    }

    public RevocationConfigItem(int type, OCSPConfiguration[] group) {
        this.type = type;
        this.value = group;
    }

    /** @return 0 (CRL), 1 (OCSP) or 2 (OCSP group). */
    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /** Two items are equal when they have the same type and equal values (groups element by element). */
    public boolean equals(Object o) {
        if (!(o instanceof RevocationConfigItem)) {
            return false;
        }
        RevocationConfigItem other = (RevocationConfigItem) o;
        if (type != other.type) {
            return false;
        }
        if (value instanceof Object[] && other.value instanceof Object[]) {
            return Arrays.equals((Object[]) value, (Object[]) other.value);
        }
        return value == null ? other.value == null : value.equals(other.value);
    }

    public int hashCode() {
        return type * 31 + (value instanceof Object[] ? Arrays.hashCode((Object[]) value)
                : value == null ? 0 : value.hashCode());
    }
}
