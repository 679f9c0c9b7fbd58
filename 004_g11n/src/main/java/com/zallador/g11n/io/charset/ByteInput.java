package com.zallador.g11n.io.charset;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Reads bytes one at a time as values 0 to 255. After savePosition, every byte read is recorded,
 * and restorePosition replays the recorded bytes before the source is read again.
 */
public class ByteInput {

    private boolean m_SaveRestoreEnabled = false;
    private IntBuffer m_SaveRestoreBuffer = null;
    private boolean m_bRestoreMode = false;
    private int m_iSavedBytes = 0;
    private int m_iRestoredBytes = 0;
    private ByteInputInternal m_dataSource = null;
    
    private boolean m_isEndofInput;


    /**
     * Replacing the source leaves the save/restore state as it is, so bytes still waiting to be
     * replayed come before the new input.
     */
    public void setInput(ByteBuffer bb, boolean isEndOfInput) {
		m_dataSource = new ByteInputByteBuffer(bb);
		m_isEndofInput = isEndOfInput;
    }

    public void setInput(InputStream is, boolean isEndOfInput) {
    	m_dataSource = new ByteInputStream(is);
    	m_isEndofInput = isEndOfInput;
    }
    
    /**
     * Throws BufferUnderflowException when there is no source, the source is empty, or the stream
     * fails. Replayed bytes are not recorded a second time.
     */
    public int getNextByte() throws BufferUnderflowException {
    	// Replay saved bytes first, then read from the data source
    	if (m_bRestoreMode) {
    		if (m_iRestoredBytes < m_iSavedBytes) {
    			int out = m_SaveRestoreBuffer.get();
    			m_iRestoredBytes++;
    			return out;
    		}
    		else
    			m_bRestoreMode = false; 
    	}
    	if (m_dataSource == null)
    		throw new BufferUnderflowException();
    	else {
    		int out = m_dataSource.getNextByteImpl(); // a negative value means no more data
    		if (out < 0) {
    			throw new BufferUnderflowException();
    			}
    		else {
    			// Store filled bytes in the save\restore Buffer
    			if (m_SaveRestoreEnabled) {
    				// Make sure we have enough space to add more data
    				if (m_SaveRestoreBuffer.remaining() == 0) {
    					// The buffer doubles, e.g. from 16 to 32. Flipping and copying keeps the
    					// recorded bytes in order and leaves the position at their count, so the
    					// next put appends.
    					IntBuffer tmp = IntBuffer.allocate(m_SaveRestoreBuffer.capacity()*2);
    					m_SaveRestoreBuffer.flip();
    					tmp.put(m_SaveRestoreBuffer);
    					m_SaveRestoreBuffer = tmp;
    				}
    				m_SaveRestoreBuffer.put(out);
    				m_iSavedBytes++;
    			}
    			return out;
    		}
    	}
    }

    /**
     * Starts a new save point at the current read position.
     */
    public void savePosition() {
		// if buffer does not exists create one with a small initial capacity
    	// if buffer exists
    		// skip what we have restored so far, and reset the flags
    		// this allows to re-use the buffer 
    		// drop the buffer if it becomes too big
		m_SaveRestoreEnabled = true;
		if (m_SaveRestoreBuffer == null) {
			m_SaveRestoreBuffer = IntBuffer.allocate(16); //small
			m_iSavedBytes = 0;
			m_iRestoredBytes = 0;
		}
		else { 
			// Discard all the information that we have restored so far
			if ((m_bRestoreMode) && (m_iSavedBytes != m_iRestoredBytes)) {
				// While a replay is in progress, the bytes not yet replayed move to the front and
				// stay queued. For example, with 10 saved and 4 replayed, 6 remain to be replayed.
				m_iSavedBytes = m_iSavedBytes - m_iRestoredBytes; // bytes left to replay
				m_SaveRestoreBuffer.compact();
				m_SaveRestoreBuffer.clear();
				m_iRestoredBytes = 0;
				}
			else {
	    		// A buffer over 256 entries is replaced by a 16-entry one; a smaller one is
	    		// cleared and reused.
	    		if (m_SaveRestoreBuffer.capacity() > 256) {// drop a buffer that has grown too large
	    			// initial size should be small...
	    			m_SaveRestoreBuffer = IntBuffer.allocate(16);	
	    		}
	    		else 
	    			m_SaveRestoreBuffer.clear();
				m_iSavedBytes = 0;
				m_iRestoredBytes = 0;				
			}
		}
    }

    /**
     * Returns how many bytes will be replayed. When nothing is saved, the call changes nothing.
     */
    public int restorePosition() {
    	if (m_SaveRestoreEnabled && (m_iSavedBytes > 0)) {
	    	m_bRestoreMode = true;
	    	m_SaveRestoreBuffer.rewind(); // rewind the buffer! 
	    	m_iRestoredBytes = 0;
    	}
		return m_iSavedBytes;
    }

  /**
   * Counts the bytes left in the source plus the bytes waiting to be replayed. For a stream, the
   * source count is available(), which is only an estimate.
   */
  public int remaining() {
  	return m_dataSource.remaining() + (( (m_bRestoreMode) ? ( m_iSavedBytes - m_iRestoredBytes) : 0 ));
  }

  /**
   * A length of 0 or less skips nothing. On underflow it returns false, and the bytes already read
   * stay consumed.
   */
  public boolean skipBytes(int length) {

    try {
      if (length > 0) {
        for (int i = 0; i < length; i++) 
          getNextByte();
      }
    }
    catch (BufferUnderflowException ux) { // bytes read so far stay consumed
      return false;
    }
    return true;
  }

  /**
   * Only true when the caller marked the input as final and nothing is left to read or replay.
   */
  public boolean isEndOfInput() {
	  return (m_isEndofInput && (remaining() == 0));
  }

  /**
   * Drops the saved bytes and the replay state but keeps the source and the end-of-input flag.
   */
  public void reset() {
	  m_SaveRestoreBuffer = null;
	  m_SaveRestoreEnabled = false;
	  m_bRestoreMode = false;
	  m_iSavedBytes = 0;
	  m_iRestoredBytes = 0;
  }

// ========================================================================================
	protected class ByteInputByteBuffer implements ByteInputInternal {
		private ByteBuffer m_ByteBuffer;

		public ByteInputByteBuffer(ByteBuffer bb) {
			super();
			m_ByteBuffer = bb;
		}

		@Override
		public int getNextByteImpl() throws BufferUnderflowException {
			int out = m_ByteBuffer.get();
			// Maps a signed byte to 0..255, e.g. -1 becomes 255, so negative results can only mean
			// the end of data.
			out = out >= 0 ? out : 256 + out;
			return out;
		}

		@Override
		public int remaining() {
			return m_ByteBuffer.remaining();
		}
		
	}

	protected interface ByteInputInternal {
		int getNextByteImpl() throws BufferUnderflowException;
		int remaining();
	}

	protected class ByteInputStream implements ByteInputInternal {
		private InputStream m_InputStream;

		public ByteInputStream(InputStream bb) {
			super();
			m_InputStream = bb;
		}

		@Override
		public int getNextByteImpl() throws BufferUnderflowException {
			try {
				// read returns -1 at the end of the stream, and getNextByte turns that into
				// BufferUnderflowException.
				return m_InputStream.read();
			} catch (IOException e) {
				throw new BufferUnderflowException();
			}
		}

		@Override
		public int remaining() {
			try {
				return m_InputStream.available();
			} catch (IOException e) {
				// A failing available() is reported as nothing remaining.
				return 0;
			}
		}
		
	}

}
