package com.zallador.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

/**
 * Helper class for accessing encoders and decoder data for all simple charsets
 */
public class CharsetHelperSimple extends CharsetHelper {
    /**
     * Implementation of abstract method of parent class
     */
    protected void initImpl(CharsetData charsetData) {
        // m_NtoMMap may be null; every encoder method checks it before use, and the
        // single-code-point map is always consulted as the fallback.
        m_UnicodeMap = charsetData.getEncodeMap();
        m_DecodeStateTable = charsetData.getDecodeStateTable();
        m_NtoMMap = charsetData.getNtoMMap();
    }
    /**
     * Encodes one (possibly multi-byte) character and writes the resulting bytes
     * to the byte output. Unmappable characters lead to an exception, as well as
     * running out of input in the middle of a multi-byte character if endOfInput
     * is not set. This allows a continuous unchangeable input to be tested on
     * encoding boundaries, without having to know anything about how many bytes
     * a character will need in the given encoding.
     *
     * @param in input data
     * @param EndOfInput true if input buffer is at end of input or not
     * @param out output, result data
     * @return int number of bytes written to the output
     * @throws BufferUnderflowException	input is at end and not end of input
     * @throws MalformedInputException input invalid
     * @throws UnmappableCharacterException invalid character in input
     */
    public int encoderEncode(CharInput in, boolean EndOfInput, ByteOutput out)
            throws UnmappableCharacterException, MalformedInputException, BufferUnderflowException {
        	// Saved before any lookup so the input can be rewound when no n-to-M entry matches and
        	// when the single code point is unmappable.
        	in.savePosition();
        	
        	if (m_NtoMMap != null) {
        		ByteBuffer bb = m_NtoMMap.getBytes(in);
        		// Capacity 0 means no n-to-M entry starts here; capacity is also the byte count
        		// returned, so it must equal the bytes the buffer holds.
        		if (bb.capacity() != 0) {	// first try to find a nToM map entry
        			out.put(bb);
        			return bb.capacity();
        		}
        		// Rewind so the single-code-point path rereads the characters the n-to-M lookup
        		// consumed.
        		in.restorePosition();
        	} 
            

			int ch32 = in.getNextChar32();
			try {
            	return m_UnicodeMap.getBytes(ch32, out); 
			}
			catch (UnmappableCharacterException e) {
				// if anything goes wrong, restore the position again
				in.restorePosition();
				throw e;
			}
    }
    /**
     * Tests whether the current input character or code point can be encoded.
     * Does not change the position of the input buffer.
     *
     * @param in input, to test next char for
     * @return boolean true if character can be encoded
     * @throws  BufferUnderflowException	if input is at end of the buffer but not at end of input
     */
    public boolean encoderCanEncode(CharInput in) throws BufferUnderflowException {
    	// n-to-M entries take precedence over single code points; on a match the position is
    	// restored so the input is left unchanged.
    	if (m_NtoMMap != null) {
    		try {
    			in.savePosition();
    			ByteBuffer bb = m_NtoMMap.getBytes(in);
    			if (bb.capacity() != 0) {	// first try to find a nToM map entry
    				in.restorePosition();
    				return true;
    			}
    		}
    		catch (BufferUnderflowException e) {
    			// we have less buffered input than we need
    			// to find a long match, but if the input buffer
    			// is actually at the end of input, we can fall 
    			// back to the shorter original match searched later on
    			// and still have a correct result
    			if (!in.isEndOfInput()) {
    				in.restorePosition();
    				throw e;
    			}
				in.restorePosition();
			}
    	}
    	
		// Peeks without advancing; 0xFFFF here means end of input, as in encoderGetOutputSize, so
		// there is nothing to encode.
		int ch32 = in.lookUpNextChar();
		if (ch32 == 0xFFFF)
			return false;
		return m_UnicodeMap.canEncode(ch32);
    }
    /**
     * Tests whether a character would be written to the output and, if so,
     * computes the number of bytes this character would occupy in byte
     * output. This method does not change the position of the input buffer.
     * <p>
     * Rules: 	*  -1 is returned, if current value in input buffer is not mapped
     * 			*  BufferUnderflowException is thrown if the end of input is not yet
     * 				reached and a longer nToM match cannot be decided on the
     * 				buffered input - more data could change this! 
     *
     * @param in input, to test next char for
     * @param endOfInput boolean, true if in contains all remaining characters of the unicode parser
     * @return number of bytes that would be written by encoder into byte output, -1 if not mapped
     * @throws 	BufferUnderflowException if input is at end of the buffer but not at end of input
     */
	public int encoderGetOutputSize(CharInput in, boolean endOfInput) throws BufferUnderflowException {
		// Same lookup order as encoderCanEncode, but a match returns the n-to-M entry's byte
		// count, e.g. two chars mapped to 3 bytes yield 3.
		if (m_NtoMMap != null) {
			try {
				// try to find a long match, but don't throw a corresponding unmappable exception
			 	// if there is a mapping for a shorter part of the input
				in.savePosition();
				ByteBuffer bb = m_NtoMMap.getBytes(in);
				if (bb.capacity() != 0) {	// first try to find a nToM map entry 
					in.restorePosition();
					return bb.capacity();
				}
			}
    		catch (BufferUnderflowException e) {
    			// we have less buffered input than we need
    			// to find a long match, but if the input buffer
    			// is actually at the end of input, we can fall 
    			// back to the shorter original match searched later on
    			// and still have a correct result
    			if (!in.isEndOfInput()) {
    				in.restorePosition();
    				throw e;
    			}
				in.restorePosition();
			}
		}
		int ch32 = in.lookUpNextChar();
		if (ch32 == 0xFFFF) 		// end of input -> -1
			return -1;
		return m_UnicodeMap.getLength(ch32);
    }
	/**
	 * Decodes one character from the byte input using the state table and writes
	 * the resulting character(s) to the char output.
	 *
	 * @param in ByteInput input, source for data to decode
	 * @param out CharOutput output, destination of unicode conversion
	 * @param tillEndOfInput boolean, true if in contains all remaining characters of the unicode parser
	 * @return number of bytes read, -1 on error (the error is stored in lastError)
	 */
    public int decoderDecode(ByteInput in, CharOutput out, boolean tillEndOfInput)
    		throws CharsetStateChangeNotification {
    	// BufferUnderflowException from readChar is not caught and reaches the caller, with the
    	// table's state already rolled back by readChar.
    	try {
    		// Passing false means this call never raises CharsetStateChangeNotification; shift
    		// bytes are consumed and decoding continues to the next character.
    		return m_DecodeStateTable.readChar(in, out, false);
    	} catch (MalformedInputException e) {
    		// The error keeps the exception's input length, e.g. 1 for one bad byte, so the caller
    		// knows how many bytes to skip.
    		lastError = CoderResult.malformedForLength(e.getInputLength());
    		return -1;
    	} catch (UnmappableCharacterException e) {
    		lastError = CoderResult.unmappableForLength(e.getInputLength());
    		return -1;
    	}
    }
    /**
     * Resets the decoding state of the state table.
     */
    public void decoderReset() {
    	// Clears current state, offset and collected hex bytes, so a half-read sequence does not
    	// carry into unrelated input.
    	m_DecodeStateTable.reset();
    }

    protected EncodeMap	m_UnicodeMap;
	protected NtoMMap m_NtoMMap;
    protected DecodeStateTable m_DecodeStateTable;
}
