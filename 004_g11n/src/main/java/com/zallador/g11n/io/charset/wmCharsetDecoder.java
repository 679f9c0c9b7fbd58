package com.zallador.g11n.io.charset;

import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

/**
Sub-class of the Java class java.nio.charset.CharsetDecoder.
Enables the use of this class to decode user-defined codesets
(Java and non-Java) and supports multiple input formats.
*/

public class wmCharsetDecoder extends CharsetDecoder
{
	protected Charset                 m_Charset;
	protected CodingErrorAction       m_MalformedAction       = CodingErrorAction.REPLACE;
	protected CodingErrorAction       m_UnmappableAction      = CodingErrorAction.REPLACE;
	protected CharsetHelper           m_Helper;
	protected CharacterPipeline       pipeline;

	protected CharOutput              m_Out = new CharOutput();
	protected int                     m_Count = 0;
	protected ByteInput               m_Input = new ByteInput();
	
	protected boolean                 m_bEndTest = false;

	// Used by the read<TYPE>() methods.
	protected CoderResult             lastError;

	/**
	Constructs the wmCharsetDecoder.

	@param charset The java.nio.charset.Charset for the new decoder.
	@param help The helper object for this decoder.
	@param averageCharsPerByte The average characters per byte
	@param maxCharsPerByte The max characters per byte
	*/
	public wmCharsetDecoder(Charset charset, CharsetHelper help, float averageCharsPerByte, float maxCharsPerByte)
	{
		super(charset, averageCharsPerByte, maxCharsPerByte);

		if ( charset == null )
			throw new IllegalArgumentException();
		m_Charset = charset;
		m_Helper = help;
		pipeline = new CharacterPipeline();
	}

	/**
	Decodes the contents of the input byte buffer and stores the characters in the result buffer.
	
	@param in The input buffer.
	@param out The output buffer.
	@return A CoderResult object containing the status	<I>after</I> the method returns.
	*/
	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
	{
		if ( m_bEndTest )
			return CoderResult.UNDERFLOW;
		
		// During the final decode call the base class has already entered its end-of-input state,
		// so the probe returns true only on that call.
		boolean isEndofInput = isEndOfInput();
		m_Input.setInput(in, isEndofInput);
		m_Out.setOutput(out);
		
		while ( m_Input.remaining() > 0 )
		{
			try
			{
				// Check if there is any room left in the output buffer.
				if ( !m_Out.hasRemaining() )
					return CoderResult.OVERFLOW;
				
				// A negative result means the helper stopped without consuming input. The cause is
				// then read from getLastError.
				int consumed = m_Helper.decoderDecode(m_Input, m_Out, false);
				if ( consumed >= 0 )
				{
					m_Count += consumed;
					continue;
				}
				else
				{
					CoderResult r = m_Helper.getLastError();
					// Translate the CoderResult to a Java Exception.
					if ( r.isUnderflow() )
						return 	CoderResult.UNDERFLOW;
					else if ( r.isMalformed() )
						throw new MalformedInputException(r.length());
					else if ( r.isUnmappable() )
						throw new UnmappableCharacterException(r.length());
					else
						return CoderResult.OVERFLOW;
				}
			}
			catch ( UnmappableCharacterException e )
			{
				// IGNORE and REPLACE both skip the bad sequence and keep looping. Only REPORT
				// returns, leaving the input on the bad bytes.
				if ( m_UnmappableAction == CodingErrorAction.IGNORE )
				{
					m_Input.skipBytes(e.getInputLength());
					m_Count += e.getInputLength();
				}
				if ( m_UnmappableAction == CodingErrorAction.REPLACE )
				{
					m_Input.skipBytes(e.getInputLength());
					m_Out.put(replacement());
					m_Count += e.getInputLength();
				}
				if ( m_UnmappableAction == CodingErrorAction.REPORT )
					return CoderResult.unmappableForLength(e.getInputLength());
			}
			catch ( MalformedInputException e )
			{
				if ( m_MalformedAction == CodingErrorAction.IGNORE )
				{
					m_Input.skipBytes(e.getInputLength());
					m_Count += e.getInputLength();
				}
				if ( m_MalformedAction == CodingErrorAction.REPLACE )
				{
					m_Input.skipBytes(e.getInputLength());
					m_Out.put(replacement());
					m_Count += e.getInputLength();
				}
				if ( m_MalformedAction == CodingErrorAction.REPORT )
					return CoderResult.malformedForLength(e.getInputLength());
			}
			catch ( BufferUnderflowException e )
			{
				return CoderResult.UNDERFLOW;
			}
			catch ( BufferOverflowException e )
			{
				return CoderResult.OVERFLOW;
			}
			catch ( CharsetStateChangeNotification e )
			{
				// This should not happen.  Let it pass.
				m_Count += e.getCount();
			}
		}
		return CoderResult.UNDERFLOW;
	}

