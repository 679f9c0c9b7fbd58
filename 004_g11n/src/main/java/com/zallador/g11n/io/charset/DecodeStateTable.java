package com.zallador.g11n.io.charset;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.Hashtable;

/**
 * Represents a table of decoding states for a charset and is responsible for returning correct
 * Unicode for incoming characters to the decoder.
 * 
 * @see CharsetHelper
 */
public class DecodeStateTable implements Cloneable {
    /**
     * Indexed by (state << 8) + byte, so each state owns 256 entries. For example, state 2 with
     * byte 0x41 reads index 577. Bit 31 marks a terminal entry and bits 24-30 give the next state.
     * For terminal entries, bits 20-23 hold the action and the low 16 bits a value. For other
     * entries, the low 24 bits are added to m_Offset.
     */
    private int[] m_StateTable; // the state table
    private char[] m_Values; // the values for encoded characters
    /**
     * Maps a hex byte signature to the string it decodes to. It stays null until
     * addMultiCharValues is called, and signatures are only collected once it exists.
     */
    private Hashtable m_MultiCharValues;

    private int m_CurrentState = 0; // the current state of decoder
    /**
     * Used only by saveState and restoreState; readChar never reads it.
     */
    private int m_SavedState = 0; // the current state of decoder (for rewind operations)
    private int m_LastValidState = 0; // the last state at which input bytes made sense (for error
    // recovery)
    private int m_Offset = 0; // the offset inside the state table

    /**
     * Built from two-digit hex of each byte, so bytes 0x81 0x40 give "8140" and 0x01 0x23 give
     * "0123". This is the same form addMultiCharValues uses for its keys.
     */
    private StringBuffer m_HexByteSequence = new StringBuffer(); // current byte sequence

    /**
     * Creates a decoder state table from an input data stream.
     */
    public DecodeStateTable(DataInputStream p_dis) throws IOException {
        m_StateTable = CharsetData.readIntArray(p_dis);
        m_Values = CharsetData.readCharArray(p_dis);
    }

