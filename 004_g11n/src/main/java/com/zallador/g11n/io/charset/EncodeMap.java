package com.zallador.g11n.io.charset;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.UnmappableCharacterException;

/**
 * Three-stage map: stage 1 is indexed by bits 10 and up of the code point, stage 2 by bits 4-9,
 * and stage 3 by bits 0-3. Each stage 3 slot holds m_maxbytesperchar bytes.
 */
public class EncodeMap implements Cloneable {

    protected char[] m_Stage1 = null;
    protected int[] m_Stage2 = null;
    protected byte[] m_Stage3 = null;
    protected int m_maxbytesperchar;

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

    protected int getOffsetAndSize(int c) {
        int offset = 0, size;
        // Example: c = 0x4E2D uses m_Stage1[0x13], then stage 2 index (s1 << 6) + 34. With 2 bytes
        // per char, the stage 3 offset is ((s2 << 4) + 13) * 2.
        try {
            // what offset in second stage table?
            offset = m_Stage1[c >> 10];
            // no offset, undefined
            if (offset == 1024) {
                return -1;
            }

            // starting offset of the block of 16 entries selected by bits 4-9 of c
            offset = m_Stage2[(offset << 6) + ((c >> 4) % 64)];
            // no offset for the array, undefined
            if (offset == -1) {
                return -1;
            }

            // offset in stage3 to the size of the character sequence and its
            // value
            offset = ((offset << 4) + (c % 16)) * m_maxbytesperchar;

            int i;
            size = 0;
            for (i = 0; i < m_maxbytesperchar; i++) {
                // The c != 0 || i != 0 exception lets U+0000 map to a leading zero byte.
                if (m_Stage3[offset + i] == 0x00 && (c != 0 || i != 0)) {
                    // a zero byte after the first byte ends the sequence
                    if (i != 0) {
                        // The length sits in the low 3 bits, so m_maxbytesperchar must not exceed
                        // 7. For example, offset 40 with 2 bytes gives 322, and 322 & 7 = 2.
                        return (offset << 3) + size + 1;
                    }
                    // a leading zero byte is only valid if followed by a non-zero byte
                    if (m_maxbytesperchar <= 1 || m_Stage3[offset + 1] == 0x00) {
                        // A slot whose first two bytes are zero means unmapped.
                        return -1;
                    }
                    size = i;
                } else {
                    // non-zero byte found
                    size = i; // we remembered the address
                }
            }
        } catch (ArrayIndexOutOfBoundsException aioobx) {
            // Any index outside the tables, including a negative c, means unmappable.
            return -1;
        }
        // offset in the upper bits, byte count in the lower 3 bits
        return (offset << 3) + size + 1;
    }

    public boolean canEncode(int p_Char) {
        return getOffsetAndSize(p_Char) != -1;
    }

    public int getLength(int c) {
        int res = getOffsetAndSize(c);
        if (res == -1) {
            return -1;
        } else {
            // The low 3 bits hold the byte count.
            return (res & 0x7);
        }
    }

    public byte[] getBytes(int c) throws UnmappableCharacterException {
        int encoded = getOffsetAndSize(c);
        if (encoded < 0) {
            throw new UnmappableCharacterException(1);
        } else {
            byte[] bb = new byte[encoded & 0x7];
            for (int i = 0; i < (encoded & 0x7); i++) {
                bb[i] = m_Stage3[(encoded >> 3) + i];
            }
            return bb;
        }

    }

    public int getBytes(int c, ByteOutput out) throws UnmappableCharacterException {
        int encoded = getOffsetAndSize(c);
        if (encoded < 0) {
            throw new UnmappableCharacterException(1);
        } else {
            for (int i = 0; i < (encoded & 0x7); i++) {
                out.put(m_Stage3[(encoded >> 3) + i]);
            }
            return (encoded & 0x7);
        }
    }

    /**
     * Return clone of this EncodeMap.
     * 
     * @return clone of this EncodeMap
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