	/**
	Returns the number of bytes decoded since the count was last read or reset,
	and resets the count.
	@return The number of bytes used in the decoding process.
	*/
	public int getCount()
	{
		// Reading the count also clears it. readField relies on this to add up the bytes consumed
		// per character.
		int temp = m_Count;
		m_Count = 0;
		return temp;
	}

	protected void implOnMalformedInput(CodingErrorAction action)
	{
		m_MalformedAction = action;
	}

	protected void implOnUnmappableCharacter(CodingErrorAction action)
	{
		m_UnmappableAction = action;
	}

	/**
	Resets the decoder.
	*/
	protected void implReset()
	{
		// Skipped during the end-of-input probe, so the helper state and buffered input survive
		// the reset() call made there.
		if ( !m_bEndTest )
		{
			m_Helper.decoderReset();
			m_Count = 0;
			m_Out.reset();
			m_Input.reset();
		}
	}

	/**
	Flushes any remaining data in the input buffer as well as the overflow buffer for
	any remaining characters.
	@param out The output buffer to write the converted data to.
	@return CoderResult.UNDERFLOW if all the input was processed successfully.  Buffer 
	underflow occurred because no more input characters exist in the input buffer.  
	CoderResult.OVERFLOW if still more characters exist in the overflow buffer, 
	in which case you should call flush() again, this time with a new target buffer.
	*/
	protected CoderResult implFlush(CharBuffer out) 
	{
		try 
		{
			if ( m_bEndTest )
				return CoderResult.UNDERFLOW;
			
			m_Out.setOutput(out); 
			boolean allprocessed = false;
			int flush_count = 0;
			
			// The helper is called until it reports that a call flushed nothing, since one call
			// may not drain all buffered input.
			while ( !allprocessed ) 
			{
				try
				{
					flush_count = m_Helper.decoderFlush(m_Input, m_Out);
					allprocessed = (flush_count == 0);
					m_Count += flush_count;
				}
				catch ( UnmappableCharacterException e )
				{
					if ( m_UnmappableAction == CodingErrorAction.IGNORE )
						m_Input.skipBytes(e.getInputLength());
					if ( m_UnmappableAction == CodingErrorAction.REPLACE )			
					{
						m_Input.skipBytes(e.getInputLength());
						m_Out.put(replacement());
					}
					if ( m_UnmappableAction == CodingErrorAction.REPORT )
						return CoderResult.unmappableForLength(e.getInputLength());
				}
				catch ( MalformedInputException e )
				{
					if ( m_MalformedAction == CodingErrorAction.IGNORE )
						m_Input.skipBytes(e.getInputLength());
					if ( m_MalformedAction == CodingErrorAction.REPLACE )
					{
						m_Input.skipBytes(e.getInputLength());
						m_Out.put(replacement());
					}
					if ( m_MalformedAction == CodingErrorAction.REPORT )
						return CoderResult.malformedForLength(e.getInputLength());
				}
			}
			m_Out.flush();
			// Characters that did not fit in out stay in m_Out. OVERFLOW tells the caller to flush
			// again with more room.
			if ( m_Out.hasLeftOverChars() ) 
				return CoderResult.OVERFLOW;
			return CoderResult.UNDERFLOW;
		}
		catch ( BufferOverflowException e ) 
		{
			return CoderResult.OVERFLOW;
		}
	}
	
