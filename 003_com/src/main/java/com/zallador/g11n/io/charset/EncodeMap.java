package com.zallador.g11n.io.charset;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.UnmappableCharacterException;

/**
 * This class handles encoding tables: a three-stage lookup that maps a code point
 * to the byte sequence it is encoded to.
 */
public class EncodeMap implements Cloneable {
	public EncodeMap(char[] stage1, int[] stage2, byte[] stage3, int maxbytesperchar) {
		m_Stage1 = stage1;
		m_Stage2 = stage2;
		m_Stage3 = stage3;
		m_maxbytesperchar = maxbytesperchar;
	}

	public EncodeMap(int maxbytesperchar, DataInputStream dis) throws IOException {
		m_maxbytesperchar = maxbytesperchar;
		m_Stage1 = CharsetData.readCharArray(dis);
		m_Stage2 = CharsetData.readIntArray(dis);
		m_Stage3 = CharsetData.readByteArray(dis);
	}

	/**
	 * Stage 3 value points to the first byte of the mapping, the bytes for
	 * the mapping are at the next maxbytesperchar bytes. Output of this function is
	 * the byte index in m_Stage3 in the top 29 bits and the number of bytes in
	 * the bottom 3 bits.
	 * @param ch32 int, the input code point
	 * @return -1 if no value present, else 29 bits byte offset and 3 bits byte length
	 */
	protected int getOffsetAndSize(int ch32) {
		int blockIndex,valueIndex, m_CurValue;
	    try{
		    valueIndex = ch32;

			/* get block index */
			m_CurValue = m_Stage1[valueIndex>>10];
			if (m_CurValue == 0x400) return -1; // feature

			// Each block spans 64 stage-2 entries of 16 code points each. E.g. 0x4E2D uses stage-1
			// index 19, stage-2 slot 34, and row 13 within its stage-3 block.
			blockIndex = m_CurValue * (1024 / 16);
			m_CurValue = m_Stage2[blockIndex + (((valueIndex) >> 4) % (1024 / 16))];
			if (m_CurValue == -1) return -1;

			// Every code point has a fixed slot of m_maxbytesperchar bytes in stage 3, whatever
			// its real length.
			valueIndex = ((m_CurValue * 16) + (valueIndex % 16)) * m_maxbytesperchar;
			m_CurValue = 0;
			for (int i = 0; i < m_maxbytesperchar; i++) {
				// A zero byte after the first ends the sequence. A leading zero counts only for
				// U+0000 or when a non-zero byte follows.
				if (m_Stage3[valueIndex+i] == 0 && (ch32 != 0 || i != 0)) {				
					if (i != 0)                     // a null after the first byte ends the sequence
						return (valueIndex << 3) + m_CurValue + 1;
					else {
						// a leading null is only accepted if a non-null byte follows
						if (m_maxbytesperchar > 1 && m_Stage3[valueIndex + 1] != 0)
							m_CurValue = i;
						else
							return -1;
					}
				} else
					m_CurValue = i;
			}
	    } catch (ArrayIndexOutOfBoundsException e) {
	    	// An index past any stage, from a large code point or short tables, is treated as
	    	// unmapped.
	    	return -1;
	    }
		// Packs index and length, e.g. index 200 with 2 bytes gives (200<<3)+2 = 1602. Callers
		// split it with >>3 and &7, so length must stay at most 7.
		return (valueIndex << 3) + m_CurValue + 1;
	}
	/**
	 * Tests whether character can be mapped.
	 *
	 * @param ch32 code point to test
	 * @return true if can be handled by map, else false
	 */
	public boolean canEncode(int ch32) {
		return getOffsetAndSize(ch32) != -1;
	}
	/**
	 * Gets length in bytes of output for given code point.
	 *
	 * @param ch32 code point to test
	 * @return length in bytes, -1 if not mapped
	 */
	public int getLength(int ch32) {
		int index = getOffsetAndSize(ch32);
		if (index == -1) return -1;
		return index & 7;
	}
	/**
	 * Gets the encoded bytes of the given code point.
	 *
	 * @param ch32 code point to map
	 * @return byte[] the encoded bytes
	 * @throws UnmappableCharacterException if no value is mapped
	 */
	public byte[] getBytes(int ch32) throws UnmappableCharacterException {
		int valueIndex = getOffsetAndSize(ch32);
		if (valueIndex < 0) throw new UnmappableCharacterException(1);

		byte[] buffer = new byte[valueIndex & 7];
		for (int i = 0; i < (valueIndex & 7); i++) {
			buffer[i] = m_Stage3[(valueIndex >> 3) + i];
		}
		return buffer;
	}
	/**
	 * Writes the encoded bytes of the given code point to the byte output.
	 *
	 * @param ch32 code point to map
	 * @param out ByteOutput, destination of the encoded bytes
	 * @return number of bytes written
	 * @throws UnmappableCharacterException if no value is mapped
	 */
	public int getBytes(int ch32, ByteOutput out) throws UnmappableCharacterException {
		int valueIndex = getOffsetAndSize(ch32);
		if (valueIndex < 0) throw new UnmappableCharacterException(1);

		for (int i = 0; i < (valueIndex & 7); i++) {
			out.put(m_Stage3[(valueIndex >> 3) + i]);
		}
		return valueIndex & 7;
	}
	/**
	 * Creates a clone of EncodeMap - basic structures are used by pointer.
	 *
	 * @return Object clone: contains clone of management data, pointers to basic structs like state table
	 */
	public Object clone() throws CloneNotSupportedException {
    	// The stage arrays are shared with the original, not copied.
    	return super.clone(); // shallow copy of everything is enough
    }

	/** Map Stages data */
	protected char[] m_Stage1 = null;
	protected int[] m_Stage2 = null;
	protected byte[] m_Stage3 = null;

	protected int m_maxbytesperchar;
}
