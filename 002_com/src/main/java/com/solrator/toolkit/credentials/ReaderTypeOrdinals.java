/*
 * Maps each ReaderType constant to a fixed case number from 1 to 11, so that a switch can branch
 * on these numbers instead of on enum ordinals, which shift when constants are reordered. The
 * table is filled once, in the static initializer, when the class loads.
 */
package com.solrator.toolkit.credentials;

/*
 * Switch map for credential reader types.
 */
class ReaderTypeOrdinals {
    
    /**
     * The array is sized from the current number of ReaderType constants. Any constant not
     * assigned below keeps 0, which matches no numbered case.
     */
    static final int[] readerTypeOrdinals = new int[ReaderType.values().length];
    static {
        try {
            // Each assignment sits in its own try block. A constant that is absent from ReaderType
            // at run time then raises NoSuchFieldError only for its own slot, which stays 0, and
            // the rest of the table is still filled.
            readerTypeOrdinals[ReaderType.CAPI_CREDENTIAL_CREATOR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.CAPI_CREDENTIAL_RECOVERER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.CREDENTIAL_CREATOR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.CREDENTIAL_RECOVERER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.CAPI_READER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.FILENAME_PROFILE_READER.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.STREAM_PROFILE_READER.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.PKCS12_READER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            readerTypeOrdinals[ReaderType.ROAMING_READER.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
    }
}
