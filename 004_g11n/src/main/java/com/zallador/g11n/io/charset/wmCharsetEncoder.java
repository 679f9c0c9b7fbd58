package com.zallador.g11n.io.charset;

import com.zallador.g11n.ui.DEBUG;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

/**
 * Note: this class is not thread safe
 */
public class wmCharsetEncoder extends CharsetEncoder
{
	private char padChar = ' ';
	/**
	 * count holds the number of converted bytes since the last
	 * call of getCount.
	 */
	protected int m_Count = 0;
	/**
	 * Padding bytes written by encodeToBytes since the last getPadByteCount. Also read-and-clear.
	 */
	protected int m_padCount = 0;

	protected ByteOutput m_Out = new ByteOutput();
	protected CharInput m_In = new CharInput();
	/**
	 * While set, implReset and encodeLoop do nothing, so the reset() and encode() calls inside
	 * implFlush cannot clear helper state or pending bytes. It stays set until implFlush returns
	 * UNDERFLOW; an OVERFLOW return leaves it set.
	 */
	protected boolean m_bFlushBugWorkAround = false;
	/**
	 * Set only during isEndOfInput. It has the same effect on implReset and encodeLoop, and makes
	 * implFlush return UNDERFLOW at once.
	 */
	protected boolean m_bEndTest = false;

	protected CharsetHelper m_Helper;

	/**
	 * Creates an encoder for the given charset that delegates the
	 * conversion to the supplied helper.
	 */
	public wmCharsetEncoder(
		Charset p_Charset,
		CharsetHelper help,
		float p_avBytesPerChar,
		float p_maxBytesPerChar,
		byte[] p_replacement)
	{
		super(p_Charset, p_avBytesPerChar, p_maxBytesPerChar, p_replacement);
		m_Helper = help;
	}

	protected void implReset()
	{
		// Skipped for the reset() calls made by implFlush and isEndOfInput. Those only move the
		// base class state and must keep helper state, counters and pending bytes.
		if (!m_bFlushBugWorkAround && !m_bEndTest)
		{
			m_Helper.encoderReset();
			m_Count = 0;
			m_padCount = 0;
			m_Out.reset();
			m_In.reset();
		}
	}

	/**
	 * Returns true if further calls to encode would
	 * result in the determination of the end of input
	 * @return boolean true if further calls to encode would
	 * result in the determination of the end of input
	 */
	protected boolean isEndOfInput()
	{
		// CharsetEncoder.flush throws IllegalStateException unless the last step of the current
		// operation was encode with endOfInput true, or flush. encodeLoop is not given endOfInput,
		// so this probe recovers it. m_bEndTest turns the nested implFlush into a no-op.
		m_bEndTest = true;
		try
		{
			flush(null);
		}
		catch (Exception e)
		{
			m_bEndTest = false;
			return false;
		}
		// The successful flush moved the base class past end of input. reset() plus an empty
		// end-of-input encode put it back, so the caller's encode sequence stays legal. implReset
		// does nothing and encodeLoop returns at once while m_bEndTest is set.
		reset();
		encode(CharBuffer.allocate(0), null, true);
		m_bEndTest = false;
		return true;
	}

	/**
	 * checks if character can be encoded by the current 
	 * character set (codepage)
	 * @param c integer representing a unicode character
	 * @return boolean: returns true if the character can be converted
	 * false if it cannot be converted
	 */
	public boolean canEncode(int c)
	{
		return m_Helper.encoderCanEncode(getCharInputFromChar(c));
	}
	/**
	 * checks if character can be encoded by the current 
	 * character set (codepage)
	 * @param c character to test
	 * @return boolean: returns true if the character can be converted
	 * false if it cannot be converted
	 */
	public boolean canEncode(char c)
	{
		return m_Helper.encoderCanEncode(getCharInputFromChar(c));
	}

