/*
 * Encodes and decodes with the tables of a loaded CharsetData: encoding first tries a
 * multi-character mapping at the current input position and falls back to one code point through
 * the encode map, while decoding goes through the decode state table. initImpl must run first,
 * since it sets the three table references the other methods use.
 */
package com.wm.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

public class CharsetHelperSimple extends CharsetHelper
{
  protected EncodeMap m_UnicodeMap;
  protected NtoMMap   m_NtoMMap;
  protected DecodeStateTable m_DecodeStateTable;
  
  protected void initImpl(CharsetData data)
  {
    m_UnicodeMap        = data.getEncodeMap();
    m_DecodeStateTable  = data.getDecodeStateTable();
    m_NtoMMap           = data.getNtoMMap();
  }
  
  /**
   * The saved position lets a failed multi-character probe or an unmappable code point rewind the
   * input, so an unmappable error is rethrown with nothing consumed. Returns the number of bytes
   * written.
   */
  public int encoderEncode(CharInput in,boolean endOfInput,ByteOutput out) 
          throws  UnmappableCharacterException,
                  MalformedInputException,
                  BufferUnderflowException
  {
      int value;
      
      in.savePosition();
      if (m_NtoMMap != null) {
          ByteBuffer results = m_NtoMMap.getBytes(in);
          if (results.capacity() != 0) {
              out.put(results);
              return results.capacity();
          }
          in.restorePosition();
      }

      value = in.getNextChar32();
      
      try {
          return m_UnicodeMap.getBytes(value,out);
      }
      catch (UnmappableCharacterException e)
      {
          in.restorePosition();
          throw e;
      }  
  }
  
  public boolean encoderCanEncode(CharInput in)
            throws  BufferUnderflowException 
  {
      int value;
      
      // A BufferUnderflowException from the probe means input ran out mid-sequence: at end of
      // input it counts as no match and the single-character check follows, otherwise it is
      // rethrown so the caller can supply more characters.
      if (m_NtoMMap != null) {
          //First pass - see if we have a match
          try {
              in.savePosition();
              if (m_NtoMMap.getBytes(in).capacity() != 0) {
                  in.restorePosition();
                  return true;
              }
          }
          catch (BufferUnderflowException e) {
              if (in.isEndOfInput())
                  in.restorePosition();
              else {
                  in.restorePosition();
                  throw e;
              }
          }
      }
      
      value = in.lookUpNextChar();

      // lookUpNextChar peeks without consuming; 0xFFFF is treated as having no character to
      // encode.
      if (value == 0xFFFF)
          return false;
      else
          return m_UnicodeMap.canEncode(value);
  }
  
  /**
   * Mirrors encoderCanEncode but returns the byte count a match or code point needs, and -1 where
   * that method returns false; the position is restored, so nothing is consumed.
   */
  public int encoderGetOutputSize(CharInput in, boolean endOfInput)
        throws  BufferUnderflowException
  {
      int value;
      
      if (m_NtoMMap != null) {
          //First pass - see if we have a match
          try {
              in.savePosition();
              ByteBuffer results = m_NtoMMap.getBytes(in);
              if (results.capacity() != 0) {
                  in.restorePosition();
                  return results.capacity();
              }
          }
          catch (BufferUnderflowException e) {
              if (in.isEndOfInput())
                  in.restorePosition();
              else {
                  in.restorePosition();
                  throw e;
              }
          }
      }
      
      value = in.lookUpNextChar();

      if (value == 0xFFFF)
          return -1;
      else
          return m_UnicodeMap.getLength(value);
  }
  
  
  /**
   * Decode errors are not thrown: they are stored in lastError as a CoderResult with the
   * exception's input length and -1 is returned, while a state change notification passes to the
   * caller.
   */
  public int decoderDecode(ByteInput d, CharOutput out, boolean endOfInput)
          throws CharsetStateChangeNotification 
  {
      try
      {
          return m_DecodeStateTable.readChar(d, out, false);
      }
      catch (MalformedInputException e)
      {
        lastError = CoderResult.malformedForLength(e.getInputLength());
        return -1;
      }  
      catch (UnmappableCharacterException e) 
      {
        lastError = CoderResult.unmappableForLength(e.getInputLength());
        return -1;
      }      
  }
  
  public void decoderReset()
  {
      m_DecodeStateTable.reset();
  }  
}
