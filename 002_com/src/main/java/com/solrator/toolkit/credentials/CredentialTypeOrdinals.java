package com.solrator.toolkit.credentials;

/**
 * Maps each CredentialType ordinal to a fixed case number from 1 to 7 for switch statements.
 * Constants not listed keep 0 and so reach a default branch.
 */
class CredentialTypeOrdinals
{
  static final int ordinals[] = new int[CredentialType.values().length];
  static
  {
    // If a constant is missing at run time, the NoSuchFieldError is caught. Its slot stays 0 and
    // class loading still succeeds.
    try
    {
      ordinals[CredentialType.CREDENTIAL_CREATOR.ordinal()] = 1;
    }
    catch (NoSuchFieldError localNoSuchFieldError1)
    {
    }
    try
    {
      ordinals[CredentialType.CREDENTIAL_RECOVERER.ordinal()] = 2;
    }
    catch (NoSuchFieldError localNoSuchFieldError2)
    {
    }
    try
    {
      ordinals[CredentialType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()] = 3;
    }
    catch (NoSuchFieldError localNoSuchFieldError3)
    {
    }
    try
    {
      ordinals[CredentialType.STREAM_PROFILE_READER.ordinal()] = 4;
    }
    catch (NoSuchFieldError localNoSuchFieldError4)
    {
    }
    try
    {
      ordinals[CredentialType.FILENAME_PROFILE_READER.ordinal()] = 5;
    }
    catch (NoSuchFieldError localNoSuchFieldError5)
    {
    }
    try
    {
      ordinals[CredentialType.ROAMING_READER.ordinal()] = 6;
    }
    catch (NoSuchFieldError localNoSuchFieldError6)
    {
    }
    try
    {
      ordinals[CredentialType.PKCS12_READER.ordinal()] = 7;
    }
    catch (NoSuchFieldError localNoSuchFieldError7)
    {
    }
  }
}
