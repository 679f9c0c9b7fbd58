/*
 * Adapts table-driven charset data to the CharsetHelper encode and decode calls; the three table
 * fields are set only by initImpl, so it must run before any other method. Encoding first tries an
 * N-to-M mapping from a saved input position, restoring that position on a miss, then falls back
 * to a single code point lookup in the encode map. Decoding hands each step to the decode state
 * table and turns its errors into lastError.
 */
package com.zallador.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

public class CharsetHelperSimple extends CharsetHelper {

    protected EncodeMap m_UnicodeMap;
    protected NtoMMap m_NtoMMap;
    protected DecodeStateTable m_DecodeStateTable;

    protected void initImpl(CharsetData p_data) {
        m_UnicodeMap = p_data.getEncodeMap();
        m_DecodeStateTable = p_data.getDecodeStateTable();
        m_NtoMMap = p_data.getNtoMMap();
    }

    public int encoderEncode(CharInput p_in, boolean includeShiftSequence, ByteOutput wout)
            throws UnmappableCharacterException, MalformedInputException, BufferUnderflowException {

        p_in.savePosition();
        if (m_NtoMMap != null) {
            // first look for N-to-M mappings
            ByteBuffer bb = m_NtoMMap.getBytes(p_in);
            // A zero-capacity buffer means no N-to-M mapping matched, and the method then returns
            // the byte count of the matched mapping.
            if (bb.capacity() != 0) {
                wout.put(bb);
                return bb.capacity();
            } else {
                p_in.restorePosition();
            }
        }
        // then test for assigned code point
        int nextChar = p_in.getNextChar32();
        try {
            return m_UnicodeMap.getBytes(nextChar, wout);
        } catch (UnmappableCharacterException e) {
            // Rewinding puts the input back at the unmappable character so the caller can report
            // or skip it.
            p_in.restorePosition();
            throw e;
        }

    }

    public boolean encoderCanEncode(CharInput p_in) throws BufferUnderflowException {
        if (m_NtoMMap != null) {
            try {
                p_in.savePosition();
                ByteBuffer bb = m_NtoMMap.getBytes(p_in);
                // if input does not match an N-to-M mapping, bb will be the empty buffer
                if (bb.capacity() != 0) {
                    p_in.restorePosition();
                    return true;
                }

            } catch (BufferUnderflowException e) {
                // Running out of bytes only counts as no N-to-M match at end of input. Otherwise
                // the position is restored and the underflow is rethrown so the caller can supply
                // more characters and retry.
                if (!p_in.isEndOfInput()) {
                    p_in.restorePosition();
                    throw e;
                }
                p_in.restorePosition();
            }
        }
        int c = p_in.lookUpNextChar();

        // A lookahead of 65535 is reported as not encodable without consulting the encode map.
        if (c == 65535) {
            return false;
        } else {
            return m_UnicodeMap.canEncode(c);
        }
    }

    public int encoderGetOutputSize(CharInput p_in, boolean includeShiftSequence)
            throws BufferUnderflowException {
        if (m_NtoMMap != null) {
            try {
                p_in.savePosition();
                ByteBuffer bb = m_NtoMMap.getBytes(p_in);
                // if input does not match an N-to-M mapping, bb will be the empty buffer
                if (bb.capacity() != 0) {
                    p_in.restorePosition();
                    return bb.capacity();
                }

            } catch (BufferUnderflowException e) {
                if (!p_in.isEndOfInput()) {
                    p_in.restorePosition();
                    throw e;
                }
                p_in.restorePosition();
            }
        }
        int c = p_in.lookUpNextChar();

        if (c == 65535) {
            // -1 tells the caller no output size is known for this input.
            return -1;
        } else {
            // getLength yields the sequence byte count, taken from the low three bits of the
            // packed offset, or -1 when unmapped.
            return m_UnicodeMap.getLength(c);
        }

    }

    public int decoderDecode(ByteInput p_in, CharOutput p_out, boolean stopOnStateChange)
            throws CharsetStateChangeNotification {
        try {
            return m_DecodeStateTable.readChar(p_in, p_out, false);
        } catch (MalformedInputException e) {
            // Both failure paths return -1 and leave the cause in lastError, built from the length
            // carried by the exception.
            lastError = CoderResult.malformedForLength(e.getInputLength());
            return -1;
        } catch (UnmappableCharacterException e) {
            lastError = CoderResult.unmappableForLength(e.getInputLength());
            return -1;
        }
    }

    public void decoderReset() {
        // Returns the state table to state 0 and clears its offset and collected byte sequence.
        m_DecodeStateTable.reset();
    }

}
