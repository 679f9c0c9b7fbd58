package com.zallador.g11n.io.charset;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.Hashtable;

/**
 * Helper class for handling of DecodeStateTables, managing output of chars.
 */
public class DecodeStateTable implements Cloneable {
	/**
	 * Constructor, deserializes the data from the specified stream by creating
	 * arrays for handling the state table information.
	 *
	 * @param dis DataInputStream input stream in which DecodeStateTable data given
	 *        (in serialized form) to construct a DecodeStateTable
	 */
	public DecodeStateTable(DataInputStream dis) throws IOException {
		// Read order must match the stream. The state table holds 256 ints per state, indexed
		// state*256+byte.
		m_StateTable = CharsetData.readIntArray(dis);
		m_Values = CharsetData.readCharArray(dis);
	}

	/**
	 * Reads bytes until one character is complete and writes the resulting character(s)
	 * to the char output. Entries with the high bit set are terminal and carry an action
	 * code, other entries add an offset and lead to reading the next byte.
	 *
	 * @param in ByteInput input, source for data to decode
	 * @param out CharOutput output, destination of unicode conversion
	 * @param notifyStateChange true if a state change has to be reported by a CharsetStateChangeNotification
	 * @return number of bytes read
	 */

    public int readChar(ByteInput in, CharOutput out, boolean notifyStateChange)
    	throws MalformedInputException, UnmappableCharacterException,
    		BufferUnderflowException, CharsetStateChangeNotification {
        int value, bytesRead = 0, singleByte, result, c32;
        char second;
        boolean stateChange;
        boolean offsetPending = false; // set once a non-terminal entry has been followed
        // m_LastValidState is the rollback target. Error paths reset m_CurrentState to it, so a
        // failed call leaves the state as before, unless a state change was passed.
        m_LastValidState = m_CurrentState;
        // The caller's input is rewound to this point on error or underflow; a state change
        // re-saves it past the shift byte.
        in.savePosition();
        try {
	        while (true) {
	            singleByte = in.getNextByte();

	            if (m_MultiCharValues != null) { // avoid extra work when not required
	            	// The first byte of a call starts the key. Bytes are zero-padded, e.g. 0x81 0x40
	            	// gives "8140" and 0x05 0x40 gives "0540", matching addMultiCharValues.
	            	if (bytesRead == 0)
	            		m_HexByteSequence.delete(0, m_HexByteSequence.length());
	            	m_HexByteSequence.append(Integer.toHexString(0x100 | singleByte).substring(1));
	            } // collect multi-character encoding into one string if this is a multi-character charset
	            bytesRead++;
	            second = 0;

	            try {
	            	// A state or byte outside the table is reported as malformed with length 1.
	            	result = m_StateTable[m_CurrentState*256+singleByte];
	            } catch (ArrayIndexOutOfBoundsException e) {
	            	in.restorePosition();
	            	m_CurrentState = m_LastValidState;
	            	m_Offset = 0;
	                throw new MalformedInputException(1);
	            }
	            // Bits 24..30 hold the next state, so at most 128 states.
	            m_CurrentState = (result & 0x7F000000) >> 24;

	            // High bit set: terminal entry, with the action code in bits 20..23.
	            if ((result & 0x80000000) != 0) {
					stateChange = false;
				    value = 0;

					switch ((result & 0x00F00000) >> 20) {
						case 0 : 	// BMP char value w/o 0
							if (result != 0) {
								value = (char)(result & 0x0000ffff);
								if (value == 0xFFFF && m_MultiCharValues == null) { // can't return a character that is a unknown character
							    	in.restorePosition();
									m_CurrentState = m_LastValidState;
									m_Offset = 0;
									throw new UnmappableCharacterException(1);
								}
							}
							break;
						case 1:			// non-BMP char value
						case 3:
							// Low 20 bits plus 0x10000, e.g. 0x1234 gives U+11234.
							value = (int)getNonBMPValue(result) + 0x10000;
							break;
						case 2: // BMP char value
							value = (char)(result & 0x0000ffff);
							break;
						case 4: // BMP char value from Table
							// Only 9 bits are added here, on top of the offset accumulated by
							// earlier non-terminal entries.
							m_Offset = m_Offset + (int)getFinalOffset(result);
							value = (char)m_Values[m_Offset];
							break;
						case 5: // non-BMP char value from Table
							m_Offset = m_Offset + (int)getFinalOffset(result);
							c32 = (char)m_Values[m_Offset];

							if (c32 <= 0xD7FF) {
								// ok
								value = c32;
							} else if ((c32 >= 0xD800) && (c32 <= 0xDBFF)) {
								value = c32;
								// A lead surrogate in the value table is followed by its trail in
								// the next slot; both are written, lead first.
								second = m_Values[m_Offset+1];
							} else if ((c32 >= 0xDC00) && (c32 <= 0xDFFF)) {
								value = c32 - 0x400;
								second = m_Values[m_Offset+1];
							} else if ((c32 == 0xE000) || (c32 == 0xE001)) {
								value = m_Values[m_Offset + 1];
								if (value == 0) {
									m_LastValidState = m_CurrentState;
								}
							} else {
								in.restorePosition();
								m_CurrentState = m_LastValidState;
								m_Offset = 0;
								throw new UnmappableCharacterException(1);
							}
							break;
						case 6 : // not supported, treated as unmappable
							in.restorePosition();
							m_CurrentState = m_LastValidState;
							m_Offset = 0;
							throw new UnmappableCharacterException(1);
						// Position and last valid state move past the shift byte, so later errors
						// do not rewind before it. The hex key is cleared so the shift byte is not
						// part of the next character's key.
						case 8: // state change, reading continues with the next byte
							in.savePosition();
							m_LastValidState = m_CurrentState;
							stateChange = true;
							if (m_MultiCharValues != null) // avoid extra work when not required
								m_HexByteSequence.delete(0, m_HexByteSequence.length());
							if (notifyStateChange)
								throw new CharsetStateChangeNotification(bytesRead);
							break;
						default:
							in.restorePosition();
							m_CurrentState = m_LastValidState;
							m_Offset = 0;
							throw new MalformedInputException(1);
					}
		            // Reset so the next character starts its table lookups at offset 0.
		            m_Offset = 0;
		            if (!stateChange) {
			            // In multi-character charsets, values 0, 0xFFFF and 0xFFFE are looked up
			            // by hex key. If no entry exists, nothing is written but the bytes still
			            // count as consumed.
			            if (m_MultiCharValues != null && (value == 0 || value == 0xFFFF || value == 0xFFFE)) {
				            	String mapValueString = (String)m_MultiCharValues.get(m_HexByteSequence.toString());
				            	if (mapValueString != null)
				            		for (int i = 0; i < mapValueString.length(); i++)
				            				out.put(mapValueString.charAt(i));
				            	return bytesRead;
			            } else if (value == 0xFFFF || value == 0xFFFE) {
			            	m_CurrentState = m_LastValidState;
			   				m_Offset = 0;
			   				throw new UnmappableCharacterException(in.restorePosition());
			            } else if (value <= 0xFFFF) {
		            		out.put((char)value);
		            	} else {
		            		// the char casts drop all bits above 16, which leaves exactly the surrogate pair
							out.put((char)(0xD800 + ((value & 0xFF0000) - 1 << 6) + (value >> 10)));
		            		out.put((char)(0xDC00 + (value & ~0xFC00)));
		            	}
			            // second stays 0 when no second value was set; values 1..0xFFFF are
			            // written as one char.
			            if (second <= 0xffff && second > 0)
		            		out.put((char)second);
			            else if (second > 0xffff) {
							out.put((char)(0xD800 + ((second & 0xFF0000) - 1 << 6) + (second >> 10)));
		            		out.put((char)(0xDC00 + (second & ~0xFC00)));
			            }
			            return bytesRead;
		            }
	            } else {
	            	// Non-terminal entry: its low 24 bits add to the offset, and reading continues
	            	// with the next byte in the new state.
	            	m_Offset = m_Offset + (int)getOffset(result);
	            	offsetPending = true;
	            }
	        }
        } catch (ArrayIndexOutOfBoundsException e) {
        	in.restorePosition();
        	m_CurrentState = m_LastValidState;
        	m_Offset = 0;
            throw new MalformedInputException(1);
        } catch (BufferUnderflowException e) {
	           // At end of input a started multi-byte sequence is malformed; otherwise underflow
	           // is rethrown so the caller can supply more bytes and retry from the saved
	           // position.
	           m_CurrentState = m_LastValidState;
	           m_Offset = 0;
	           if (offsetPending && in.isEndOfInput()) {
	        	   in.restorePosition();
		           throw new MalformedInputException(1);
	           }
	           in.restorePosition();
	           throw e;
        }
    }


//  a state table entry is "terminal" if its high bit is set
    private final static boolean isTerminal(int c) { return (c & 0x80000000) != 0; }
    private final static int nextState(int c) { return (c & 0x7f000000) >> 24; }