    /**
     * Read a character from the byte buffer and write it to the char buffer.
     * 
     * @param inputBuffer
     *            input byte buffer
     * @param outBuffer
     *            output character buffer
     * @param stopOnStateChange
     *            true, if method should stop when state changes
     * @return number of bytes read
     * @exception BufferUnderflowException
     *                not enough bytes in the inputBuffer to perform a complete read operation
     * @exception MalformedInputException
     *                invalid byte set in input
     * @exception UnmappableCharacterException
     *                character sequence cannot be mapped to Unicode
     * @exception CharsetStateChangeNotification
     *                if stopOnStateChange is set and a state change occurs
     */
    public int readChar(ByteInput inputBuffer, CharOutput outBuffer, boolean stopOnStateChange)
            throws UnmappableCharacterException, MalformedInputException, BufferUnderflowException,
            CharsetStateChangeNotification {

        // move the last good state to point where we are now
        m_LastValidState = m_CurrentState;
        int currentByte;
        int code;
        boolean readingAChar = false;

        // Every error path restores to this mark, so a failed call leaves the input at the first
        // byte of the character.
        inputBuffer.savePosition(); // mark the start of the read operation in the byte buffer
        // so that it can be rewound in case of an error
        int count = 0; // count of bytes read thusfar

        try {
            while (true) {
                currentByte = inputBuffer.getNextByte();
                if (m_MultiCharValues != null) {
                    // The first byte of a call starts a new sequence.
                    if (count == 0) {
                        // start of new byte sequence
                        m_HexByteSequence.delete(0, m_HexByteSequence.length());
                    }
                    m_HexByteSequence.append(Integer.toHexString(0x100 | currentByte).substring(1));
                }
                count++;
                code = 0;
                int outchar = 0; // the value we read from the value table
                int outchar2 = 0; // the second output char
                try {
                    // An index past the table becomes a one-byte malformed error, with the decoder
                    // state rolled back.
                    code = m_StateTable[(m_CurrentState << 8) + currentByte];
                } catch (ArrayIndexOutOfBoundsException aix) {
                    inputBuffer.restorePosition(); // so next time we read this byte again
                    m_CurrentState = m_LastValidState; // go back to last state where things
                    // made sense
                    m_Offset = 0;
                    throw new MalformedInputException(1);
                }
                // The next state is set before the terminal check, so a terminal entry also picks
                // the state for the following character. This is how a shift persists.
                m_CurrentState = (code & 0x7f000000) >> 24;

                if ((code & 0x80000000) != 0) { // found a terminal state
                    // get code value and action
                    boolean shifting = false;
                    int action = (code & 0x00f00000) >> 20;
                    switch (action) {
                        case 0: // simple execute, we are done it seems
                            if (code == 0) { // terminal state but no value means placeholder
                                outchar = 0;
                            } else {
                                // Corresponds to case 2 if outchar has final value
                                outchar = (char) (code & 0xffff);
                                if (outchar == 0xffff && m_MultiCharValues == null) {
                                    inputBuffer.restorePosition();
                                    m_CurrentState = m_LastValidState;
                                    m_Offset = 0;
                                    throw new UnmappableCharacterException(1);
                                }
                            }
                            break;
                        case 1:
                        case 3:
                            // value above the BMP
                            outchar = (int) getNonBMPValue(code);
                            // The 20-bit value is added to 0x10000. For example, 0x0234 gives
                            // U+10234.
                            outchar += 0x10000;
                            break;
                        case 2:
                            outchar = (char) (code & 0xffff);
                            break;
                        case 4:
                            // Actions 4 and 5 add the low 9 bits to the offset built up by earlier
                            // intermediate bytes, then index m_Values.
                            m_Offset += (code & 0x000001ff);
                            outchar = m_Values[m_Offset];
                            break;
                        case 5:
                            m_Offset += (code & 0x000001ff);
                            int tmpValue = m_Values[m_Offset]; // look one up

                            if (tmpValue <= 0xd7ff) {
                                // 0x0000 - 0xd7ff the character itself
                                outchar = tmpValue;
                            } else if (tmpValue >= 0xd800 && tmpValue <= 0xdbff) {
                                // 0xd800 - 0xdbff (high surrogate value), followed by the
                                // second value
                                outchar = tmpValue;
                                outchar2 = m_Values[m_Offset + 1];
                            } else if (tmpValue >= 0xdc00 && tmpValue <= 0xdfff) {
                                // 0xdc00 - 0xdfff stands for a high surrogate shifted by 0x400,
                                // followed by the second value
                                outchar = tmpValue - 0x400;
                                outchar2 = m_Values[m_Offset + 1];
                            } else if (tmpValue == 0xe000 || tmpValue == 0xe001) {
                                // the value follows in the next entry
                                outchar = m_Values[m_Offset + 1];
                                // A zero here makes the current state the recovery point before
                                // outchar 0 continues below.
                                if (outchar == 0) {
                                    m_LastValidState = m_CurrentState;
                                }
                            } else {
                                inputBuffer.restorePosition();
                                m_CurrentState = m_LastValidState;
                                m_Offset = 0;
                                throw new UnmappableCharacterException(1);
                            }
                            break;
                        case 6:
                            // back out
                            inputBuffer.restorePosition();
                            m_CurrentState = m_LastValidState;
                            m_Offset = 0;
                            throw new UnmappableCharacterException(1);
                        case 8: // shift
                            // Position and recovery state move past the shift bytes, so later
                            // errors rewind only to after the shift sequence.
                            inputBuffer.savePosition();
                            m_LastValidState = m_CurrentState;
                            shifting = true;
                            if (m_MultiCharValues != null) {
                                m_HexByteSequence.delete(0, m_HexByteSequence.length());
                            }
                            // count includes the shift bytes just read.
                            if (stopOnStateChange) {
                                throw new CharsetStateChangeNotification(count);
                            }
                            break;
                        default:
                            inputBuffer.restorePosition();
                            m_CurrentState = m_LastValidState;
                            m_Offset = 0;
                            throw new MalformedInputException(1);
                    }
                    // Reset here, so every action that does not throw starts the next character at
                    // offset 0.
                    m_Offset = 0;
                    if (!shifting) {
                        // With multi-char values loaded, 0, 0xffff and 0xfffe trigger a signature
                        // lookup. If no entry is found, nothing is written, but the bytes are
                        // still consumed and counted.
                        if (m_MultiCharValues != null
                                && (outchar == 0 || outchar == 0xffff || outchar == 0xfffe)) {
                            String result = (String) m_MultiCharValues.get(m_HexByteSequence.toString());
                            if (result != null) {
                                for (int i = 0; i < result.length(); i++) {
                                    outBuffer.put(result.charAt(i));
                                }
                            }
                            return count;
                        }

                        if (outchar == 0xffff || outchar == 0xfffe) {
                            // 0xffff and 0xfffe mark unmappable values: back out
                            m_CurrentState = m_LastValidState;
                            m_Offset = 0;
                            throw new UnmappableCharacterException(inputBuffer.restorePosition());
                        }
                        // Only actions 1 and 3 produce values above 65535.
                        if (outchar <= 65535) {
                            outBuffer.put((char) outchar);
                        } else {
                            // write as surrogate pair (char cast keeps the low 16 bits)
                            outBuffer.put((char) (0xD800 + (((outchar & 0xff0000) - 1) << 6) + (outchar >> 10)));
                            outBuffer.put((char) (0xdc00 + (outchar & ~0xfc00)));
                        }
                        // outchar2 is set only by action 5. A value of 0 means there is no second
                        // char.
                        if (outchar2 <= 65535 && outchar2 > 0) {
                            outBuffer.put((char) outchar2);
                        } else if (outchar2 > 65535) {
                            outBuffer.put((char) (0xD800 + (((outchar2 & 0xff0000) - 1) << 6) + (outchar2 >> 10)));
                            outBuffer.put((char) (0xdc00 + (outchar2 & ~0xfc00)));
                        }
                        return count;
                    }
                } else {
                    // not done yet, this was just an intermediate state
                    // so let's add the offset to read from the next byte
                    m_Offset += (code & 0x00ffffff);
                    readingAChar = true;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // This handler also catches out-of-range reads of m_Values in actions 4 and 5.
            inputBuffer.restorePosition(); // so next time we read this byte again
            m_CurrentState = m_LastValidState; // go back to last state where things made sense
            m_Offset = 0;
            throw new MalformedInputException(1);
        } catch (BufferUnderflowException bue) {
            // Rolled back in both branches, so a retry starts the character from its first byte.
            m_CurrentState = m_LastValidState; // go back to last state where things made sense
            m_Offset = 0;
            // A partial character at end of input can never complete, so it is malformed.
            // Otherwise the caller may supply more bytes and call again.
            if (readingAChar && inputBuffer.isEndOfInput()) {
                inputBuffer.restorePosition();
                throw new MalformedInputException(1);
            } else {
                inputBuffer.restorePosition();
                throw bue;
            }
        }
    }

    /**
     * Test on terminal state.
     * 
     * @param p_state
     *            state to test
     * @return true, if p_state is terminal
     */
    private final static boolean isTerminal(int p_state) {
        return ((p_state & 0x80000000) != 0);
    }

    /**
     * Return next state in state table.
     * 
     * @param p_state
     *            current state
     * @return next state (after considering index for table)
     */
    private final static int nextState(int p_state) {
        return ((p_state & 0x7f000000) >> 24);
    }

    /**
     * Remember current state for restore at later point in time (see restoreState).
     */
    public void saveState() {
        // Only the state is saved, not m_Offset or the input position.
        m_SavedState = m_CurrentState;
    }

    /**
     * Restore state saved earlier (see saveState).
     * 
     */
    public void restoreState() {
        m_CurrentState = m_SavedState;
    }

    /**
     * Reset state of this decoder to its start values.
     * 
     */
    public void reset() {
        // The tables and multi-char values are kept; only decoding progress is cleared.
        m_Offset = 0;
        m_LastValidState = 0;
        m_SavedState = 0;
        m_CurrentState = 0;
        m_HexByteSequence.delete(0, m_HexByteSequence.length());
    }

    /**
     * Return offset in decode state table.
     * 
     * @param p_state
     *            state in state table
     * @return offset in state table at state p_state
     */
    private final static long getOffset(int p_state) {
        return (p_state & 0x00ffffff);
    }

    /**
     * Return the action code for a state in state table.
     * 
     * @param p_state
     * 
     * @return action code for state p_state
     */
    private final static int getActionCode(int p_state) {
        return ((p_state & 0x00f00000) >> 20);
    }

    /**
     * Return Unicode value for a state in state table. Only first 16 bit are set within returned
     * char.
     * 
     * @param p_state
     * @return Unicode representing stat p_state
     */
    private final static char getBMPValue(int p_state) {
        return (char) (p_state & 0x0000ffff);
    }

    /**
     * Return Unicode value for a state in state table. Only last 20 bits are set within return
     * long.
     * 
     * @param p_state
     * @return Unicode representing state p_state
     */
    private final static long getNonBMPValue(int p_state) {
        return (p_state & 0x000fffff);
    }

    /**
     * Return final offset in state table.
     * 
     * @param p_state
     * @return final offest in state table for state p_state
     */
    private final static long getFinalOffset(int p_state) {
        return (p_state & 0x000001ff);
    }

    /**
     * Return clone of this DecodeStateTable.
     * 
     * @return clone of this DecodeStateTable
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone is shallow: the clone shares the tables, m_MultiCharValues and the
        // m_HexByteSequence buffer with this instance.
        return super.clone();
    }

    public void addMultiCharValues(byte[] p_HexByteSequence, String p_CharSequence) {
        // Creating the map, even when nothing is added below, switches readChar into collecting
        // signatures.
        if (m_MultiCharValues == null) {
            m_MultiCharValues = new Hashtable();
        }
        // A null or empty char sequence is never stored.
        if (p_CharSequence == null || p_CharSequence.length() == 0) {
            return;
        }
        StringBuffer HexByteSequenceSignature = new StringBuffer();
        for (int i = 0; i < p_HexByteSequence.length; i++) {
            // The & 0xff masking keeps each byte in 0 to 255, so byte 0x81 appends "81" and not a
            // sign-extended "ffffff81".
            HexByteSequenceSignature.append(Integer.toHexString(0x100 | (p_HexByteSequence[i] & 0xff)).substring(1));
        }
        m_MultiCharValues.put(HexByteSequenceSignature.toString(), p_CharSequence);
    }
}
