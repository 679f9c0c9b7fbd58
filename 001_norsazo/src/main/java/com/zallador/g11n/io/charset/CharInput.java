package com.zallador.g11n.io.charset;

import com.zallador.g11n.ui.DEBUG;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;
import java.nio.charset.MalformedInputException;

/**
 * Utility class that feeds character conversion routines with
 * characters from a CharBuffer.
 * Characters read after savePosition() are kept so that they can be read
 * again after restorePosition().
 */

public class CharInput {

  protected interface CharInputInternal {
    char getNextCharImpl() throws BufferUnderflowException;
    int remaining();
  }

  protected boolean m_SaveRestoreEnabled = false;
  protected boolean m_bRestoreMode = false;
  protected int m_iSavedBytes = 0;
  protected int m_iRestoredBytes = 0;
  protected CharBuffer m_SaveRestoreBuffer = null;
  protected CharInputInternal m_dataSource = null;
  
  boolean m_isEndofInput = true;
  
  protected class CharInputCharBuffer implements CharInputInternal {
    protected CharBuffer m_CharBuffer;

    public CharInputCharBuffer(CharBuffer cb) {
      m_CharBuffer = cb;
    }

    public char getNextCharImpl() throws BufferUnderflowException {
      return m_CharBuffer.get();
    }

    public int remaining() {
      return m_CharBuffer.remaining();
    }
  } // CharBuffer
  
  /**
   * Is supposed to be called repeatedly to read next UTF-32 character
   * after next and possibly more in case of restored position.
   * So position is always a beginning of a UTF_32 character.
   */
  public int getNextChar32() throws BufferUnderflowException,
                                    MalformedInputException {
    int iChar32 = -1;

    m_SaveRestoreEnabled = true;

    // default buffer used in savePosition with 16 characters
    // enough to store possible UTF-16 characters in it.

    if (m_SaveRestoreBuffer == null)
      m_SaveRestoreBuffer = CharBuffer.allocate(16);

    try {

      iChar32 = (int) getNextChar16();

      // process surrogate pair: combine two UTF-16 into one UTF-32
      
      if (iChar32 >= 0xd800 && iChar32 <= 0xdbff) {
        // read least significant 10 bits
        int iChar32Lsb = (int) getNextChar16();
        if (iChar32Lsb >= 0xdc00 && iChar32Lsb <= 0xdfff) {
          // construct UTF-32 character as 21 bit value
          iChar32 = 0x10000 + (((iChar32 - 0xd800) << 10) +
                             (iChar32Lsb - 0xdc00));
        // there should always be a least-sig-sur following a most-sig-sur, so this is anomalous:
        // make the second character unread and report malformed input.
        } else {
          m_SaveRestoreBuffer.position(m_SaveRestoreBuffer.position() - 1);
          m_bRestoreMode = true;
          m_iRestoredBytes = m_iSavedBytes - 1;
          DEBUG.println("CharInput: getNextChar32: lone surrogate return");
          throw new MalformedInputException(1);
        }
      } // surrogate pair
      if (iChar32 >= 0xdc00 && iChar32 <= 0xdfff) {
        // stray least-significant surrogate, so we can't interpret a character. Make
        // it unread and report malformed input.
        m_SaveRestoreBuffer.position(m_SaveRestoreBuffer.position() - 1);
        m_bRestoreMode = true;
        m_iRestoredBytes = m_iSavedBytes - 1;
        throw new MalformedInputException(1);
      }
      
    } catch (BufferUnderflowException bufe) {
      if (iChar32 != -1) {
        // undo reading of the most significant surrogate
        m_SaveRestoreBuffer.position(m_SaveRestoreBuffer.position() - 1);
        m_bRestoreMode = true;
        m_iRestoredBytes = m_iSavedBytes - 1;

        // at the end of the input the surrogate pair can't be completed any more
        if (m_isEndofInput) {
          throw new MalformedInputException(1);
        }
      }
      throw bufe;
    }

    return iChar32;
  } // getNextChar32

  /**
   * Returns the Unicode code point at this position without changing the
   * current position. In case of error, returns 0xffff.
   */
  public int lookUpNextChar() throws BufferUnderflowException {
    try {
      savePosition();
      int iChar32 = getNextChar32();
      restorePosition();
      return iChar32;
    } catch (BufferUnderflowException ibce) {
      restorePosition();
      // check end of stream if there is enough characters in
      // m_SaveRestoreBuffer left
      if (isEndOfInput())
        return 0xffff;
      else
        throw(ibce);
    } catch (Exception e) {
      restorePosition();
      return 0xffff;
    }
  } // lookUpNextChar

