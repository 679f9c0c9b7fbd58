package com.zallador.g11n.io.charset;

import java.nio.ByteBuffer;

/**
 *   Manages access to the output buffer for byte sequence 
 *   generation in the Charset interface. 
 *   The step 0 of Encoding (populate the output buffer) is implemented
 *   by methods in class ByteOutput.
 */

public class ByteOutput {

	protected ByteBuffer m_out; // output buffer
    /**
     * Holds bytes that did not fit into m_out, in write mode. null means no bytes are pending.
     */
    protected ByteBuffer m_overflowBuffer = null;
	
	public ByteOutput() {
		m_out = null;
	}
	
	public boolean hasRemaining() {
		return m_out.hasRemaining();		
	}

	public boolean hasLeftOverBytes() {
		return (m_overflowBuffer != null);		
	}

	public void setOutput(ByteBuffer p_out) {
		m_out = p_out;
	}
	
	// Empty the overflow buffer (i.e. discard any unflushed byte)
	public void reset() {
        m_overflowBuffer = null;	
	}
	
    /**
     * Pending overflow bytes are flushed first so that output order is kept. Returns false when b
     * went into the overflow buffer, which also happens when no output is set. The overflow buffer
     * starts at 16 bytes and doubles when full.
     */
    public boolean put(byte b) {
    	 flush();
  	    if ((m_out != null) && (m_out.hasRemaining()))
  	    {
  	    	m_out.put(b);
  	        return true;
  	    }
  	    else {
  	    	// fill the overflow buffer
  	    	if (m_overflowBuffer == null)
  	    		m_overflowBuffer = ByteBuffer.allocate(16);
  	    	if (m_overflowBuffer.remaining() == 0) {
  				// Extend buffer
  				ByteBuffer tmp = ByteBuffer.allocate(m_overflowBuffer.capacity()*2); //2 times as large
				m_overflowBuffer.flip();
				tmp.put(m_overflowBuffer);
				m_overflowBuffer = tmp;
  	    	}
  	    	m_overflowBuffer.put(b);
  		    return false;
  	    }
    }
    
    /**
     * Reads b from index 0 through a read-only view, so b's own position does not move. Returns
     * false at the first byte that goes to overflow, and the bytes of b after it are not put.
     */
    public boolean put(ByteBuffer b) {
    	boolean result = true;
    	flush();
    	ByteBuffer src = b.asReadOnlyBuffer();
    	src.rewind();
    	while (src.hasRemaining())
    	{
    		result = put(src.get());
    		if (!result)
    			return false;
    	}
    	return true;
    }

    

    /**
     * null is a no-op that returns true. Every byte is put, and the result reflects only the last
     * byte.
     */
    public boolean put(byte[] b) {
		if (b == null)
			return true;
		boolean result = true;
		for (int i = 0;  i < b.length;  i++)
			result = put(b[i]);
		return result;
	}

    // Cascade operations
    // -------------------------
    
    public boolean flush() {
    	// Tries to empty the overflow buffer into the output buffer
    	// Returns true if the overflow buffer is (now) empty, false otherwise
    	if (m_overflowBuffer != null)
    		if (m_overflowBuffer.position() > 0) {
    			if (m_out != null)
    				if (m_out.remaining() >= m_overflowBuffer.position()) {
    					// we can push data in the output buffer
    					m_overflowBuffer.flip();
    					m_out.put(m_overflowBuffer);
    					m_overflowBuffer = null;
    					return true;
    				}
    				else if (m_out.remaining() > 0) {
    					// push what fits and keep the rest in a new overflow buffer
    					int length = m_out.remaining();
        				// Only part fits. For example, with 10 bytes pending and 4 free, the first
        				// 4 are written and the other 6 move into a new 6-byte buffer. array()
        				// starts at offset 0 because the buffer came from allocate.
        				byte[] b = m_overflowBuffer.array();
        				int used = m_overflowBuffer.position();
        				m_out.put(b, 0, length);
        				m_overflowBuffer = ByteBuffer.allocate(used - length);
        				m_overflowBuffer.put(b,length,used - length);
    					return false;		
    				}
    			// The output is full or not set, so nothing is moved.
    			return false;
 				}
    	return true;	
    
    }
    
  }
