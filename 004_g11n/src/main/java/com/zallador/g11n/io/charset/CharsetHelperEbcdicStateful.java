/*
 * Encodes and decodes a stateful EBCDIC scheme on top of CharsetHelperSimple by tracking whether
 * output is in single-byte or double-byte mode. Encoding writes one shift byte whenever a
 * character's width differs from the current mode and then updates the mode. Because of this,
 * encoderFlush must run at the end to return to single-byte mode, and encoderSaveStatus and
 * encoderRestoreStatus let a caller roll the mode back. Decoding leaves all mode tracking to the
 * decode state table.
 */
package com.zallador.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

public class CharsetHelperEbcdicStateful extends CharsetHelperSimple {

	protected static final int SINGLEBYTE_STATE = 0;
	protected static final int DOUBLEBYTE_STATE = 1;
	
	/**
	 * SI is written before double-byte characters and SO before returning to single-byte
	 * characters.
	 */
	protected static final byte SI = 0x0E;
	protected static final byte SO = 0x0F;
	
	int m_EncoderState = SINGLEBYTE_STATE;
	/**
	 * Holds only what encoderSaveStatus stored; initImpl and encoderReset leave it unchanged.
	 */
	int m_EncoderStateSaved = SINGLEBYTE_STATE;
	int m_DecoderState = SINGLEBYTE_STATE;

	/* (non-Javadoc)
	 * @see com.zallador.g11n.io.charset.CharsetHelperSimple#initImpl(com.zallador.g11n.io.charset.CharsetData)
	 */
	protected void initImpl(CharsetData p_data) {
		super.initImpl(p_data);
		m_EncoderState = SINGLEBYTE_STATE;
		m_DecoderState = SINGLEBYTE_STATE;
	}

	public boolean isStateful() { return true; }
	
	// writes a shift byte when the character width differs from the current state,
	// then delegates to super.encoderEncode
	public int encoderEncode(CharInput p_in, boolean includeShiftSeq, ByteOutput wout)
				throws UnmappableCharacterException, MalformedInputException, BufferUnderflowException {
		// Width without shift bytes, taken from the simple helper. A width of 1 or 2 decides
		// whether the mode switches; other widths switch nothing.
		int length = encoderGetOutputSize(p_in,false);
		int shiftlength = 0;
		if ( length==1 && m_EncoderState==DOUBLEBYTE_STATE ) {
			wout.put(SO);
			shiftlength=1;
			m_EncoderState=SINGLEBYTE_STATE;
		}
		if ( length==2 && m_EncoderState==SINGLEBYTE_STATE ) {
			wout.put(SI);
			shiftlength=1;
			m_EncoderState=DOUBLEBYTE_STATE;
		}
		// The count includes any shift byte, so a two-byte character written in single-byte mode
		// returns 1+2 = 3.
		return shiftlength + super.encoderEncode(p_in,false,wout);
	}
	
	public int encoderGetOutputSize(CharInput p_in, boolean includeShiftSeq) {
		int length = super.encoderGetOutputSize(p_in, false);
		// Counting shift bytes also reserves the byte that later returns to single-byte mode. A
		// double-byte char from single-byte mode gives 2+2 = 4, and any char in double-byte mode
		// gets one extra, so a single-byte char there gives 2.
		if ( includeShiftSeq ) {
			if ( m_EncoderState==DOUBLEBYTE_STATE ) {
				length++;
			} else if ( length==2 && m_EncoderState==SINGLEBYTE_STATE ) {
				length+=2;
			}
		}
		return length;
	}

	public void encoderReset() {
		super.encoderReset();
		m_EncoderState = SINGLEBYTE_STATE;
	}
	
	public int encoderFlush(ByteOutput wout) {
		int length = super.encoderFlush(wout);
		// Adds one SO byte only when the output was left in double-byte mode.
		if ( m_EncoderState==DOUBLEBYTE_STATE ) {
			wout.put(SO);
			m_EncoderState=SINGLEBYTE_STATE;
			length++;
		}
		return length;
	}

	public void encoderSaveStatus() { m_EncoderStateSaved = m_EncoderState; }
	public void encoderRestoreStatus() { m_EncoderState = m_EncoderStateSaved; }
	
	public int encoderWriteReplacement(ByteOutput wout, byte[] replacement, int maxsize) {
		int length = 0;
		// With no limit, room becomes twice the replacement length plus one, e.g. 3 for a one-byte
		// replacement.
		if ( maxsize==-1 ) maxsize = replacement.length*2+1;
		if ( m_EncoderState==DOUBLEBYTE_STATE && replacement.length == 1 ) {
			if ( maxsize > 0 ) {
				wout.put(SO);
				m_EncoderState=SINGLEBYTE_STATE;
				length++;
				maxsize--;
			}
		} else if ( m_EncoderState==SINGLEBYTE_STATE && replacement.length == 2 ) {
			if ( maxsize>0 ) {
				wout.put(SI);
				m_EncoderState=DOUBLEBYTE_STATE;
				length++;
				maxsize--;
			}
		} 
		// The replacement is written only if room remains after any shift byte. For example, in
		// double-byte mode with a one-byte replacement and maxsize 2, SO and the byte are written
		// and 2 is returned.
		if ( maxsize >= replacement.length ) {
			length+=replacement.length;
			wout.put(replacement);
		}
		return length;
	}

	public int decoderDecode(
			ByteInput p_in,
			CharOutput p_out,
			boolean stopOnStateChange) throws CharsetStateChangeNotification {
		try {
			// The decode table keeps its own shift state and may throw
			// CharsetStateChangeNotification when stopOnStateChange is set. Coding errors are
			// stored in lastError and return -1.
			return m_DecodeStateTable.readChar(p_in, p_out, stopOnStateChange);
		} catch ( MalformedInputException e ) {
			lastError = CoderResult.malformedForLength(e.getInputLength());
			return -1;
		} catch ( UnmappableCharacterException e ) {
			lastError = CoderResult.unmappableForLength(e.getInputLength());
			return -1;
		}
	}
	
	public void decoderReset() {
		m_DecoderState = SINGLEBYTE_STATE;
		// The table is reset as well, because decoding, save and restore all use the table's
		// state.
		m_DecodeStateTable.reset();
	}

	public void decoderSaveStatus() { m_DecodeStateTable.saveState(); }
	public void decoderRestoreStatus() { m_DecodeStateTable.restoreState(); }
}
