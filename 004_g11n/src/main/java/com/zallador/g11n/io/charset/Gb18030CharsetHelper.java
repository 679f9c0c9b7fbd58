package com.zallador.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

/**
 * This encoder/decoder has a list of codepage-to-Unicode mappings and a
 * fallback algorithmic formula that is applied if the character's codepage value
 * is not found in the list.
 *
 */
public class Gb18030CharsetHelper extends CharsetHelperSimple
{
    /**
     * Decodes input byte sequence that caused basic DecodeStateTable to fail
     * using a fallback algorithmic formula.
     *
     * @param 	in      input byte buffer.
     * @param 	out     output char buffer.
     *
     * @return	number of bytes advanced in the input buffer on success,
     * 			-1 if conversion failed due to buffer underflow.
     *
     * @exception MalformedInputException because the input is bad.
     *
     */
    public int algorithmicDecode (ByteInput in, CharOutput out)
        throws MalformedInputException
    {
        // Marks the first byte of the sequence so every failure path can rewind the input to where
        // it started.
        in.savePosition ();
        int	        size = 0;
        int[]       input = new int[4];
        
        try
        {
            for (size = 0; size < 4; size++)
            {
                input[size] = in.getNextByte ();
                // A zero byte cannot be part of a multi-byte sequence: the position is rewound and
                // a malformed sequence is reported.
                if (input[size] == 0) //not part of a sequence
                {
                    lastError = CoderResult.malformedForLength (size + 1);
                    in.restorePosition ();
                    throw new MalformedInputException (size);
                }

                switch (size)
                {
                    // With any lead byte other than 0x80 or 0xFF, case 0 falls through to case 2,
                    // so the first and third bytes share the 0x81..0xFE range check.
                    case 0:
                        //Bytes 0x80 and 0xFF map to the replacement character.
                        if (input[size] == 0x80 || input[size] == 0xFF)
                        {
                            out.put ((char) 0xFFFD);
                            return 1;
                        }
                    case 2:
                    	if (input[size] >= 0x81 && input[size] <= 0xFE)
                       	    continue;
                       	else
                       	{
                            lastError = CoderResult.malformedForLength (size + 1);
                            in.restorePosition ();
                            throw new MalformedInputException (size);
                        }
                    // The second and fourth bytes must be ASCII digits, 0x30..0x39.
                    case 1:
                    case 3:
                    	if (input[size] >= 0x30 && input[size] <= 0x39)
                    	    continue;
                   	    else
                        {
                            lastError = CoderResult.malformedForLength (size + 1);
                            in.restorePosition ();
                            throw new MalformedInputException (size);
                        }
                    default:
                        lastError = CoderResult.malformedForLength (size);
                        in.restorePosition();
                        throw new MalformedInputException (size);
                }
            }

            //Find and apply algorithmic formula.
            long value;
            // All four bytes passed their range checks. The sequence is turned into one number
            // that is comparable with the linearized bounds in gb18030Ranges.
            value = Gb18030Data.linear_18030 (input[0], input[1], input[2], input[3]);

            // 13 is the number of rows in gb18030Ranges. Rows are tried in order and the first one
            // containing the value wins.
            for (int index = 0; index < 13; index++)
            {
                if (value <= Gb18030Data.gb18030Ranges[index][3] &&
                    value >= Gb18030Data.gb18030Ranges[index][2])
                {
                    // The offset inside the GB18030 range is added to the start of the matching
                    // Unicode range.
                    value = Gb18030Data.gb18030Ranges[index][0] +
                        (value - Gb18030Data.gb18030Ranges[index][2]);
                    // Values above 0xFFFF take two chars of output. Either way, 4 input bytes are
                    // consumed.
                    if (value > 0xFFFF)
                    {
                        out.put ((char) (0xd800 + ((value & 0xff0000L) - 1 << 6) + (value >> 10)));
                        out.put ((char) (0xdc00 + (value & ~0xfc00)));
                        return 4;
                    }
                    out.put ((char) value);
                    return 4;
                }
            }
        }
        catch (BufferUnderflowException b)
        {
            // With size 0, no byte of this sequence was read, so the caller only needs more data.
            // A partial sequence is reported as malformed for the bytes read so far.
            if (size == 0)
            {
                // standard conversion completed, client should get more data
                lastError = CoderResult.UNDERFLOW;
                return -1;
            }
            else
            {
                lastError = CoderResult.malformedForLength (size);
                in.restorePosition ();
                throw new MalformedInputException (size);
            }
        }
        
        //If we got here, decode failed.
        lastError = CoderResult.malformedForLength (1);
        in.restorePosition();
        throw new MalformedInputException (1);
    }

