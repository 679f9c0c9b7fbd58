package com.solrator.toolkit.credentials;

/**
 * Maps the stream, filename and PKCS12 reader types to 1 to 3. Every other ReaderType stays 0.
 * A constant missing at run time is caught and leaves its slot at 0.
 */
class ReaderTypeOrdinals2
{
  static final int ordinals[] = new int[ReaderType.values().length];
  static
  {
    try
    {
      ordinals[ReaderType.STREAM_PROFILE_READER.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      ordinals[ReaderType.FILENAME_PROFILE_READER.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      ordinals[ReaderType.PKCS12_READER.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
