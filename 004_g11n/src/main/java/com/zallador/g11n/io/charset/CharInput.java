package com.zallador.g11n.io.charset;

import com.zallador.g11n.ui.DEBUG;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;
import java.nio.charset.MalformedInputException;

/**
 * Reads UTF-16 chars and joins surrogate pairs into code points. It has the same save/restore
 * replay scheme as ByteInput.
 */
public class CharInput {
	// Parent class for all character input wrappers
	protected boolean m_SaveRestoreEnabled = false;
	protected CharBuffer m_SaveRestoreBuffer = null;
	protected boolean m_bRestoreMode = false;
	protected int m_iSavedBytes = 0;
	protected int m_iRestoredBytes = 0;
	protected CharInputInternal m_dataSource = null;

	/**
	 * Stays true until setInput gives another value.
	 */
	boolean m_isEndofInput = true;

	/**
	 * Decode and skip one character and return it as utf32
	 * 
	 * @return
	 * @throws BufferUnderflowException
	 *             , MalformedInputException
	 */
	public int getNextChar32() throws BufferUnderflowException,
			MalformedInputException {
		// pick up a full character from m_dataSource, combining surrogate pairs
		// a malformed input exception cannot be solved by reading
		// more chars from this point.

		int res = -1; // Meaning BufferUnderflowException occurred before
						// achieving a complete read.
		int highsurr; // second char of a pair, expected to range from 0xdc00 to 0xdfff

		try {
			// Recording is always on here so that a char read past a bad surrogate can be pushed
			// back for replay.
			m_SaveRestoreEnabled = true; // allow the savepoint!
			if (m_SaveRestoreBuffer == null)
				m_SaveRestoreBuffer = CharBuffer.allocate(16);
			res = getNextChar16(); // read one char (word) in UTF-16
			// A pair is joined as 0x10000 + ((high - 0xD800) << 10) + (low - 0xDC00). For example,
			// D83D DE00 gives 0x1F600.
			if ((res >= 0xD800) && (res <= 0xDBFF))
			// surrogate pair. We will need one more char to understand what is
			// happening
			{
				highsurr = getNextChar16(); // read one more char
				if ((highsurr >= 0xDC00)
						&& (highsurr <= 0xDFFF)) // We have a matching lower
													// surrogate
				{
					// complete surrogate pair
				} else
				// Lone high surrogate character 0xD800 bis 0xDBFF
				{
					// Malformed Characters: invalid sequence -> signal the
					// Malformed Input
					
					m_SaveRestoreBuffer.position(m_SaveRestoreBuffer.position()-1); // push back the char following the high surrogate
					// Only the last char read is left to replay. The lone high surrogate is
					// consumed, so for D800 0041 the next read returns 0x41.
					m_bRestoreMode = true;
					m_iRestoredBytes = m_iSavedBytes - 1;		
					DEBUG.println("CharInput: getNextChar32: lone surrogate return"); // LOCDEBUG
					throw new MalformedInputException(1);
				}
			} else
			// ERROR we have read a lower surrogate without already having
			// read an high surrogate
			if ((res >= 0xDC00) && (res <= 0xDFFF)) 
			{
				// Malformed Characters: invalid sequence -> signal the Malformed Input
				
				m_SaveRestoreBuffer.position(m_SaveRestoreBuffer.position()-1); // drop the lower surrogate
				// Only the last char read is left to replay, so the next read returns this low
				// surrogate again.
				m_bRestoreMode = true;
				m_iRestoredBytes = m_iSavedBytes - 1;

				throw new MalformedInputException(1);
			} else
				return res;
		} catch (BufferUnderflowException e) {
			// res != -1 only after a high surrogate whose partner is missing; that high surrogate
			// is queued for replay. At the end of input this becomes MalformedInputException.
			// Otherwise the underflow is rethrown so the caller can retry once more input arrives.
			if (res != -1) {
				// we may have read an incomplete character at the end of the input

				m_SaveRestoreBuffer.position(m_SaveRestoreBuffer.position()-1); // drop the incomplete character
				m_bRestoreMode = true;
				m_iRestoredBytes = m_iSavedBytes - 1;
				
				if (m_isEndofInput) {
					throw new MalformedInputException(1);
				}
			}
			throw e;
		}
		// Extract UTF-32 from the surrogates
		res = 0x010000 + ((res - 0xD800) << 10) + (highsurr - 0xDC00);
		return res;
		
	}
	
	
	
	
	/**
	 * Try to read the next character and always reset the input cursor
	 * 
	 * @return 65535 for END_OF_INPUT or malformed input
	 */

