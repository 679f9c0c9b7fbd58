package com.zallador.g11n.io.charset;

import com.zallador.g11n.ui.DEBUG;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

/**
 * Helper calls for decoding and encoding text according to data from a CCF file
 *
 */
public abstract class CharsetHelper {

	/**
	 * last error code thrown by the helper
	 */
	public CoderResult lastError;
	
	/**
	 * Set by init; getMinBytesPerChar needs init to have run first.
	 */
	CharsetData m_CharsetData = null;

	/**
	 * initalize the new helper
	 */
	public final void init(CharsetData p_data) { m_CharsetData=p_data; initImpl(p_data); }
	/**
	 * initalize the new helper
	 */
	protected abstract void initImpl(CharsetData p_data);

	
	/**
	 * (optional)
	 */
	public boolean isStateful() { return false; }
	
	public CoderResult getLastError() { return lastError; }
	
	public int getMinBytesPerChar() { return m_CharsetData.m_MinBytePerChar; }

	/**
	 * 
	 * @param p_in CharInput object containing a character sequence to encode
	 * @param wout target stream to wite encoded bytes into
	 * @return number of bytes written
	 */
	public abstract int encoderEncode(
			CharInput p_in,
			boolean includeShiftSequence,
			ByteOutput wout) throws UnmappableCharacterException, BufferUnderflowException, MalformedInputException;

	/**
	 * 
	 * @param p_in CharInput object
	 * @returns true if p_in.nextChar() can be encoded by the target charset
	 */
	public abstract boolean encoderCanEncode(	CharInput p_in ) throws BufferUnderflowException;

	/**
	 * 
	 * @param p_in CharInput object containing a character sequence to encode
	 * @param includeShiftSeq whether shift sequences are counted as well
	 * @return number of bytes necessary to encode p_in.nextChar()
	 */
	public abstract int encoderGetOutputSize(
			CharInput p_in,
			boolean includeShiftSeq) throws BufferUnderflowException;
	
	/**
	 * reset charset subclass state
	 */
	public void encoderReset() {};
	
    /**
     * writes a padding character arbitrarily often.
     * if the out stream has a shift sequence preset it will not be restored
     * @param wout
     * @param pad
     * @param limit
     * @returns number of bytes written
     */
	public int encoderWritePadding(ByteOutput wout, char pad, int limit) {
		DEBUG.println("CharsetHelper: encoderWritePadding");
		final CharBuffer buf = CharBuffer.wrap(new char[]{pad});
		final CharInput in = new CharInput();
		in.setInput(buf, true);
		// The single pad char is encoded again on each pass by restoring this saved position.
		in.savePosition();
		int size = 0;
		while ( size<limit ) {
			try {
				in.restorePosition();
				// Shift bytes are counted, so the room check matches what encoderEncode writes
				// with true.
				int checkForRoom= encoderGetOutputSize(in, true);
				// If the next pad does not fit, the rest is zero-filled and -1 is returned.
				// Example: limit 5 with a 2-byte pad writes 2+2 bytes, then one zero byte, and
				// returns -1.
				if ( size+checkForRoom>limit ) {
					// fill the remaining room with zero bytes
					while ( size<limit ) {
						wout.put((byte)0);
						size++;
					}
					lastError = CoderResult.OVERFLOW;
					return -1;
				}
				size+=encoderEncode(in, true, wout);
			} catch (MalformedInputException e) {
				// Each catch leaves the loop, records lastError, and returns the bytes written so
				// far.
				lastError=CoderResult.malformedForLength(e.getInputLength()); break;
			} catch (UnmappableCharacterException e) {
				lastError=CoderResult.unmappableForLength(e.getInputLength()); break;
			} catch (BufferUnderflowException e) {
				lastError=CoderResult.UNDERFLOW; break;
			}
			// Left-over bytes mean the output ran out of room; the output is reset and -1
			// returned.
			if ( wout.hasLeftOverBytes() ) {
				lastError = CoderResult.OVERFLOW;
				wout.reset();
				return -1;
			}
		}
		DEBUG.println("returning size "+size);
		return size;
	}
	
	/**
	 * use the replacement bytes and if supported the range
	 * @param wout
	 * @param replacement array of bytes
	 * @param maxsize maximum number of bytes that can be written, -1 for no limit
	 * @return number of bytes written, 0 if the replacement does not fit
	 */
	public int encoderWriteReplacement(
			ByteOutput wout,
			byte[] replacement,
			int maxsize) {
		// -1 means no limit; a replacement that is too long writes nothing and returns 0.
		if ( maxsize!=-1 && replacement.length > maxsize ) return 0;
		wout.put(replacement);
		return replacement.length;
	}
	
	/**
	 * use the replacement bytes
	 * @return number of bytes written
	 */
	public int encoderWriteReplacement(
			ByteOutput wout,
			byte[] replacement) {
		return encoderWriteReplacement(wout, replacement, -1);
	}

	/**
	 * some stateful Enc/Decoderhelpers, e.g. DBCS, might want to assure a return sequence to single byte mode
	 * @param wout
	 * @return number of additional bytes written
	 */
	public int encoderFlush(ByteOutput wout) {
		// Stateless by default: nothing to close, so no bytes.
		return 0;
	}
	
	public void encoderSaveStatus() { }
	public void encoderRestoreStatus() { }

	/**
	 * 
	 * @param p_in stream of CCF mapped binary data
	 * @param p_out decoded unicode characters
	 * @param stopOnStateChange stop decoding if ((multi-byte) state may have changed)
	 * @return number of characters added to p_out
	 * @throws CharsetStateChangeNotification for stateful charsets, if stopOnStateChange==true
	 */
	public abstract int decoderDecode(
			ByteInput p_in,
			CharOutput p_out,
			boolean stopOnStateChange) throws CharsetStateChangeNotification;

	/**
	 * save charset subclass state (multi-byte)
	 */
	public void decoderSaveStatus() {};
	
	/**
	 * restore charset subclass state (multi-byte)
	 */
	public void decoderRestoreStatus() {};

	/**
	 * reset charset subclass state (multi-byte)
	 */
	public void decoderReset() {};

	/**
	 * 
	 * @param p_in stream with an incomplete character left over
	 * @param p_out CharOutput
	 */
	public int decoderFlush(ByteInput p_in, CharOutput p_out) throws UnmappableCharacterException, MalformedInputException {
		return 0;
	}
}