	/**
	Reads a String from a section of the given byte array.
	@param in The ByteBuffer to read from.
	@param start The start location in the byte array.
	@param length The number of bytes to read.
	@return The CharBuffer that contains the field.
	@exception CharacterCodingException Conversion problem, such as a buffer overflow.
	*/
	public CharBuffer readField(ByteBuffer in, int start, int length) throws CharacterCodingException 
	{
		// start equal to capacity is let through here. ByteBuffer.position still throws if start
		// is past the limit.
		if ( start > in.capacity() )
			throw new IllegalArgumentException();
		in.position(start);
		
		// The length is cut to the bytes left after start, so a too-large length reads to the end
		// of the buffer.
		if ( length > in.remaining() )
			length = in.remaining();
		
		byte [] tmp;
        
		// Needs an array-backed buffer. ByteBuffer.array throws for direct or read-only buffers.
		tmp = in.array();
		
		ByteBuffer src = ByteBuffer.wrap(tmp, in.arrayOffset() + start, length);

		float sizeFactor = maxCharsPerByte();

		// Example: maxCharsPerByte 2.0 and length 10 give room for 20 chars. A zero length
		// gives 0, hence the floor of 1.
		int size = (int) Math.ceil(sizeFactor * length);
		if ( size <= 0 )
			size = 1;

		CharBuffer temp = CharBuffer.allocate(size);
		
		// All decoder state and any characters queued from earlier reads are discarded, so the
		// field is decoded on its own.
		implReset();
		m_Input.reset();
		m_Out.reset();
		pipeline.clear();
		
		m_Input.setInput(src, isEndOfInput());
		m_Out.setOutput(temp);
		
		int count = 0;
		resetCount();
		
		// The loop is bounded by bytes consumed, not characters produced. Each pass adds the bytes
		// used by one read.
		while ( count < length )
		{
			try
			{
				char c = genericReadChar(false);
				if ( c == '\uffff' )
				{
					CoderResult r = getLastError();
					if ( r.isUnderflow() || r.isOverflow() )
					{
						break;
					}
					else if ( r.isMalformed() )
					{
						CodingErrorAction action = malformedInputAction();
						if ( action == CodingErrorAction.IGNORE )
							continue;
						if ( action == CodingErrorAction.REPLACE )
							temp.put('\ufffd');
						else
							throw new MalformedInputException(r.length());						
					}
					else if ( r.isUnmappable() )
					{
						CodingErrorAction action = unmappableCharacterAction();
						if ( action == CodingErrorAction.IGNORE )
							continue;
						if ( action == CodingErrorAction.REPLACE )
							temp.put('\ufffd');
						else
							throw new UnmappableCharacterException(r.length());
					}
				}
				else
					// We got a valid character.  Add it to our buffer.
					temp.put(c);
			}
			catch ( CharsetStateChangeNotification notification )
			{
				// Since we're not stopping on state changes, we won't get here.
			}
			count += getCount();
		}
		
		// flip sets the limit to the chars written and the position to 0.
		temp.flip();
		return temp;
	}

	/**
	Resets the counter in the decoder.
	*/
	public void resetCount()
	{
		m_Count = 0;
	}
	
	/**
	Reads the next character from an input ByteBuffer.
	@param in The input ByteBuffer.
	@param stopOnStateChange Return if there is a state change.
	@return The next character, or '\uffff' if there was
	        an error (such as end-of-input was reached) or stopOnStateChange is true and a state change
	        occurred.  If <code>stopOnStateChange<code> is <code>false<code> and a state
	        change occurs this method return '\uffff' if end-of-input was reached			
	@exception CharacterCodingException Conversion problem, such as a 
			   buffer overflow.
	@exception CharsetStateChangeNotification Indicates the charset state changed.  Only
			   occurs when called with stopOnStateChange set to true.
	*/
	public char readChar(ByteBuffer in, boolean stopOnStateChange) throws CharacterCodingException, CharsetStateChangeNotification
	{
		m_Input.setInput(in, isEndOfInput());
		return genericReadChar(stopOnStateChange);
	}

	/**
	Reads the next character from an input InputStream.
	@param is The input stream.
	@return The next character, or '\uffff' if there was
	        an error (such as end-of-input was reached).
	@exception CharacterCodingException Conversion problem, such as a 
			   buffer overflow.
	*/
	public char readChar(InputStream is) throws CharacterCodingException
	{
		try
		{
			return readChar(is, false);
		}
		catch ( CharsetStateChangeNotification e )
		{
			// Since we have set stopOnStateChange to false, we will never get this exception.
			lastError = CoderResult.malformedForLength(e.getCount());
			return '\uffff';
		}
	}

	/**
	Reads the next character from an input InputStream.
	@param in The input stream.
	@param stopOnStateChange Return if there is a state change.
	@return The next character, or '\uffff' if there was
	        an error (such as end-of-input was reached) or stopOnStateChange is true and a state change
	        occurred.  If <code>stopOnStateChange<code> is <code>false<code> and a state
	        change occurs this method return '\uffff' if end-of-input was reached
	@exception CharacterCodingException Conversion problem, such as a 
			   buffer overflow.
	@exception CharsetStateChangeNotification Indicates the charset state changed.  Only
			   occurs when called with stopOnStateChange set to true.
	*/
	public char readChar(InputStream in, boolean stopOnStateChange) throws CharacterCodingException, CharsetStateChangeNotification
	{
		m_Input.setInput(in, isEndOfInput());
		return genericReadChar(stopOnStateChange);
	}