	public int lookUpNextChar() throws BufferUnderflowException {
		// Try to recover the UTF32 code for the nextCharacter and return it 
		// If we fail to read a complete symbol, we return 65535 as errorcode
		try {
			// The position is restored in every path, so the next read returns the same char
			// again. The result 65535 cannot be told apart from a real U+FFFF.
			savePosition();
			int c = getNextChar32(); // this may trigger a BufferUnderflowException
			restorePosition();
			return c;	
		}
		catch (BufferUnderflowException e) {
			restorePosition();
			
			// when we get a buffer under flow it's due to have exhausted the buffer.
			if (!isEndOfInput())	
				// Re-Throw the BufferUnderflowException if more input is expected
				throw e;
			else 
				return 65535;
		}
		catch (Exception e) // MalformedInputException()
		{
			restorePosition(); 
			return 65535; // StringUtil.END_OF_INPUT;
		}

	}

	/**
	 * read one character (possibly surrogate pairs) and return code. 
	 * 
	 * @return the UTF-32 code, or 65535 if nothing could be read
	 */
	public int skipNextChar32() {
	// no error handling
	// 	a char that is not the start of a valid surrogate pair is returned as is;
	// 	after a lone high surrogate the following char is restored

		int res = -1;
		int highsurr;

		// Never throws. An underflow before any char gives 65535. An underflow right after a high
		// surrogate returns that surrogate alone, already consumed.
		try {
			res = getNextChar16();
			if ((res >= 0xd800) && (res <= 0xdbff)) {
				// The save point comes after the high surrogate, so a restore replays only the
				// char that follows it.
				savePosition(); // savepoint (allow Illegal input handling)
				// lead-in of a surrogate pair
				highsurr = getNextChar16(); // read second surrogate char
				if ((highsurr >= 0xdc00) && (highsurr <= 0xdfff)) { // valid
																	// Lower
																	// surrogate
					// surrogate pair read successfully
				} else { // should be restore within this if branch
					restorePosition();
					return res;
				}
			} else
				return res;
		} catch (BufferUnderflowException ux) {
			if (res == -1)
				return 65535; // fake a character recovery...
			return res;
		}
		res = 65536 + ((res - 0xD800) << 10) + (highsurr - 0xDC00);
		return res;
	}

	/**
	 * Replacing the source leaves the save/restore state as it is, so chars still waiting to be
	 * replayed come first.
	 */
	public void setInput(CharBuffer cb, boolean isEndOfInput)
	{
		m_dataSource = new CharInputCharBuffer(cb);
		m_isEndofInput = isEndOfInput;
	}


