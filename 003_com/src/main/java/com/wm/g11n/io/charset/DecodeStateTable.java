package com.wm.g11n.io.charset;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.Hashtable;

/**
 * A state table to decode byte sequnces into Unicode character data.
 */
public class DecodeStateTable implements Cloneable {

  /** The state table. */
  private int[] m_StateTable;

  /** All character data. */
  private char[] m_Values;

  /**
   * Maps the two-digit lowercase hex of a byte sequence to its replacement string. Stays null until
   * addMultiCharValues is called; while null, readChar collects no hex.
   */
  private Hashtable m_MultiCharValues;

  /** The Current state */
  private int m_CurrentState = 0;

  /** The saved state */
  private int m_SavedState = 0;

  /** The last Valid State in case of error. */
  private int m_LastValidState = 0;

  /** The intermediate offset */
  private int m_Offset = 0;

  /**
   * Hex of the bytes of the sequence being decoded, in the same two-digit form as the map keys, so
   * bytes 0x81 0x0A give "810a".
   */
  private StringBuffer m_HexByteSequence = new StringBuffer();

  /**
   * Construct character data *r* from a DataInputStream.
   */
  public DecodeStateTable(final DataInputStream r) throws IOException {
    // The stream must hold the state table before the character data.
    m_StateTable = CharsetData.readIntArray(r);
    m_Values = CharsetData.readCharArray(r);
  }

  /**
   * Decodes one character and returns the number of bytes consumed. On error the input is rewound
   * to the saved position and the state falls back to m_LastValidState.
   */
  public int readChar(final ByteInput in, final CharOutput out, final boolean mbSupport) throws UnmappableCharacterException, MalformedInputException, BufferUnderflowException, CharsetStateChangeNotification {
    int returnValue = 0;
    int value = 0;
    int secondValue = 0;
    int state = 0;
    m_LastValidState = m_CurrentState;
    boolean atLeastOneByteRead = false;
    int readPos = 0;
    in.savePosition();
    try {
      while (true) {
        readPos = in.getNextByte();

        if (m_MultiCharValues != null) {
          // The first byte of a call starts a new sequence, so the previous hex is dropped.
          if (returnValue == 0) {
            m_HexByteSequence.delete(0, m_HexByteSequence.length());
          }
          m_HexByteSequence.append(Integer.toHexString(0x100 | readPos).substring(1));
        }
        ++returnValue;
        value = 0;
        secondValue = 0;

        try {
          // Each state owns a row of 256 entries; state 2 with byte 0x41 reads index 2*256+65 =
          // 577.
          state = m_StateTable[m_CurrentState * 256 + readPos];
        }
        catch (final ArrayIndexOutOfBoundsException e) {
          in.restorePosition();
          m_CurrentState = m_LastValidState;
          m_Offset = 0;
          throw new MalformedInputException(1);
        }

        // Terminal entries carry a next state too, which holds for the next call.
        m_CurrentState = nextState(state);
        if (isTerminal(state)) {
          // final state! action:
          boolean trGenerated = false;
          boolean stop = false;
          switch (getActionCode(state)) {
          case 0: // ACTION_DIRECT_CODE:
            value = getBMPValue(state);
            // 0xFFFF in a direct entry marks a byte sequence with no mapping, unless a multi-char
            // map is looked up below.
            if (value == 0xffff && m_MultiCharValues == null) {
              in.restorePosition();
              m_CurrentState = m_LastValidState;
              m_Offset = 0;
              throw new UnmappableCharacterException(1);
            }
            break;
          case 1: // ACTION_OFFSET_CODE:
          case 3: // ACTION_DOUBLE_OFFSET_CODE:
            // The 20-bit field is placed above the BMP, so 0x0234 becomes U+10234.
            value = (int) (getNonBMPValue(state) + 0x10000);
            break;
          case 2: // ACTION_DIRECT_OFFSET_CODE:
            value = getBMPValue(state);
            break;
          case 4: // ACTION_ADD_OFFSET:
            // The 9-bit final offset is added to the offset built up by earlier non-terminal
            // bytes.
            m_Offset = m_Offset + (int) getFinalOffset(state);
            value = m_Values[m_Offset];
            break;
          case 5: // ACTION_FINAL_OFFSET:
            m_Offset = m_Offset + (int) getFinalOffset(state);
            value = m_Values[m_Offset];
            if (value <= 0xD7FF) {
              // hit terminal state
            }
            else if ((value >= 0xD800) && (value <= 0xDBFF)) {
              // The partner of this surrogate is in the next m_Values slot.
              trGenerated = true;
              secondValue = m_Values[m_Offset + 1];
            }
            else if ((value >= 0xDC00) && (value <= 0xDFFF)) {
              trGenerated = true;
              // Lowered by 0x400, so a stored 0xDC05 is written as 0xD805, followed by the next
              // slot.
              value -= 0x400;
              secondValue = m_Values[m_Offset + 1];
            }
            else if ((value == 0xE000) || (value == 0xE001)) {
              // The real value is in the next slot; a zero there also makes the current state the
              // rollback point.
              value = m_Values[m_Offset + 1];
              if (value == 0) {
                m_LastValidState = m_CurrentState;
              }
            }
            else {
              in.restorePosition();
              m_CurrentState = m_LastValidState;
              m_Offset = 0;
              throw new UnmappableCharacterException(1);
            }
            break;
          case 6: // Unassigned
            in.restorePosition();
            m_CurrentState = m_LastValidState;
            m_Offset = 0;
            throw new UnmappableCharacterException(1);
          case 8: // state change
            // Moves the rewind point past the shift bytes so a later error keeps the state change.
            // Without mbSupport the loop goes on reading in the new state.
            in.savePosition();
            m_LastValidState = m_CurrentState;
            stop = true;
            if (m_MultiCharValues != null) {
              m_HexByteSequence.delete(0, m_HexByteSequence.length());
            }
            if (mbSupport) {
              throw new CharsetStateChangeNotification(returnValue);
            }
            break;
          default:
            in.restorePosition();
            m_CurrentState = m_LastValidState;
            m_Offset = 0;
            throw new MalformedInputException(1);
          }
          // Every terminal action starts the next sequence from offset 0.
          m_Offset = 0;
          if (!stop) {
            // With a multi-char map, 0, 0xFFFE and 0xFFFF are looked up by byte hex; with no entry
            // nothing is written, but the bytes still count as consumed.
            if (m_MultiCharValues != null && (value == 0 || value == 0xFFFF || value == 0xFFFE)) {
              final String s = (String) m_MultiCharValues.get(m_HexByteSequence.toString());
              if (s != null) {
                for (int k = 0; k < s.length(); ++k) {
                  out.put(s.charAt(k));
                }
              }
              return returnValue;
            }
            else if (value == 0xFFFF || value == 0xFFFE) {
              m_CurrentState = m_LastValidState;
              m_Offset = 0;
              throw new UnmappableCharacterException(in.restorePosition());
            }
            if (value <= 0xFFFF) {
              out.put((char) (value));
            }
            else {
              // The char casts keep only the low 16 bits: U+10234 gives 0xD800, then 0xDE34.
              out.put((char) (0xD800 + (((value & 0xFF0000) - 1) << 6) + (value >> 10)));
              out.put((char) (0xDC00 + (value & ~0xFC00)));
            }
            if (trGenerated && secondValue <= 0xFFFF && secondValue > 0) {
              out.put((char) secondValue);
            }
            else if (secondValue > 0xFFFF) {
              // a surrogate pair
              out.put((char) (0xD800 + (((secondValue & 0xFF0000) - 1) << 6) + (secondValue >> 10)));
              out.put((char) (0xDC00 + (secondValue & ~0xFC00)));
            }
            return returnValue;
          }
        }
        else {
          // Non-terminal entries add their 24-bit offset for the final action.
          m_Offset = m_Offset + (int) getOffset(state);
          atLeastOneByteRead = true;
        }
      }
    }
    catch (final ArrayIndexOutOfBoundsException e) {
      in.restorePosition();
      m_CurrentState = m_LastValidState;
      m_Offset = 0;
      throw new MalformedInputException(1);
    }
    catch (final BufferUnderflowException e) {
      m_CurrentState = m_LastValidState;
      m_Offset = 0;
      // Only non-terminal bytes set atLeastOneByteRead. A sequence cut off at end of input is
      // malformed; otherwise the underflow goes back so the caller can retry from the rewound
      // position.
      if (atLeastOneByteRead && in.isEndOfInput()) {
        in.restorePosition();
        throw new MalformedInputException(1);
      }
      else {
        in.restorePosition();
        throw e;
      }
    }
  }

