package com.zallador.g11n.io.charset;

import java.nio.CharBuffer;

/**
 * This class implements operation on the buffer where the output character sequence is collected in the Charset interface.
 * Step 0 (populating input buffer) in the decoding process is implemented in this class 
 */
public class CharOutput {

	CharBuffer m_out; // output buffer
	/**
	 * Holds chars that did not fit into m_out, with no size limit. null means none are pending.
	 */
	StringBuffer m_overflowBuffer = null;

	public CharOutput() {
		m_out = null;
	}

	public boolean hasRemaining() {
		return m_out.hasRemaining();
	}

	public boolean hasLeftOverChars() {
		return (m_overflowBuffer != null);
	}

	public void setOutput(CharBuffer p_out) {
		m_out = p_out;
	}

	// Empty the overflow buffer (i.e. discard any unflushed character)
	public void reset() {
		m_overflowBuffer = null;
	}

	/**
	 * Pending chars are flushed first so that output order is kept. Returns false when c went into
	 * the overflow buffer, which also happens when no output is set.
	 */
	public boolean put(char c) {
		flush();
		if ((m_out != null) && (m_out.hasRemaining()))
		{
			m_out.put(c);
			return true;
		} else {
			// fill the overflow buffer
			if (m_overflowBuffer == null)
				m_overflowBuffer = new StringBuffer();
			m_overflowBuffer.append(c);
			return false;
		}
	}

	/**
	 * Every char lands either in the output or in the overflow buffer. The result reflects only
	 * the last char.
	 */
	public boolean put(String s) {
		boolean result = true;
		for (int i = 0; i < s.length(); i++)
			result = put(s.charAt(i));
		return result;
	}

	// Cascade operations
	// -------------------------

	public boolean flush() {
		// Tries to empty the overflow buffer into the output buffer
		// Returns true if the overflow buffer is (now) empty, false otherwise
		if (m_overflowBuffer != null)
			if (m_overflowBuffer.length() > 0) {
				if (m_out != null)
					if (m_out.remaining() >= m_overflowBuffer.length()) {
						// we can push data in the output buffer
						m_out.put(m_overflowBuffer.toString());
						m_overflowBuffer = null;
						return true;
					} else if (m_out.remaining() > 0) {
						// Only part fits. For example, with 5 chars pending and 3 free, the first
						// 3 are written and 2 stay pending.
						int length = m_out.remaining();

						m_out.put(m_overflowBuffer.toString(), 0, length);
						// Part consumed, trunc the remaining
						m_overflowBuffer.delete(0, length);
						return false;
					}
				return false;
			}
		return true;

	}

}