    /**
     * Covers only m_CurrentState, not the offset or collected hex bytes.
     */
    public void saveState() { m_SavedState = m_CurrentState; }
    public void restoreState() { m_CurrentState = m_SavedState; }
    public void reset() { m_Offset = 0; m_LastValidState = 0; m_SavedState = 0;
    	m_CurrentState = 0; m_HexByteSequence.delete(0, m_HexByteSequence.length()); }

    /* private functions channeling page and action code and byte offset functions */
    private final static long getOffset(int c) { return (c & 0x00ffffff); }
    private final static int getActionCode(int c) { return (c & 0x00f00000) >> 20; }
    private final static char getBMPValue(int c) { return (char)(c & 0x0000ffff); }
    private final static long getNonBMPValue(int c) { return (c & 0x000fffff); }
    private final static long getFinalOffset(int c) { return (c & 0x000001ff); }

	/**
	 * Adds a new multi-character value to the list. Empty or null values are ignored.
	 *
	 * @param key byte sequence that decodes to the multi-character value
	 * @param value a string containing the characters to write to CharOutput if a lookup
	 * 				returns a multi-character value
	 */
    public void addMultiCharValues(byte[] key, String value) {
    	// The map is created even when the value is then ignored. Any call turns on hex key
    	// collection in readChar.
    	if (m_MultiCharValues == null)
    		m_MultiCharValues = new Hashtable();
    	if (value == null || value.length() == 0)
    		return;
        StringBuffer pStr = new StringBuffer();
        for (int i = 0; i < key.length; i++) {
        	// & 0xff keeps negative bytes at two digits, e.g. (byte)0x81 gives "81", not
        	// "ffffff81"; zero-padded to two digits, like readChar.
        	pStr.append(Integer.toHexString(0x100 | ((int)key[i] & 0xff)).substring(1));
        }
        m_MultiCharValues.put(pStr.toString(), value);
    }

    /**
     * Creates a clone of DecodeStateTable - basic structures are used by pointer.
     *
     * @return Object clone: contains clone of management data, pointers to basic structs like state table
     */
    public Object clone() throws CloneNotSupportedException {
    	// The tables, m_MultiCharValues and m_HexByteSequence are shared with the original; only
    	// the int state fields are copied.
    	return super.clone(); // shallow copy of everything is enough
    }

    /** management information - current state, current offset, save and other state */
    private int m_CurrentState;
    private int m_SavedState;
    private int m_LastValidState;
    private int m_Offset;
    private StringBuffer m_HexByteSequence = new StringBuffer();
    private Hashtable m_MultiCharValues;

    /** Basic data: state table as array of integers */
    private int[] m_StateTable;
    /** Basic data: table of output values (16 bit char values) */
    private char[] m_Values;

}
