package com.solrator.toolkit.x509.policies;

import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/**
 * One entry of the role map of the main policy certificate: a role, the map from role
 * identifiers to the names of their client settings policy certificates, and the name of the
 * policy certificate used when no role identifier is set.
 */
public class CMPConfig {

    private final int role;

    private final SEQUENCE policyMap;

    private final Name defaultPolicyDN;

    public CMPConfig(int role, SEQUENCE policyMap, Name defaultPolicyDN) {
        this.role = role;
        this.policyMap = policyMap;
        this.defaultPolicyDN = defaultPolicyDN;
    }

    /** SEQUENCE OF SEQUENCE { roleIdentifier OBJECT IDENTIFIER, policyDN Name }. */
    public SEQUENCE getPolicyMap() {
        return policyMap;
    }

    public Name getDefaultPolicyDN() {
        return defaultPolicyDN;
    }

    public String toString() {
        return "role " + role + ": default policy " + defaultPolicyDN;
    }
}