    /**
     * Encodes input Unicode integer sequence that caused basic EncodeMap to fail
     * using a fallback algorithmic formula.
     *
     * @param 	unicode_scalar      input character.
     * @param 	out                 output buffer.
     *
     * @return	number of bytes written to the output buffer on success,
     * 			0 if the character is not in any algorithmic range.
     *
     */
    public int algorithmicEncode (int unicode_scalar, ByteOutput out)
    {
        // Rows are searched in table order. The first Unicode range containing the scalar decides
        // the encoding.
        for (int index = 0; index < 13; index++)
        {
            if (unicode_scalar <= Gb18030Data.gb18030Ranges[index][1] &&
                unicode_scalar >= Gb18030Data.gb18030Ranges[index][0])
            {
                long linear;
                byte byte1;
                byte byte2;
                byte byte3;
                byte byte4;

                // The offset is measured from LINEAR_18030_BASE and split into mixed-radix digits
                // 10, 126, 10, least significant first. For U+0452: 1688038 - 1687218 = 820,
                // giving bytes 81 30 D3 30.
                linear = Gb18030Data.gb18030Ranges[index][2] - Gb18030Data.LINEAR_18030_BASE;
                linear += unicode_scalar - Gb18030Data.gb18030Ranges[index][0];
                byte3 = (byte) (0x30 + (linear % 10));
                linear /= 10;
                byte2 = (byte) (0x81 + (linear % 126));
                linear /= 126;
                byte1 = (byte) (0x30 + (linear % 10));
                linear /= 10;
                // byte4 holds the lead byte and is written first. The output order is byte4,
                // byte1, byte2, byte3.
                byte4 = (byte) (0x81 + linear);

                out.put (byte4);
                out.put (byte1);
                out.put (byte2);
                out.put (byte3);
                return 4;
            }
        }

        // 0 tells the caller to fall back to the table mapping.
        return 0;
    }

    /**
     * Encodes input character to a byte sequence.
     * Conversion method. Used to convert the first character in a character
     * sequence using a fallback algorithmic formula, falling back to the
     * basic mapping if the formula does not apply.
     *
     * @param 	p_in			    input character iterator
     * @param   includeShifSequence when appropriate, shift sequence (for example)
     *                              can be included in the output 
     *
     * @return	number of bytes advanced on success.
     *
     * @exception UnmappableCharacterException when the character cannot be mapped.
     *
     */
    @Override
    public int encoderEncode (CharInput p_in, boolean includeShifSequence, ByteOutput wout)
        throws UnmappableCharacterException, MalformedInputException
    {
        // Saved because getNextChar32 consumes the character even when the algorithmic path does
        // not apply.
        p_in.savePosition ();
        int c = p_in.getNextChar32 ();
        int size;
        if ((size = algorithmicEncode (c, wout)) != 0)
            return size;

        // The character is given back so the table mapping can read it again.
        p_in.restorePosition ();
        return super.encoderEncode (p_in, includeShifSequence, wout);
    }

    /**
     * Decodes input byte sequence to a character.
     * Conversion method. Used to convert the first byte sequence of in using
     * the basic mapping and, if that fails, a fallback algorithmic formula.
     *
     * @param 	in      input byte iterator.
     * @param 	out     output char buffer.
     *
     * @return	number of bytes advanced in the input buffer on success,
     * 			-1 if conversion failed.
     *
     * @exception CharsetStateChangeNotification when charset notifies about
     * 					state change.
     *
     */
    @Override
    public int decoderDecode (ByteInput in, CharOutput out, boolean stopOnStateChange)
        throws CharsetStateChangeNotification
    {
        int size;
        
        try
        {
            // The table mapping is tried first. The algorithmic formula only runs when the table
            // returns a negative size.
            if ((size = super.decoderDecode (in, out, false)) < 0)
                size = algorithmicDecode (in, out);
        }
        catch (BufferUnderflowException e)
        {
            size = -1;
            lastError = CoderResult.UNDERFLOW;
        }
        catch (Exception e)
        {
            // MalformedInputException from algorithmicDecode ends here. Its lastError was already
            // set before the throw.
            size = -1;
        }

        return size;
    }

    /**
     * Checks if character can be converted to GB18030 encoding using the fallback
     * algorithmic formula.
     */
    @Override
    public boolean encoderCanEncode (CharInput p_in)
    {
        // The next character is looked at without being consumed.
        int c = p_in.lookUpNextChar ();
        
        for (int index = 0; index < 13; index++)
        {
            if (c <= Gb18030Data.gb18030Ranges[index][1] &&
                c >= Gb18030Data.gb18030Ranges[index][0])
                return true;
        }

        return super.encoderCanEncode (p_in);
    }

    @Override
    public int encoderGetOutputSize (CharInput p_in, boolean includeShiftSequence)
    {
        // Characters in an algorithmic range always take 4 bytes, and those below 128 take 1. All
        // others are sized by the table mapping.
        int c = p_in.lookUpNextChar ();
        for (int index = 0; index < 13; index++)
        {
            if (c <= Gb18030Data.gb18030Ranges[index][1] &&
                c >= Gb18030Data.gb18030Ranges[index][0])
                return 4;
        }
        if (c <= 127)
            return 1;
        return super.encoderGetOutputSize (p_in, includeShiftSequence);
    }
}