	public char getNextChar16() throws BufferUnderflowException {
		// Replay saved chars first, then read from the data source
		if (m_bRestoreMode) {
			if (m_iRestoredBytes < m_iSavedBytes) {
				char out = m_SaveRestoreBuffer.get();
				m_iRestoredBytes++;
				return out;
			} else
				m_bRestoreMode = false;
		}
		if (m_dataSource == null)
			throw new BufferUnderflowException();
		else {
			// CharBuffer.get throws BufferUnderflowException when the source is empty, and that
			// exception propagates unchanged.
			char out = m_dataSource.getNextCharImpl();
			if (out < 0) {
				throw new BufferUnderflowException();
			} else {
				// Store filled chars in the save\restore Buffer
				if (m_SaveRestoreEnabled) {
					// Make sure we have enough space to add more data
					if (m_SaveRestoreBuffer.remaining() == 0) {
						// The buffer doubles. Flipping and copying keeps the recorded chars in
						// order and leaves the position at their count.
						CharBuffer tmp = CharBuffer.allocate(m_SaveRestoreBuffer.capacity()*2);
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

	public void savePosition() {
		// if buffer does not exists create one with a small initial capacity
		// if buffer exists
		// skip what we have restored so far, and reset the flags
		// this allows to re-use the buffer
		// drop the buffer if it becomes too big
		m_SaveRestoreEnabled = true;
		if (m_SaveRestoreBuffer == null) {
			m_SaveRestoreBuffer = CharBuffer.allocate(16); // small
			m_iSavedBytes = 0;
			m_iRestoredBytes = 0;
		} else {
			// Discard all the information that we have restored so far
			if ((m_bRestoreMode) && (m_iSavedBytes != m_iRestoredBytes)) {
				// A save point taken during a replay keeps the chars not yet replayed at the
				// front, still queued.
				m_iSavedBytes = m_iSavedBytes - m_iRestoredBytes; // chars left
																	// to
																	// replay
				m_SaveRestoreBuffer.compact();
				m_SaveRestoreBuffer.clear();
				m_iRestoredBytes = 0;
			} else {
				// A buffer over 256 entries is replaced by a 16-entry one; a smaller one is
				// cleared and reused.
				if (m_SaveRestoreBuffer.capacity() > 256) {// drop a buffer
															// that has grown
															// too large
					// initial size should be small...
					m_SaveRestoreBuffer = CharBuffer.allocate(16);
				} else
					m_SaveRestoreBuffer.clear();
				m_iSavedBytes = 0;
				m_iRestoredBytes = 0;
			}
		}
	}

	/**
	 * Returns how many chars will be replayed. When nothing is saved, the call changes nothing.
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
	 * A missing source counts as 0.
	 */
	public int remaining() {
		int xtrabytes = 0;
		if (m_bRestoreMode ) 
				xtrabytes = m_iSavedBytes - m_iRestoredBytes;
		return xtrabytes + ((m_dataSource != null) ? m_dataSource.remaining() : 0);
	}

	/**
	 * Counts UTF-16 units, not code points. A length of 0 or less skips nothing. On underflow it
	 * returns false, and the chars already read stay consumed.
	 */
	public boolean skipChars(int length) {

		try {
			if (length > 0) {
				for (int i = 0; i < length; i++)
					getNextChar16();
			}
		} catch (BufferUnderflowException ux) { // chars read so far
												// stay consumed
			return false;
		}
		return true;
	}

	/**
	 * Only true when the input is marked final and nothing is left to read or replay.
	 */
	public boolean isEndOfInput() {
		return ( (remaining() == 0) && m_isEndofInput);
	}
	
	public void reset() {
		m_SaveRestoreEnabled = false;
		m_bRestoreMode = false;
		m_SaveRestoreBuffer = null;
		m_iSavedBytes = 0;
		m_iRestoredBytes = 0;
	}
	
	// ========================================================================================
		protected class CharInputCharBuffer implements CharInputInternal {
			protected CharBuffer m_CharBuffer;

			public CharInputCharBuffer(CharBuffer bb) {
				super();
				m_CharBuffer = bb;
			}

			@Override
			public char getNextCharImpl() throws BufferUnderflowException {
				return m_CharBuffer.get();
			}

			@Override
			public int remaining() {
				return m_CharBuffer.remaining();
			}
			
		}

		protected interface CharInputInternal {
			char getNextCharImpl() throws BufferUnderflowException;
			int remaining();
		}

}
