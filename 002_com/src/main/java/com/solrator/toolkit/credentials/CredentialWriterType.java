package com.solrator.toolkit.credentials;

/**
 * The kind of a credential writer: where a user's credentials are written to.
 */
public enum CredentialWriterType {
    FILENAME_PROFILE_WRITER,
    STREAM_PROFILE_WRITER,
    PKCS12_WRITER,
    ROAMING_WRITER,
    SINGLE_LOGIN_WRITER,
    TOKEN_WRITER,
    TOKEN_INITIALIZER,
    CAPI_WRITER
}
