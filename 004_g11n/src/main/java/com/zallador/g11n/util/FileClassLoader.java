package com.zallador.g11n.util;

import java.io.FileInputStream;

/**
 * Class loader for loading classes from a local file.
 * Pass the complete pathname of the class file to the loadClass method.
 */
public class FileClassLoader extends ClassLoader
{
  public FileClassLoader()
  {
  }  

  /**
   * The name must match the class defined in the file, or defineClass throws NoClassDefFoundError;
   * an unreadable file gives ClassNotFoundException.
   */
  public synchronized Class loadClass( String p_sClassName, String p_sFilePath ) throws ClassNotFoundException
  {
    byte[] classBytes = loadClassBytes( p_sFilePath );

    if( classBytes == null )
      throw new ClassNotFoundException();

    Class result = defineClass( p_sClassName, classBytes, 0, classBytes.length );

    if( result == null )
      throw new ClassFormatError();

    return result;
  }
  
  protected byte[] loadClassBytes( String p_sFilePath )
  {
    try
    {
      FileInputStream inStream = new FileInputStream( p_sFilePath );
      try
      {
      byte[] result = new byte[ inStream.available() ];
      inStream.read( result );
      return result;
      }
      finally
      {
        inStream.close();
      }
    }
    catch( java.lang.Exception e )
    {
      // Any read error becomes null, which loadClass turns into ClassNotFoundException.
      return null;
    }
  }
}