  /**
   * Skips over next character from input
   */
  public int skipNextChar32() {
    int iChar32 = -1;
    try {
      iChar32 = (int) getNextChar16();
      // process surrogate pair: combine two UTF-16 into one UTF-32
      if (iChar32 >= 0xd800 && iChar32 <= 0xdbff) {
        savePosition();
        int iChar32Lsb = (int) getNextChar16();
        if (iChar32Lsb >= 0xdc00 && iChar32Lsb <= 0xdfff) {
          iChar32 = 0x10000 + (((iChar32 - 0xd800) << 10) +
                                (iChar32Lsb - 0xdc00));
        } else {
          restorePosition();
        }
      }
    } catch (BufferUnderflowException bufe) {
      if (iChar32 == -1) {
        return 0xffff;
      }
    } // BufferUnderflowException
    
    return iChar32;
  } // skipNextChar32

  /**
   * Set input from java.nio.CharBuffer
   */
  public void setInput(CharBuffer cb, boolean isEnd) {
    m_dataSource = new CharInputCharBuffer(cb);
    m_isEndofInput = isEnd;
  }

  /**
   * Returns the next char from input.
   */
  public char getNextChar16() throws BufferUnderflowException {

    if (m_bRestoreMode) {
      if (m_iRestoredBytes < m_iSavedBytes) {
        char ch = m_SaveRestoreBuffer.get();
        m_iRestoredBytes++;
        return ch;
      } else
        m_bRestoreMode = false; // restore mode finished
    } // restore mode

    if (m_dataSource == null) {
        throw new BufferUnderflowException();
    }
    char ch = m_dataSource.getNextCharImpl();
    if (ch < 0) {
      throw new BufferUnderflowException();
    }

    if (m_SaveRestoreEnabled) {
      if (m_SaveRestoreBuffer.remaining() == 0) {
        // m_SaveRestoreBuffer is full
        // make m_SaveRestoreBuffer bigger
        CharBuffer cb = CharBuffer.allocate(m_SaveRestoreBuffer.capacity()*2);
        m_SaveRestoreBuffer.flip();
        cb.put(m_SaveRestoreBuffer);
        m_SaveRestoreBuffer = cb;
      }
      m_SaveRestoreBuffer.put(ch);
      m_iSavedBytes++;
    }

    return ch;
  } // getNextChar16

  /**
   * Makes current position in input a position to which one
   * can return with restorePosition().
   */
  public void savePosition() {
    m_SaveRestoreEnabled = true;

    if (m_SaveRestoreBuffer == null) {
      // allocate at least 16 intes
      m_SaveRestoreBuffer =  CharBuffer.allocate(16);
      m_iSavedBytes = 0;
      m_iRestoredBytes = 0;
    } else {
      if ((m_bRestoreMode == true) && (m_iSavedBytes != m_iRestoredBytes)) {
        // some bytes reread already
        m_iSavedBytes -= m_iRestoredBytes;
        m_SaveRestoreBuffer.compact();
        m_SaveRestoreBuffer.clear();
        m_iRestoredBytes = 0;
      } else {
        if (m_SaveRestoreBuffer.capacity() > 256) {
          m_SaveRestoreBuffer = CharBuffer.allocate(16);
        } else {
          m_SaveRestoreBuffer.clear();
        }
        m_iSavedBytes = 0;
        m_iRestoredBytes = 0;
      }
    }
    // m_bRestoreMode unchanged
  } // savePosition

  /**
   * Restores position in input buffer set in last call to savePosition().
   */
  public int restorePosition() {
    if (m_SaveRestoreEnabled && (m_iSavedBytes > 0)) {
      m_bRestoreMode = true;
      m_SaveRestoreBuffer.rewind();
      m_iRestoredBytes = 0;
    }
    return m_iSavedBytes;
  } // restorePosition

  /**
   * Returns number of character available in the input.
   */
  public int remaining() {
    return (m_bRestoreMode ? (m_iSavedBytes - m_iRestoredBytes) : 0) +
        (m_dataSource != null ? m_dataSource.remaining() : 0);
  }

  /**
   * Reads in iNumber characters from input.
   */
  public boolean skipChars(final int iNumber) {
    try {
      if (iNumber <= 0) return true;
      for (int i=0; i<iNumber; i++) getNextChar16();
      return true;
    } catch(BufferUnderflowException bufe) {
      return false;
    }
  }

  /**
   * Tests whether the current position in the input is the end of the input.<br>
   * 
   * @returns true if the current position is the end of the input
   * 
   * @see java.nio.charset.CoderResult
   * 
   * @internal
   */
  public boolean isEndOfInput() {
    // for the end of stream to be valid, first we have to find that end of stream
    // and second, no saved bytes should be lingering around.
    return (this.remaining() == 0 && m_isEndofInput);
  }

  /**
   * Discards the saved position and leaves restore mode
   */
  public void reset() {
    m_bRestoreMode = false;
    m_SaveRestoreEnabled = false;
    m_SaveRestoreBuffer = null; 
    m_iSavedBytes = 0;
    m_iRestoredBytes = 0;
  }

  
} // class CharInput
