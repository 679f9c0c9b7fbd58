package com.zallador.g11n.io.charset;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Utility class that feeds character conversion routines with bytes
 * from an InputStream or a ByteBuffer.
 * Bytes read after savePosition() are kept so that they can be read again
 * after restorePosition().
 */

public class ByteInput {

  protected interface ByteInputInternal {
    int getNextByteImpl() throws BufferUnderflowException;
    int remaining();
  }

  protected class ByteInputStream implements ByteInputInternal {
    private InputStream m_InputStream;

    public ByteInputStream(InputStream is) {
      m_InputStream = is;
    }

    public int getNextByteImpl() throws BufferUnderflowException {
      try {
        return m_InputStream.read();
      } catch (IOException ioe) {
        throw new BufferUnderflowException();
      }
    }
    
    public int remaining() {
      try {
        return m_InputStream.available();
      } catch (IOException ioe) {
        return 0;
      }
    }
  } // InputStream

  protected class ByteInputByteBuffer implements ByteInputInternal {
    private ByteBuffer m_ByteBuffer;

    public ByteInputByteBuffer(ByteBuffer bb) {
      m_ByteBuffer = bb;
    }

    public int getNextByteImpl() throws BufferUnderflowException {
      byte b = m_ByteBuffer.get();
      return (b >= 0 ? b : 256 + b);
    }

    public int remaining() {
      return m_ByteBuffer.remaining();
    }
  } // ByteBuffer    
  
  private boolean m_SaveRestoreEnabled = false;
  private IntBuffer m_SaveRestoreBuffer = null;
  private boolean m_bRestoreMode = false;
  private int m_iSavedBytes = 0;
  private int m_iRestoredBytes = 0;
  private ByteInputInternal m_dataSource = null;
  private boolean m_isEndofInput;

  /**
   * Set input from java.nio.ByteBuffer
   */
  public void setInput(ByteBuffer bb, boolean isEnd) {
    m_dataSource = new ByteInputByteBuffer(bb);
    m_isEndofInput = isEnd;
  }
  /**
   * Set input from java.io.InputStream
   */
  public void setInput(InputStream is, boolean isEnd) {
    m_dataSource = new ByteInputStream(is);
    m_isEndofInput = isEnd;
  }

  /**
   * Returns the next byte from the input
   */
  public int getNextByte() throws BufferUnderflowException {

    if (m_bRestoreMode) {
      if (m_iRestoredBytes < m_iSavedBytes) {
        int iByte = m_SaveRestoreBuffer.get();
        m_iRestoredBytes++;
        return iByte;
      } else
        m_bRestoreMode = false; // restore mode finished

    } // restore mode

    if (m_dataSource == null) {
        throw new BufferUnderflowException();
    }
    int iByte = m_dataSource.getNextByteImpl();
    if (iByte < 0) {
      throw new BufferUnderflowException();
    }

    if (m_SaveRestoreEnabled) {
      if (m_SaveRestoreBuffer.remaining()==0) {
        // m_SaveRestoreBuffer is full
        // make m_SaveRestoreBuffer bigger
        IntBuffer ib = IntBuffer.allocate(m_SaveRestoreBuffer.capacity() * 2);
        m_SaveRestoreBuffer.flip();
        ib.put(m_SaveRestoreBuffer);
        m_SaveRestoreBuffer = ib;
      }
      m_SaveRestoreBuffer.put(iByte);
      m_iSavedBytes++;
    }

    return iByte;
  } // getNextByte

  /**
   * Makes current position in input buffer a position to which one
   * can return with restorePosition().
   */
  public void savePosition() {
    m_SaveRestoreEnabled = true;

    if (m_SaveRestoreBuffer == null) {
      // allocate at least 16 intes
      m_SaveRestoreBuffer =  IntBuffer.allocate(16);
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
        // special case freshly restored position, reuse m_SaveRestoreBuffer
        if (m_SaveRestoreBuffer.capacity() > 256) {
          // free if too big 
          m_SaveRestoreBuffer = IntBuffer.allocate(16);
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
   * Returns number of byte available in the input.
   */
  public int remaining() {
    return m_dataSource.remaining() +
        (m_bRestoreMode ? (m_iSavedBytes - m_iRestoredBytes) : 0);
  }

  /**
   * Skips over and reads in iNumber bytes from input.
   */
  public boolean skipBytes(final int iNumber) {
    try {
      if (iNumber <= 0) return true;
      for (int i=0; i<iNumber; i++) getNextByte();
      return true;
    } catch(BufferUnderflowException bufe){
      return false;
    }
  }

  /**
   * Tests whether the current position in the input is the end of the input.<br>
   * 
   * @returns true if the current position is the end of the input
   * @see CharInput.isEndOfInput
   * @internal
   */
  public boolean isEndOfInput() {
    return m_isEndofInput && this.remaining() == 0;
  }

  /**
   * Discards the saved position and leaves save/restore mode
   */
  public void reset() {
    m_SaveRestoreBuffer = null;
    m_SaveRestoreEnabled = false;
    m_bRestoreMode = false;
    m_iSavedBytes = 0;
    m_iRestoredBytes = 0;
  }

} // class ByteInput
