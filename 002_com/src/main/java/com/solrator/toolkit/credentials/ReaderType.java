package com.solrator.toolkit.credentials;

/**
 * The kind of a credential reader: where a user's credentials are read from (a profile file or
 * stream, PKCS#12, a token, MSCAPI, a roaming server, single login, and the other reader kinds the
 * MSCAPI writer accepts) or how they are made (created or recovered with the CA, in software, on a
 * token or in MSCAPI).
 */
public enum ReaderType {
    STREAM_PROFILE_READER,
    FILENAME_PROFILE_READER,
    PKCS12_READER,
    ROAMING_READER,
    TOKEN_READER,
    CAPI_READER,
    SINGLE_LOGIN_READER_EPF,
    SINGLE_LOGIN_READER_TOKEN,
    UAL_READER,
    PEM_READER,
    ENPKI_CREDENTIAL_READER,
    SC_KDF_READER,
    CERTIFICATE_KEY_READER,
    KEY_READER,
    ECE_READER,
    IS3_READER,
    MSI_READER,
    CREDENTIAL_CREATOR,
    CREDENTIAL_RECOVERER,
    CREDENTIAL_CREATOR_OR_RECOVERER,
    TOKEN_CREDENTIAL_CREATOR,
    TOKEN_CREDENTIAL_RECOVERER,
    TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER,
    CAPI_CREDENTIAL_CREATOR,
    CAPI_CREDENTIAL_RECOVERER,
    CAPI_CREDENTIAL_CREATOR_OR_RECOVERER
}
