package com.solrator.toolkit.credentials;

/**
 * Maps each ReaderType ordinal to a fixed case number from 1 to 7 for switch statements.
 * Constants not listed keep 0 and so reach a default branch.
 */
class CredentialTypeOrdinals
{
  static final int ordinals[] = new int[ReaderType.values().length];
  static
  {
    // If a constant is missing at run time, the NoSuchFieldError is caught. Its slot stays 0 and
    // class loading still succeeds.
    try
    {
      ordinals[ReaderType.CREDENTIAL_CREATOR.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      ordinals[ReaderType.CREDENTIAL_RECOVERER.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      ordinals[ReaderType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      ordinals[ReaderType.STREAM_PROFILE_READER.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      ordinals[ReaderType.FILENAME_PROFILE_READER.ordinal()] = 5;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      ordinals[ReaderType.ROAMING_READER.ordinal()] = 6;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      ordinals[ReaderType.PKCS12_READER.ordinal()] = 7;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
