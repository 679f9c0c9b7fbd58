package com.zallador.g11n.io.charset;

/**
 * Contains a list of codepage-to-Unicode mappings that cannot be represented in
 * Unicode 3.1 or the algorithmic formula that is used to convert these values
 * to Unicode and vice versa. This code is used by the gb18030 converter.
 */
public class Gb18030Data
{
    /**
     * Folds four bytes into one number using radices 10, 126 and 10. Negative byte values are
     * first shifted into 0..255. The result is absolute, so callers subtract or compare values
     * built the same way.
     */
    public static final long linear_18030 (int i1, int i2, int i3, int i4)
    {
        //Converts signed byte values (-128..-1) to 0..255.
        i1 = (i1 < 0 ? 256 + i1 : i1);
        i1 *= 10;
        i2 = (i2 < 0 ? 256 + i2 : i2);
        i1 += i2;
        i1 *= 126;
        i3 = (i3 < 0 ? 256 + i3 : i3);
        i1 += i3;
        i1 *= 10;
        i4 = (i4 < 0 ? 256 + i4 : i4);
        i1 += i4;
        return i1;
    }

    /**
     * linear_18030(0x81, 0x30, 0x81, 0x30) = ((129*10 + 48)*126 + 129)*10 + 48 = 1687218, the
     * lowest four-byte sequence.
     */
    public static final long LINEAR_18030_BASE = linear_18030 (0x81, 0x30, 0x81, 0x30);

    
    //Linearizes a four-byte GB18030 sequence packed into a long.
    public static final long linear (long x)
    {
        // Bytes are taken from most to least significant. For example, 0x8130D330L becomes (0x81,
        // 0x30, 0xD3, 0x30).
        return linear_18030 ((int) (x >> 24), (int) ((x >> 16)) & 0xFF,
            (int) ((x >> 8)) & 0xFF, (int) x & 0x000000ff);
    }

    /*
    GB18030 character ranges mapped algorithmically to Unicode 3.1.
    For each range: gb18030Ranges[i][0]=start of Unicode range
                    gb18030Ranges[i][1]=end of Unicode range
                    gb18030Ranges[i][2]=linearized GB18030 start
                    gb18030Ranges[i][3]=linearized GB18030 end
    */
    public static long[][] gb18030Ranges = new long[][]
    {
    	new long[] { 0x10000,    0x10FFFF,  linear (0x90308130L),  
            linear (0xE3329A35L) },
    	new long[] { 0x9FA6,     0xD7FF,    linear (0x82358F33L),  
            linear (0x8336C738L) },
    	new long[] { 0x452,      0x200F,    linear (0x8130D330L),  
            linear (0x8136A531L) },
    	new long[] { 0xE865,     0xF92B,    linear (0x8336D030L),  
            linear (0x84308534L) },
    	new long[] { 0x2643,     0x2E80,    linear (0x8137A839L),  
            linear (0x8138FD38L) },
    	new long[] { 0xFA2A,     0xFE2F,    linear (0x84309C38L),  
            linear (0x84318537L) },
    	new long[] { 0x3CE1,     0x4055,    linear (0x8231D438L),  
            linear (0x8232AF32L) },
    	new long[] { 0x361B,     0x3917,    linear (0x8230A633L),  
            linear (0x8230F237L) },
    	new long[] { 0x49B8,     0x4C76,    linear (0x8234A131L),  
            linear (0x8234E733L) },
    	new long[] { 0x4160,     0x4336,    linear (0x8232C937L),  
            linear (0x8232F837L) },
    	new long[] { 0x478E,     0x4946,    linear (0x8233E838L),  
            linear (0x82349638L) },
    	new long[] { 0x44D7,     0x464B,    linear (0x8233A339L),  
            linear (0x8233C931L) },
    	new long[] { 0xFFE6,     0xFFFF,    linear (0x8431A234L),  
            linear (0x8431A439L) }
    };
}
