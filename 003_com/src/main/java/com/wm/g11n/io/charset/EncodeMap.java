package com.wm.g11n.io.charset;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.UnmappableCharacterException;

/**
 * The encoding part of the converter.
 */
public class EncodeMap implements Cloneable {

  /** The Stage1 table of the mapping table. */
  protected char[] m_Stage1 = null;

  /** The Stage2 table of the mapping table. */
  protected int[] m_Stage2 = null;

  /** The Stage3 table of the mapping table. */
  protected byte[] m_Stage3 = null;

  /**
   * Width of each Stage3 slot; shorter mappings are padded with zero bytes.
   */
  protected int m_maxbytesperchar;

  /**
   * Create an EncodeMap using these three mapping tables.
   */
  public EncodeMap(final char[] s1, final int[] s2, final byte[] s3, final int maxbytes) {
    m_Stage1 = s1;
    m_Stage2 = s2;
    m_Stage3 = s3;
    m_maxbytesperchar = maxbytes;
  }

  /**
   * Construct encode map data from a DataInputStream.
   */
  public EncodeMap(final int maxbytes, final DataInputStream rDataInputStream) throws IOException {
    m_maxbytesperchar = maxbytes;
    m_Stage1 = CharsetData.readCharArray(rDataInputStream);
    m_Stage2 = CharsetData.readIntArray(rDataInputStream);
    m_Stage3 = CharsetData.readByteArray(rDataInputStream);
  }

  /**
   * Get the offset and size packed into an int. bit  0..2 = number of bytes in mapping bit 3..31 = offset in Stage3 array for
   * the mapping byte sequence
   */
  protected int getOffsetAndSize(final int cp) {
    // Stage1 covers 1024 code points per entry (0x400 = empty), Stage2 rows of 64 groups of 16 (-1
    // = empty), Stage3 one slot per code point. U+4E2D at width 2 reads Stage1[0x13],
    // Stage2[s*64+0x22], slot (t*16+0xD)*2. Returns slot<<3 plus length, or -1.
    int result = 0;
    int stageIndex = 0;
    int baseIndex = 0; // calculated index to stage3 table
    try {
      stageIndex = m_Stage1[cp >> 10];
      if (stageIndex == 0x400) {
        result = -1;
      }
      else {
        stageIndex = m_Stage2[stageIndex * 64 + ((cp >> 4) % 64)];
        if (stageIndex == -1) {
          result = -1;
        }
        else {
          baseIndex = (stageIndex * 16 + (cp % 16)) * m_maxbytesperchar;
          int i;
          for (i = 0; i < m_maxbytesperchar; ++i) {
            // A zero byte ends the mapping, except the first byte for U+0000 or a leading zero
            // followed by a nonzero byte. An all-zero slot counts as unmapped.
            if ( ((m_Stage3[baseIndex + i] == 0) && ((cp != 0) || (i != 0)))) {
              if (i != 0) {
                break;
              }
              else { // special case for multibyte codes that map to 00 in the first byte
                if ( (m_maxbytesperchar > 1) && (m_Stage3[baseIndex + 1] != 0)) {
                  // the leading 00 byte belongs to the mapping
                }
                else {
                  // ignore anything that maps to 00/00/...
                  return -1;
                }
              }
            }
          }
          // at least one byte is reported
          result = (baseIndex << 3) + Math.max(i, 1);
        }
      }
    }
    catch (final ArrayIndexOutOfBoundsException e) {
      // Code points outside the tables, negative ones included, are unmappable.
      result = -1;
    }
    return result;
  }

  public boolean canEncode(final int cp) {
    return (this.getOffsetAndSize(cp) != -1);
  }

  public int getLength(final int cp) {
    int result = this.getOffsetAndSize(cp);
    if (result == -1) {
      return -1;
    }
    else {
      return result & 7;
    }
  }

  /**
   * Get the bytes for a given Unicode codepoint.
   */
  public byte[] getBytes(final int cp) throws UnmappableCharacterException {
    final int offset = getOffsetAndSize(cp);
    if (offset < 0) {
      throw new UnmappableCharacterException(1);
    }
    byte[] details = new byte[offset & 7];
    int count = 0;
    while (count < (offset & 7)) {
      details[count] = m_Stage3[(offset >> 3) + count];
      count++;
    }
    return details;
  }

  /**
   * Returns the number of bytes written.
   */
  public int getBytes(final int cp, final ByteOutput bo) throws UnmappableCharacterException {
    final int offset = getOffsetAndSize(cp);
    if (offset < 0) {
      throw new UnmappableCharacterException(1);
    }
    int count = 0;
    while (count < (offset & 7)) {
      bo.put(m_Stage3[(offset >> 3) + count]);
      count++;
    }
    return offset & 7;
  }

  /**
   * Return a clone of this encode map.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