	/**
	Workhorse method for all the readChar() methods, thus it expects that the input has been set
	already.
	@param stopOnStateChange Return if there is a state change.
	@return The next character, or '\uffff' if there was
	        an error (such as end-of-input was reached) or stopOnStateChange is true and a state change
	        occurred.  If <code>stopOnStateChange<code> is <code>false<code> and a state
	        change occurs this method return '\uffff' if end-of-input was reached
	@exception CharacterCodingException Conversion problem, such as a 
			   buffer overflow.
	@exception CharsetStateChangeNotification Indicates the charset state changed.  Only
			   occurs when called with stopOnStateChange set to true.
	*/
	private char genericReadChar(boolean stopOnStateChange) throws CharacterCodingException, CharsetStateChangeNotification
	{
		// One helper call can yield several characters. The extras wait in the pipeline and are
		// handed out one per call before any more input is decoded.
		if ( pipeline.pipelineNotEmpty() )
		{
			return pipeline.popPipeline();
		}

		// Create an internal buffer.
		CharBuffer internal = CharBuffer.allocate(256);
		m_Out.setOutput(internal);

		int consumed = 0;
			
		try
		{
			while ( m_Input.remaining() > 0)
			{
				// Check if we have any space left in our internal buffer.
				if ( !m_Out.hasRemaining() )
				{
					lastError = CoderResult.OVERFLOW;
					return '\uffff';
				}
				
				// Transform the character(s).
				try
				{
					consumed = m_Helper.decoderDecode(m_Input, m_Out, stopOnStateChange);
				}
				catch (CharsetStateChangeNotification e )
				{
					// Set count before leaving..
					m_Count += e.getCount();
					// With stopOnStateChange false a state change only adds its bytes to the
					// count, and decoding goes on until a character is produced or the input runs
					// out.
					if ( stopOnStateChange )
						throw e;
					else
						// Keep converting until a character is produced or the input runs out.
						continue;
				}
				if ( consumed < 0 )
				{
					CoderResult r = m_Helper.getLastError();
					if ( r == null )
						return '\uffff';
					if ( r.isUnderflow() )
					{
						lastError = CoderResult.UNDERFLOW;
						return '\uffff';
					}
					else if ( r.isMalformed() )
					{
						if ( m_MalformedAction == CodingErrorAction.IGNORE )
						{
							m_Input.skipBytes(r.length());
							m_Count += r.length();						
							// IGNORE goes on to read the next character in the same loop.
							continue;
						}
						if ( m_MalformedAction == CodingErrorAction.REPLACE )
						{
							m_Input.skipBytes(r.length());
							// The replacement string is queued like decoded output, so its first
							// char is returned now and the rest on later calls.
							pipeline.addToPipeline(replacement());
							m_Count += r.length();						
							return pipeline.popPipeline();
						}
						if ( m_MalformedAction == CodingErrorAction.REPORT )
						{
							lastError = r;
							return '\uffff';
						}
					}
					else if ( r.isUnmappable() )
					{
						if ( m_UnmappableAction == CodingErrorAction.IGNORE )
						{
							m_Input.skipBytes(r.length());
							m_Count += r.length();						
							continue;
						}
						if ( m_UnmappableAction == CodingErrorAction.REPLACE )
						{
							m_Input.skipBytes(r.length());
							pipeline.addToPipeline(replacement());
							m_Count += r.length();						
							return pipeline.popPipeline();
						}
						if ( m_UnmappableAction == CodingErrorAction.REPORT )
						{
							lastError = r;
							return '\uffff';
						}
					}
					else
					{
						lastError = CoderResult.OVERFLOW;
						return '\uffff';
					}
				}
			
				// At this point Helper.decoderDecode() returned characters.
				m_Count += consumed;
	
				// flip limits the read to the chars the helper just wrote.
				internal.flip();
				while ( internal.position() < internal.limit() )
				{
					pipeline.addToPipeline(internal.get());
				}
				// If we get here then there is no error so the pipeline has characters
				// in it.
				return pipeline.popPipeline();
			}
	
			// No input left to decode.
			lastError = CoderResult.UNDERFLOW;
			return '\uffff';
		}
		// This means we ran out of room in the input ByteBuffer.
		catch ( BufferUnderflowException e )
		{
			lastError = CoderResult.UNDERFLOW;
			return '\uffff';
		}
		// This means we ran out of room in our internal CharBuffer.
		catch ( BufferOverflowException e )
		{
			lastError = CoderResult.OVERFLOW;
			return '\uffff';
		}
	}
	
	/**
	If readChar() is called and returns an end-of-input indicator we can check the result of this
	method to find out why.
	@return The last error.
	*/
	public CoderResult getLastError()
	{
		return lastError;
	}

	protected boolean isEndOfInput()
	{
		// Probe for end of input. CharsetDecoder.flush only succeeds once decode has been called
		// with endOfInput set, so a thrown IllegalStateException means more input may follow.
		// While m_bEndTest is set, implFlush, implReset and decodeLoop return at once, so the
		// probe changes no helper state and writes nothing to the null buffer.
		m_bEndTest = true;
		try
		{
			flush(null);
		}
		catch ( Exception e )
		{
			m_bEndTest = false;
			return false;
		}
		// The probe flush may have moved the decoder into its flushed state. Resetting and then
		// decoding an empty final buffer puts it back into the end-of-input state, so the caller's
		// own flush still succeeds.
		reset();
		decode(ByteBuffer.allocate(0), null, true);
		m_bEndTest = false;
		return true;
	}
}
