package com.solrator.toolkit.credentials;

import com.solrator.toolkit.x509.UserRevocationInfo;
import com.solrator.toolkit.x509.certstore.ValidationConfig;

/**
 * Settings a {@link com.solrator.toolkit.User} is created with: how revocation is checked, how
 * certificate chains are validated, and how long a CRL search that found nothing is remembered.
 * <code>null</code> settings leave the toolkit's own defaults in force.
 */
public class UserConfigSettings {
    /** The settings used where a user gives none. */
    public static final UserConfigSettings DEFAULT_USER_CONFIG_SETTINGS = new UserConfigSettings();

    private static final long DEFAULT_CRL_INVALID_SEARCH_TIMEOUT = 300000L;

    private final UserRevocationInfo revocationInfo;
    private final ValidationConfig validationConfig;
    private final long crlInvalidSearchTimeout;

    public UserConfigSettings() {
        this(null, null, DEFAULT_CRL_INVALID_SEARCH_TIMEOUT);
    }

    /**
     * @param revocationInfo how revocation is checked, or <code>null</code>
     * @param validationConfig how chains are validated, or <code>null</code>
     * @param crlInvalidSearchTimeout milliseconds a CRL search that found nothing is not repeated;
     *        zero or less turns that off
     */
    public UserConfigSettings(UserRevocationInfo revocationInfo, ValidationConfig validationConfig, long crlInvalidSearchTimeout) {
        this.revocationInfo = revocationInfo;
        this.validationConfig = validationConfig;
        this.crlInvalidSearchTimeout = crlInvalidSearchTimeout;
    }

    public UserRevocationInfo getRevocationInfo() {
        return revocationInfo;
    }

    public ValidationConfig getValidationConfig() {
        return validationConfig;
    }

    public long getCRLInvalidSearchTimeout() {
        return crlInvalidSearchTimeout;
    }
}