  /**
   * Return true, if the state information represents a final state.
   */
  private static final boolean isTerminal(final int state) {
    // Bit 31 flags a terminal entry.
    return (state & 0x80000000) != 0;
  }

  /**
   * Return the next state index in the state table.
   */
  private static final int nextState(final int state) {
    // Bits 24 to 30 hold the next state, 0 to 127.
    return (state & 0x7f000000) >> 24;
  }

  /**
   * Only the current state is saved, not the offset or hex sequence.
   */
  public void saveState() {
    m_SavedState = m_CurrentState;
  }

  public void restoreState() {
    this.m_CurrentState = m_SavedState;
  }

  public void reset() {
    this.m_Offset = 0;
    this.m_LastValidState = 0;
    this.m_SavedState = 0;
    this.m_CurrentState = 0;
    this.m_HexByteSequence.delete(0, m_HexByteSequence.length());
  }

  /**
   * Return the offset value from state information.
   */
  private static final long getOffset(final int state) {
    return (state & 0x000000ffffff);
  }

  /**
   * Return the actioncode from state information.
   */
  private static final int getActionCode(final int state) {
    // Bits 20 to 23.
    return (state & 0x00f00000) >> 20;
  }

  /**
   * Return the 2-byte value from state information.
   */
  private static final char getBMPValue(final int state) {
    return (char) (state & 0x0000ffff);
  }

  /**
   * Return the 3-byte value from state information.
   */
  private static final long getNonBMPValue(final int state) {
    return (state & 0x000fffff);
  }

  /**
   * Return the final code offset from state information.
   */
  private static final long getFinalOffset(final int state) {
    // Low 9 bits, 0 to 511.
    return (state & 0x000001ff);
  }

  /**
   * The map is created even for an empty or null mapping, which is enough to turn on hex
   * collection in readChar.
   */
  public void addMultiCharValues(final byte[] bytes, final String mapping) {
    if (m_MultiCharValues == null) {
      m_MultiCharValues = new Hashtable();
    }
    if (mapping == null || mapping.length() == 0) {
      // no mapping
    }
    else {
      final StringBuffer sb = new StringBuffer();
      for (int i = 0; i < bytes.length; ++i) {
        sb.append(Integer.toHexString(0x100 | (((int) bytes[i]) & 0xFF)).substring(1));
      }
      this.m_MultiCharValues.put(sb.toString(), mapping);
    }
  }

  /**
   * Return a clone of this state table.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy: tables, map and hex buffer are shared with the original.
    return super.clone();
  }
}
