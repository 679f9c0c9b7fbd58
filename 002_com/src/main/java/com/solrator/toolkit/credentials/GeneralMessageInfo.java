package com.solrator.toolkit.credentials;

import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.structures.Name;

/**
 * The GeneralMessageInfo object is the return value of
 * {@link com.solrator.toolkit.credentials.PKIXCMPUtils#getGeneralMessageInfo(SecureStringBuffer, AuthorizationCode)}
 */
public class GeneralMessageInfo {
    /**
     * May be null. Both getters then return null instead of throwing.
     */
    PkixCmpTransaction session;

    /**
     * Package-private, so instances come only from PKIXCMPUtils.createMessageInfo.
     */
    GeneralMessageInfo(PkixCmpTransaction session) {
        this.session = session;
    }

    /**
     * This returns the client settings of the session, or <code>null</code> if
     * no session is set.
     */
    public ClientSettings getClientSettings() {
        return (session == null) ? null : session.getClientSettings();
    }

    /**
     * This returns the DN of the user, or <code>null</code> if
     * no session is set.
     */
    public Name getUserDN() {
        return (session == null) ? null : session.userDN;
    }

}