	/**
	 * @param c integer representing a character
	 * @return CharInput with the 'c' character as the only character
	 */
	public CharInput getCharInputFromChar(int c)
	{
		CharInput ci = new CharInput();
		CharBuffer cb;
		// Values above 0xFFFF become a surrogate pair. Example: for 0x1F600, 0x1F600 - 0x10000 =
		// 0xF600, high = 0xD800 + (0xF600 >> 10) = 0xD83D, low = 0xDC00 + (0x1F600 & 0x3FF) =
		// 0xDE00.
		if (c <= 0x0ffff)
		{
			cb = CharBuffer.allocate(1);
			cb.put((char) c);
		}
		else
		{
			//supplementary character: store it as a surrogate pair
			cb = CharBuffer.allocate(2);
			cb.put((char) (0x0d800 + ((c - 0x10000) >> 10)));
			cb.put((char) (0x0dc00 + (c & 0x03ff)));
		}
		cb.flip();
		// The single character is marked as end of input, so the helper treats it as complete.
		ci.setInput(cb, true);
		return ci;
	}

	/**
	 * Returns the number of bytes converted from character 
	 * count since the last call of getCount()
	 * @return the number of bytes converted from character since the 
	 * last call of getCount()
	 */
	public int getCount()
	{
		// Read-and-clear: a second call with no encoding in between returns 0.
		int t = m_Count;
		m_Count = 0;
		return t;
	}

