/*
 * Builds a lookup table that turns a ReaderType ordinal into a fixed case number from 1 to 15, so
 * code can branch on reader kinds without relying on the enum's ordinals. Each of the fifteen
 * listed constants gets its own number. Any constant not listed keeps the array's default of 0.
 */
package com.solrator.toolkit.credentials;

/**
 * Maps the ordinal of each ReaderType to its switch case index.
 */
class ReaderTypeMap
{
    /**
     * Sized from values() so every ordinal has a slot. For example, if STREAM_PROFILE_READER has
     * ordinal 0, then ordinalMap[0] becomes 1.
     */
    static final int[] ordinalMap = new int[ReaderType.values().length];
    static
    {
        // Each assignment has its own try block. If a constant is missing at run time and raises
        // NoSuchFieldError, only that slot stays 0, the remaining entries are still filled, and
        // class initialisation still completes.
        try
        {
            ordinalMap[ReaderType.STREAM_PROFILE_READER.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.FILENAME_PROFILE_READER.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.SINGLE_LOGIN_READER_EPF.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.TOKEN_READER.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.TOKEN_CREDENTIAL_CREATOR.ordinal()] = 5;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.TOKEN_CREDENTIAL_RECOVERER.ordinal()] = 6;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 7;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.SINGLE_LOGIN_READER_TOKEN.ordinal()] = 8;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.CAPI_READER.ordinal()] = 9;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.CAPI_CREDENTIAL_CREATOR.ordinal()] = 10;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.CAPI_CREDENTIAL_RECOVERER.ordinal()] = 11;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.CAPI_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 12;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.CREDENTIAL_CREATOR.ordinal()] = 13;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            ordinalMap[ReaderType.CREDENTIAL_RECOVERER.ordinal()] = 14;
        }
        catch (NoSuchFieldError ex) {}
        try
        {
            // The case numbers come from the order of these blocks and need not match the
            // constants' ordinals.
            ordinalMap[ReaderType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 15;
        }
        catch (NoSuchFieldError ex) {}
    };
}
