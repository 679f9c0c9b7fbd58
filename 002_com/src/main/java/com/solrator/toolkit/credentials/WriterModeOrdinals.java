/*
 * Holds two lookup tables that are filled when the class loads. writerKindOrdinals gives
 * CAPI_WRITER the number 1 and every other CredentialWriterType 0. modeOrdinals numbers CREATE,
 * RECOVER and AUTO_DETECT from 1 to 3, and a constant missing at run time leaves its slot at 0.
 */
package com.solrator.toolkit.credentials;

// Switch maps for credential writer types and creation modes.
class WriterModeOrdinals {
    static final int[] writerKindOrdinals = new int[CredentialWriterType.values().length];
    static {
        try {
            writerKindOrdinals[CredentialWriterType.CAPI_WRITER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
    }
    
    static final int[] modeOrdinals = new int[CreationMode.values().length];
    static {
        try {
            modeOrdinals[CreationMode.CREATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            modeOrdinals[CreationMode.RECOVER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            modeOrdinals[CreationMode.AUTO_DETECT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