	/**
	 * sets the pad character that is used for padding, 
	 * to ch and checks if the character set supports
	 * the supplied character
	 * 
	 * @param ch the new pad character
	 * @throws IllegalArgumentException if the supplied character is not a representable character
	 */
	public void setPadChar(char ch) throws IllegalArgumentException
	{
		int bytesRequired = 0;

		bytesRequired += m_Helper.encoderGetOutputSize(getCharInputFromChar(ch), false);

		int minBytesForEncoding = m_Helper.getMinBytesPerChar();

		// Accepted when the character encodes to exactly one byte or to the charset's minimum
		// bytes per character. With a minimum of 2, a 2-byte character is accepted, while a 4-byte
		// one throws and padChar is unchanged.
		if (bytesRequired == 1)
		{
			padChar = ch;
		}
		else
		{
			if (bytesRequired == minBytesForEncoding)
			{
				padChar = ch;
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * return the unicode/UCS-2 representation of the padding character. 
	 * @return char containing the character used for padding.
	 */
	public char getPadChar()
	{
		return padChar;
	}

	/**
	 * return the byte representation, in the current encoding, of the 
	 * padding character. Beware,this method may return the default byte 
	 * (0x00) as padding!
	 * @return byte containing the character used for padding, in the current
	 * encoding.
	 */
	public byte getPadByte()
	{
		byte[] temp = getPadBytes();
		// getPadBytes returns at least one element, so index 0 exists.
		return temp[0];
	}

	/**
	 * return the byte representation, in the current encoding, of the 
	 * padding character. Beware,this method may return the default byte 
	 * array {0x00} as padding!
	 * @return byte[] containing the character used for padding, in the current
	 * encoding.
	 */
	public byte[] getPadBytes()
	{
		try
		{
			// There is room for only one byte, so a returned array always has one element: the
			// first encoded byte, or 0x00 on the caught failures.
			ByteBuffer tmp = ByteBuffer.allocate(1);
			ByteOutput out = new ByteOutput();
			out.setOutput(tmp);
			m_Helper.encoderEncode(getCharInputFromChar(padChar), false, out);
			return tmp.array();
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
			return new byte[] { 0x00 };
		}
		catch (UnmappableCharacterException e)
		{
			return new byte[] { 0x00 };
		}
		catch (MalformedInputException e)
		{
			return new byte[] { 0x00 };
		}
	}

	protected CoderResult implFlush(ByteBuffer out)
	{
		// Probe from isEndOfInput: report nothing to write and leave all state alone.
		if (m_bEndTest)
		{
			return CoderResult.UNDERFLOW;
		}
		m_bFlushBugWorkAround = true;
		try
		{
			// Bytes an earlier encodeLoop could not fit are written first, then the helper's own
			// trailing bytes.
			m_Out.setOutput(out);
			m_Out.flush();
			m_Helper.encoderFlush(m_Out);
			// Output is full with bytes still pending. OVERFLOW makes the caller drain out and
			// call flush again. The reset and empty encode keep the base class where flush is
			// allowed, and the flag, still set, protects the pending bytes.
			if (m_Out.hasLeftOverBytes())
			{
				//only a partial set of bytes could be written => must call encode again ...
				reset();
				encode(CharBuffer.allocate(0), null, true);
				//we also need to make sure there is not endOfInput condition after this...
				//so return OVERFLOW because we want the next two calls to implFlush to output more bytes
				//so the filled up out buffer will be written by the calling function
				return CoderResult.OVERFLOW;
			}
		}
		catch (BufferUnderflowException e)
		{
			//nothing more to flush, finish below
		}
		catch (BufferOverflowException boe)
		{
			//must make sure the memory buffer moves along
			reset();
			encode(CharBuffer.allocate(0), null, true);
			//we also need to make sure there is not endOfInput condition after this...
			//so return OVERFLOW because we want the next two calls to implFlush to output more bytes
			//so the filled up out buffer will be written by the calling function
			return CoderResult.OVERFLOW;
		}
		//must make sure the memory buffer moves along
		reset();
		// After a completed flush, the base class is again put back at end of input before the
		// flag is cleared, so a further flush stays legal.
		encode(CharBuffer.allocate(0), null, true);
		m_bFlushBugWorkAround = false;
		return CoderResult.UNDERFLOW;
	}

	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out)
	{
		// Nested encode calls from implFlush and isEndOfInput land here and must consume nothing.
		if (m_bFlushBugWorkAround || m_bEndTest)
		{
			return CoderResult.UNDERFLOW;
		}

		// Recovers the endOfInput argument the caller passed to encode, which CharsetEncoder does
		// not hand to encodeLoop.
		boolean isEndofInput = isEndOfInput();

		m_In.setInput(in, isEndofInput);
		m_Out.setOutput(out);

		if (m_Out.flush() == false)
		{
			//pending bytes from the last call did not fit into out
			return CoderResult.OVERFLOW;
		}

		int bytesWritten;

		while (true)
		{
			try
			{
				//Note: MUST be called with fFlush true to guarantee same
				//result of one-time encode and multiple encodes 
				bytesWritten = m_Helper.encoderEncode(m_In, true, m_Out);
				if (m_Out.hasLeftOverBytes())
				{
					//only a partial set of byte could be written, let buffer grow used by calling code
					return CoderResult.OVERFLOW;
				}
				// A negative count means the helper failed, and its last error picks the exception
				// path below.
				if (bytesWritten < 0)
				{
					CoderResult r = m_Helper.getLastError();
					if (r.isMalformed())
					{
						throw new MalformedInputException(r.length());
					}
					if (r.isUnmappable())
					{
						throw new UnmappableCharacterException(r.length());
					}
					continue;
				}
				m_Count += bytesWritten;
			}
			catch (MalformedInputException e)
			{
				// IGNORE and REPLACE step past the bad input with skipNextChar32 and retry. REPORT
				// returns the length given by restorePosition.
				if (malformedInputAction() == CodingErrorAction.IGNORE)
					m_In.skipNextChar32();
				if (malformedInputAction() == CodingErrorAction.REPLACE)
				{
					m_In.skipNextChar32();
					m_Count += m_Helper.encoderWriteReplacement(m_Out, replacement());
				}
				if (malformedInputAction() == CodingErrorAction.REPORT)
				{
					return CoderResult.malformedForLength(m_In.restorePosition());
				}
			}
			catch (UnmappableCharacterException e)
			{
				if (unmappableCharacterAction() == CodingErrorAction.IGNORE)
					m_In.skipNextChar32();
				if (unmappableCharacterAction() == CodingErrorAction.REPLACE)
				{
					m_In.skipNextChar32();
					m_Count += m_Helper.encoderWriteReplacement(m_Out, replacement());
				}
				if (unmappableCharacterAction() == CodingErrorAction.REPORT)
				{
					return CoderResult.unmappableForLength(m_In.restorePosition());
				}
			}
			catch (BufferOverflowException e)
			{
				return CoderResult.OVERFLOW;
			}
			catch (BufferUnderflowException e)
			{
				//underflow could occur on the out buffer
				//or on the in buffer.
				return CoderResult.UNDERFLOW;
			}
		}
	}

	/**
	 * Returns the number of bytes written to achieve a fixed field encoding
	 * since the last call of getPadByteCount()
	 * @return the number of bytes written to achieve a fixed field encoding
	 * since the last call of getPadByteCount()
	 */
	public int getPadByteCount()
	{
		int c = m_padCount;
		m_padCount = 0;
		return c;
	}

	/**
	 * Encodes String src into charset and constraints the result to length
	 * bytes in target starting from target[targetStart]
	 * @param src String to be encoded
	 * @param target byte array in which the encoded result is stored
	 * @param targetStart int starting position in target of the encoded result
	 * @param endOfInput boolean indicationg the end of in
	 */
	public CoderResult encodeToBytes(
		String src,
		byte[] target,
		int targetStart,
		int length,
		boolean endOfInput)
	{
		// Zero or negative lengths become 0. With a null or empty src the whole field is padding.
		if (length < 1)
			length = 0;
		if (null == src)
			src = "";

		// targetStart may equal target.length only with length 0. Example: a 10-byte target with
		// targetStart 4 accepts length up to 6 and rejects 7.
		if ((targetStart < 0) || (targetStart > target.length))
		{
			throw new IllegalArgumentException();
		}
		if (targetStart + length > target.length)
		{
			throw new IllegalArgumentException();
		}

		boolean endofFieldReached = false;
		boolean flushing = false;

		// Writing is limited to target[targetStart] through target[targetStart + length - 1].
		ByteBuffer out = ByteBuffer.wrap(target, targetStart, length);
		CharBuffer in = CharBuffer.wrap(src);

		//the number of byte written so far
		int written = 0;

		m_Out.setOutput(out);

		// ci is always marked as end of input, whatever endOfInput says. endOfInput only decides
		// how an underflow is treated.
		CharInput ci = new CharInput();
		ci.setInput(in, true);
		//under these conditions we are not finished...
		//ci.remaining() > 0                -> must keep writing bytes
		//endofFieldReached == false        -> do not remove if else below
		while ((ci.remaining() > 0) && (endofFieldReached == false))
		{
			try
			{
				//check if possibly more bytes have to be written than allowed
				//only if ci is in the process of outputting ALL the bytes for the LAST
				//char inside ci (happens)
				if ((flushing == false) && (written + m_Helper.encoderGetOutputSize(ci, true)) > length)
				{
					//we are done
					//nothing more can be written
					//fill the field with padding bytes

					//ci has probably not yet count down the remaining bytes
					//so we shouldn't touch it
					//using guessbytes instead
					m_Count += written;
					// Example: length 8, written 3 and a predicted 6 bytes for what ci still holds
					// gives 9 > 8. Encoding stops, pending bytes are flushed, and the rest of the
					// field becomes padding.
					endofFieldReached = true;
					//fall through so the remaining data is flushed
				}
				else
				{
					//no overflow => ok 

					//this is typically only be called once...
					//but if a buffer just fits
					//it will be called more times to actually flush
					if (flushing == false)
					{
						int realNbOfBytes = m_Helper.encoderEncode(ci, true, m_Out);
						if (realNbOfBytes >= 0)
						{
							//some bytes could be encoded
							//read them
							written += realNbOfBytes;
						}
						else
						{
							CoderResult r = m_Helper.getLastError();
							if (r.isMalformed())
							{
								throw new MalformedInputException(r.length());
							}
							if (r.isUnmappable())
							{
								throw new UnmappableCharacterException(r.length());
							}
						}
					}
				}

				//only flush once the input is used up, the field is full
				//or the output ran out before; flushing earlier would
				//write the same bytes twice
				if (flushing || ci.remaining() == 0 || endofFieldReached)
				{
					int flush = m_Helper.encoderFlush(m_Out);
					if (flush >= 0)
					{
						written += flush;
					}
					else
					{
						return CoderResult.OVERFLOW;
					}
				}
			}
			catch (MalformedInputException e)
			{
				if (malformedInputAction() == CodingErrorAction.IGNORE)
					ci.skipNextChar32();
				if (malformedInputAction() == CodingErrorAction.REPLACE)
				{
					// The replacement is limited to the bytes still free in the field.
					written += m_Helper.encoderWriteReplacement(
						m_Out,
						replacement(),
						length - written);
					ci.skipNextChar32();
				}
				if (malformedInputAction() == CodingErrorAction.REPORT)
				{
					// The reported length comes from the exception, not from ci's position.
					return CoderResult.malformedForLength(e.getInputLength());
				}
			}
			catch (UnmappableCharacterException e)
			{
				if (unmappableCharacterAction() == CodingErrorAction.IGNORE)
					ci.skipNextChar32();
				if (unmappableCharacterAction() == CodingErrorAction.REPLACE)
				{
					written += m_Helper.encoderWriteReplacement(
						m_Out,
						replacement(),
						length - written);
					ci.skipNextChar32();
				}
				if (unmappableCharacterAction() == CodingErrorAction.REPORT)
				{
					return CoderResult.unmappableForLength(e.getInputLength());
				}
			}
			catch (BufferOverflowException e)
			{
				m_Count += written;
				return CoderResult.OVERFLOW;
			}
			catch (BufferUnderflowException e)
			{
				//underflow could occur on the out buffer
				//or on the in buffer.
				if (endOfInput && ci.remaining() == 0)
				{
					//underflow on the in buffer
					//=> we are done...
					//no more chars can be converted
					//finish encoding
					m_Count += written;
					return CoderResult.UNDERFLOW;
				}
				//nothing bad happened...we just used up our outBuffer....
				//set the flag for next time....
				flushing = true;
			}
			catch (IndexOutOfBoundsException bounds)
			{
				bounds.printStackTrace();
				m_Count += written;
				return CoderResult.OVERFLOW;
			}
		}

		if (!endofFieldReached)
		{
			m_Count += written;
		}
		// write the rest of the allocated size with fill chars
		int tmp = m_Helper.encoderWritePadding(m_Out, padChar, length - written);

		// A negative padding count returns the helper's last error, and nothing is added to the
		// counters.
		if (tmp < 0)
		{
			return m_Helper.getLastError();
		}
		else
		{
			m_padCount += tmp;
			m_Count += tmp;
		}

		//remaining chars should only be fill-up chars
		//if require output = true is first parmeter to encoderGetOutputSize
		if (in.remaining() > 0)
		{
			// Input left over means the field was too small. Padding was still written, and
			// OVERFLOW tells the caller not all of src was encoded.
			return CoderResult.OVERFLOW;
		}
		// success
		else
			return CoderResult.UNDERFLOW;
	}

	/**
	 * Encodes CharBufer in into charset and constraints the result to length
	 * bytes in out starting from out.position()
	 * @param in CharBuffer to be encoded
	 * @param out ByteBuffer in which the encoded result is stored
	 * @param start int starting position in out of the encoded result
	 * @param endOfInput boolean indicationg the end of in
	 */
	public CoderResult encodeToBytes(
		CharBuffer in,
		ByteBuffer out,
		int start,
		int length,
		boolean endOfInput)
	{
		// Same rules as the String form; a null in is treated as empty.
		if (length < 1)
			length = 0;
		if (null == in)
			in = CharBuffer.wrap("");

		// Example: with capacity 20, start 5 allows length up to 15.
		if ((start < 0) || (start > out.capacity()))
		{
			throw new IllegalArgumentException();
		}
		if (length > out.capacity())
		{
			throw new IllegalArgumentException();
		}
		else if ((length < 0) || (start + length > out.capacity()))
		{
			throw new IllegalArgumentException();
		}

		boolean endofFieldReached = false;
		boolean flushing = false;

		//the number of byte written so far
		int written = 0;

		//restrict out buffer to what we can use
		//but start at the specified position.
		out.position(start);
		// The caller's buffer keeps these changes. With start 5 and length 10, output goes to
		// positions 5 to 14 and the limit stays 15 after return.
		out.limit(start + length);
		m_Out.setOutput(out);

		CharInput ci = new CharInput();
		ci.setInput(in, true);
		//under these conditions we are not finished...
		//ci.remaining() > 0                -> must keep writing bytes
		//endofFieldReached == false        -> do not remove if else below
		while ((ci.remaining() > 0) && (endofFieldReached == false))
		{
			try
			{
				//check if possibly more bytes have to be written than allowed
				//only if ci is in the process of outputting ALL the bytes for the LAST
				//char inside ci (happens)
				if ((flushing == false) && (written + m_Helper.encoderGetOutputSize(ci, true)) > length)
				{
					//we are done
					//nothing more can be written
					//fill the field with padding bytes

					//ci has probably not yet count down the remaining bytes
					//so we shouldn't touch it
					//using guessbytes instead
					m_Count += written;
					endofFieldReached = true;
					//fall through so the remaining data is flushed
				}
				else
				{
					//no overflow => ok 

					//this is typically only be called once...
					//but if a buffer just fits
					//it will be called more times to actually flush
					if (flushing == false)
					{
						int realNbOfBytes = m_Helper.encoderEncode(ci, true, m_Out);
						if (realNbOfBytes >= 0)
						{
							//some bytes could be encoded
							//read them
							written += realNbOfBytes;
						}
						else
						{
							CoderResult r = m_Helper.getLastError();
							if (r.isMalformed())
							{
								throw new MalformedInputException(r.length());
							}
							if (r.isUnmappable())
							{
								throw new UnmappableCharacterException(r.length());
							}
						}
					}
				}

				//only flush once the input is used up, the field is full
				//or the output ran out before; flushing earlier would
				//write the same bytes twice
				if (flushing || ci.remaining() == 0 || endofFieldReached)
				{
					int flush = m_Helper.encoderFlush(m_Out);
					if (flush >= 0)
					{
						written += flush;
					}
					else
					{
						return CoderResult.OVERFLOW;
					}
				}
			}
			catch (MalformedInputException e)
			{
				if (malformedInputAction() == CodingErrorAction.IGNORE)
					ci.skipNextChar32();
				if (malformedInputAction() == CodingErrorAction.REPLACE)
				{
					written += m_Helper.encoderWriteReplacement(
						m_Out,
						replacement(),
						length - written);
					ci.skipNextChar32();
				}
				if (malformedInputAction() == CodingErrorAction.REPORT)
				{
					return CoderResult.malformedForLength(e.getInputLength());
				}
			}
			catch (UnmappableCharacterException e)
			{
				if (unmappableCharacterAction() == CodingErrorAction.IGNORE)
					ci.skipNextChar32();
				if (unmappableCharacterAction() == CodingErrorAction.REPLACE)
				{
					written += m_Helper.encoderWriteReplacement(
						m_Out,
						replacement(),
						length - written);
					ci.skipNextChar32();
				}
				if (unmappableCharacterAction() == CodingErrorAction.REPORT)
				{
					return CoderResult.unmappableForLength(e.getInputLength());
				}
			}
			catch (BufferOverflowException e)
			{
				m_Count += written;
				return CoderResult.OVERFLOW;
			}
			catch (BufferUnderflowException e)
			{
				//underflow could occur on the out buffer
				//or on the in buffer.
				if (endOfInput && ci.remaining() == 0)
				{
					//underflow on the in buffer
					//=> we are done...
					//no more chars can be converted
					//finish encoding
					m_Count += written;
					return CoderResult.UNDERFLOW;
				}
				//nothing bad happened...we just used up our outBuffer....
				//set the flag for next time....
				flushing = true;
			}
			catch (IndexOutOfBoundsException bounds)
			{
				bounds.printStackTrace();
				m_Count += written;
				return CoderResult.OVERFLOW;
			}
		}

		if (!endofFieldReached)
		{
			m_Count += written;
		}
		// write the rest of the buffer with fill chars
		int tmp = m_Helper.encoderWritePadding(m_Out, padChar, length - written);

		if (tmp < 0)
		{
			return m_Helper.getLastError();
		}
		else
		{
			m_padCount += tmp;
			m_Count += tmp;
		}

		//remaining chars should only be fill-up chars
		//if require output = true is first parmeter to encoderGetOutputSize
		if (in.remaining() > 0)
		{
			return CoderResult.OVERFLOW;
		}
		// success
		else
			return CoderResult.UNDERFLOW;
	}

	/**
	 * Tells whether the given byte array is a legal replacement value for this encoder.
	 *
	 * A replacement is legal if, and only if, it is a legal sequence of bytes in this encoder's charset; that is, it is either empty or else it can be decoded into a sequence of one or  more valid characters.
	 * 
	 * An empty replacement is always legal.
	 * @param repl the replacement to verify
	 * @return boolean true, if the given byte array is a legal replacement value for this encoder
	 */
	public boolean isLegalReplacement(byte[] repl)
	{
		try
		{
			Charset charset = charset();
			CharsetDecoder decoder = charset.newDecoder();
			// Any failure while decoding, including a malformed or unmappable sequence under
			// REPORT, makes the replacement illegal. An empty array decodes to nothing and passes.
			decoder.onMalformedInput(CodingErrorAction.REPORT);
			decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			decoder.decode(ByteBuffer.wrap(repl));
			return true;
		}
		catch (Exception e)
		{
			if (DEBUG.VALUE())
			{
				e.printStackTrace();
			}
			return false;
		}
	}
}
