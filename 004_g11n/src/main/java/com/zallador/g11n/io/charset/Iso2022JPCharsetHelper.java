/*
 * Converts between UTF-16 text and ISO-2022-JP bytes, where escape sequences switch among ASCII,
 * JIS X 0201 Roman, JIS X 0201 katakana, JIS X 0208 and JIS C 6226. Decoding and encoding keep
 * separate state: checkInputForShiftSequence sets current_state while decoding, and encoderEncode
 * sets encode_state, writing an escape sequence only when a character needs a set other than the
 * last one announced. The single-byte sets are converted arithmetically here. JIS X 0208 bytes go
 * through the DecodeStateTable and EncodeMap that initImpl takes from CharsetData, so initImpl
 * must run before any decode in that set and before any encode that reaches the map.
 */
package com.zallador.g11n.io.charset;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;

/**
 * This converter converts between Unicode and iso-2022-jp, an encoding for Japanese.
 * It supports both DBCS states -- JIS x 0201 (a single-byte set) and JIS x 0208
 * (a double-byte character set).
 *
 */
public class Iso2022JPCharsetHelper extends CharsetHelper
{
    /*
     * States
     */

    protected static final int ASCII_STATE		= 1;
    /**
     * These are the values held by current_state, saved_state and encode_state; getShiftSequence
     * gives each one its three-byte escape sequence.
     */
    protected static final int JISX0201_STATE		= 2;
    protected static final int JISX0201KANA_STATE	= 3;
    protected static final int JISX0208_STATE		= 4;
    protected static final int JISC6226_STATE		= 5;

    /*
           Character mappings
    */
    private DecodeStateTable stateTable;
    private EncodeMap map;

    @Override
    public void initImpl (CharsetData chd)
    {
        map = chd.getEncodeMap ();
        stateTable = chd.getDecodeStateTable ();
    }

    @Override
    public boolean isStateful ()
    {
        return true;
    }

    /**
     * Consumes an escape sequence at the input position, sets current_state and returns the number
     * of bytes used. For bytes that are not a known sequence it restores the position and returns
     * 0. It recognizes ESC ( B, ESC ( J, ESC ( I, ESC $ B and ESC $ @. After ESC ( J it also
     * consumes a sequence that follows directly, so ESC ( J ESC ( B returns 6 and ends in
     * ASCII_STATE.
     */
    protected int checkInputForShiftSequence (ByteInput in)
    {
        // With no bytes left, the method returns before saving a position it would later have to
        // restore.
        if (in.remaining () == 0)
            return 0;

        in.savePosition ();

        try
        {
            int[]   bytes = new int[3];

            // Byte 27 is ESC; any other first byte is ordinary data, left unconsumed.
            bytes[0] = in.getNextByte ();
            if (bytes [0] != 27)
            {
                in.restorePosition ();
                return 0;
            }

            bytes[1] = in.getNextByte ();

            if (bytes[1] == '(')
            {
                bytes[2] = in.getNextByte ();

                if (bytes[2] == 'B')
                {
                    current_state = ASCII_STATE;
                    return 3;
                }
                else if (bytes[2] == 'J')
                {
                    current_state = JISX0201_STATE;
                    return 3 + checkInputForShiftSequence (in);
                }
                else if (bytes[2] == 'I')
                {
                    current_state = JISX0201KANA_STATE;
                    return 3;
                }
                else
                {
                    in.restorePosition ();
                    return 0;
                }
            }

            if (bytes[1] == '$')
            {
                bytes[2] = in.getNextByte ();
                if (bytes[2] == 'B')
                {
                    current_state = JISX0208_STATE;
                    return 3;
                }
                else if (bytes[2] == '@')
                {
                    current_state = JISC6226_STATE;
                    return 3;
                }
                else
                {
                    in.restorePosition ();
                    return 0;
                }
            }

            in.restorePosition ();
            return 0;

        }
        catch (BufferUnderflowException bue)
        {
            // At end of input, an incomplete escape sequence is left as data and 0 is returned.
            // Otherwise the position is restored and the underflow is rethrown, so the caller can
            // supply more bytes and retry.
            if (in.isEndOfInput ())
            {
                in.restorePosition ();
                return 0;
            }
            in.restorePosition ();
            throw bue;
        }
    }

    /**
     * current_state is written by checkInputForShiftSequence and read by decoderDecode,
     * saved_state holds the copy that decoderRestoreStatus brings back, and encode_state is the
     * set last announced in encoder output.
     */
    private int current_state;
    private int saved_state = ASCII_STATE;
    private int encode_state;

    public Iso2022JPCharsetHelper()
    {
        current_state = ASCII_STATE;
        encode_state = ASCII_STATE;
    }

    @Override
    public void 	decoderReset ()
    {
        // A decoder reset also returns encode_state to ASCII and resets the state table.
        current_state = ASCII_STATE;
        saved_state = ASCII_STATE;
        encode_state = ASCII_STATE;
        stateTable.reset();
    }

    @Override
    public void		decoderSaveStatus ()
    {
        // The set and the state table are saved together, so decoderRestoreStatus rewinds both in
        // step.
        saved_state = current_state;
        stateTable.saveState ();
    }

    @Override
    public void		decoderRestoreStatus ()
    {
        current_state = saved_state;
        stateTable.restoreState ();
    }

    /**
     * Decodes one character and returns the bytes consumed, or returns -1 with lastError set. When
     * the input starts with an escape sequence, no character is written: the method throws
     * CharsetStateChangeNotification carrying the escape's length instead of returning.
     */
    @Override
    public int 	decoderDecode (ByteInput in, CharOutput out, boolean stopStateChange)
        throws CharsetStateChangeNotification
    {
        int count = 0;
        if (in.remaining() == 0)
            return -1;

        try
        {
            count += checkInputForShiftSequence (in);

            if (count > 0)
            {
                // Saving here moves the restore point past the escape bytes that were just
                // consumed.
                in.savePosition ();
                throw new CharsetStateChangeNotification (count);
            }

            in.savePosition ();

            if (in.remaining() == 0)
                    return -1;

            // fast route for ASCII and JIS x 0201
            if (current_state == ASCII_STATE || current_state == JISX0201_STATE
                || current_state == JISX0201KANA_STATE)
            {
                int c = in.getNextByte ();
                count++;
                // Bytes 0x7F and above are invalid in the single-byte sets, so they are rewound
                // and reported as malformed with length 1.
                if (c < 127)
                {
                    // JIS X 0201 Roman differs from ASCII only at 0x5C (yen sign) and 0x7E
                    // (overline). Katakana bytes map linearly from U+FF61, so 0x31 becomes U+FF71.
                    if (current_state == JISX0201_STATE && c == 0x5c)
                        out.put ('\u00A5');
                    else if (current_state == JISX0201_STATE && c == 0x7e)
                        out.put ('\u203e');
                    else if (current_state == JISX0201KANA_STATE)
                        out.put ((char)(0xff61 + (c - 0x21)));
                    else
                        out.put ((char)c);
                    return count;
                }
                else
                {
                    in.restorePosition ();
                    lastError = CoderResult.malformedForLength (1);
                    return -1;
                }
            }

            // JIS C 6226 input is reported as unmappable
            else if (current_state == JISC6226_STATE)
            {
                // The byte is read and then rewound, so the length-1 unmappable error consumes no
                // input.
                in.getNextByte ();
                in.restorePosition ();
                count++;
                lastError = CoderResult.unmappableForLength (1);
                return -1;
            }

            // JIS X 0208 double-byte characters go through the state table. count is still 0 here,
            // so the table's byte count is what gets returned.
            count += stateTable.readChar (in, out, true);
            return count;
        }
        catch (BufferUnderflowException bue)
        {
            // On a partial character, the position is restored and UNDERFLOW tells the caller to
            // supply more bytes.
            in.restorePosition();
            lastError = CoderResult.UNDERFLOW;
            return -1;
        }
        catch (MalformedInputException e)
        {
            // lastError takes its length from the state table's exception, so a multi-byte error
            // keeps its full size.
            lastError = CoderResult.malformedForLength (e.getInputLength ());
            return -1;

        }
        catch (UnmappableCharacterException e)
        {
            lastError = CoderResult.unmappableForLength (e.getInputLength ());
            return -1;
        }

    }


    /**
     * State-change notifications are ignored because current_state has already been updated. count
     * is the sum of the decoderDecode results; flushing stops at the first one that fails.
     */
    @Override
    public int	decoderFlush (ByteInput p_in, CharOutput p_out)
        throws UnmappableCharacterException, MalformedInputException
    {
        int count = 0;
        while (p_in.remaining () > 0)
        {
            try
            {
                int n = decoderDecode (p_in, p_out, false);
                if (n < 0)
                    break;
                count += n;
            }
            catch (CharsetStateChangeNotification e)
            {
            }
        }
        return count;
    }

    /**
     * Returns the escape sequence for each set, made of the same bytes that
     * checkInputForShiftSequence recognizes (0x28 is '(' and 0x24 is '$'). Returns null for an
     * unknown state.
     */
    protected byte[] getShiftSequence (int shift_state)
    {
        switch (shift_state)
        {
            case ASCII_STATE:
                return new byte[] {0x1B, 0x28, 0x42};
            case JISX0201_STATE:
                return new byte[] {0x1B, 0x28, 0x4A};
            case JISX0201KANA_STATE:
                return new byte[] {0x1B, 0x28, 0x49};
            case JISX0208_STATE:
                return new byte[] {0x1B, 0x24, 0x42};
            case JISC6226_STATE:
                return new byte[] {0x1B, 0x24, 0x40};
            default:
                return null;
        }
    }

    /**
     * This is the ESC ( B sequence that switches back to ASCII; it is written before replacements
     * and on flush.
     */
    protected byte[] getResetShiftSequence()
    {
        return new byte[] { 0x1B, '(', 'B' };
    }

    @Override
    public boolean	encoderCanEncode (CharInput p_in)
    {
        int c = p_in.lookUpNextChar ();
        // ASCII is accepted without consulting the map.
        if (c < 0x80)
            return true;
        // U+00A5 and U+203E are accepted because JIS X 0201 Roman holds them at 0x5C and 0x7E.
        if (c == '\u00A5' || c == '\u203E')
            return true;
        return map.canEncode (c);
    }

    /**
     * Predicts the bytes the next character needs, counting 3 for each escape sequence, and
     * returns -1 when no set holds it. Only encode_state is consulted, so for example 'A' while in
     * JISX0208_STATE with includeShiftSequence gives 1 + 3.
     */
    @Override
    public int 	encoderGetOutputSize  (CharInput p_in, boolean includeShiftSequence)
    {
        int c = p_in.lookUpNextChar ();
        if (canEncodeASCII (c))
        {
            if(encode_state == ASCII_STATE || !includeShiftSequence)
                return 1;
            return 1 + 3;
        }
        else if (canEncodeJIS201Roman (c))
        {
            if(encode_state == JISX0201_STATE || !includeShiftSequence)
                return includeShiftSequence ? 4 : 1;
            return 1 + 3 + 3;
        }
        else if (canEncodeJIS201Kana (c))
        {
            if(encode_state == JISX0201KANA_STATE || !includeShiftSequence)
                return includeShiftSequence ? 4 : 1;
            return 1 + 3 + 3;
        }
        else if (map.canEncode (c))
        {
            if(encode_state == JISX0208_STATE || !includeShiftSequence)
                return includeShiftSequence ? 5 : 2;
            return 2 + 3 + 3;
        }
        return -1;
    }


    protected boolean canEncodeASCII(int c)
    {
        return c < 0x80;
    }

    protected boolean canEncodeJIS201Roman(int c)
    {
        return (c < 0x80 && c != 0x5c && c !=0x7e) || (c == 0xA5 || c == 0x203e);
    }

    protected boolean canEncodeJIS201Kana(int c)
    {
        // Half-width katakana U+FF61 to U+FF9F are written as 0x21 to 0x5F in the kana set.
        return (c >= 0xff61 && c <= 0xff9f);
    }

    /**
     * Writes the replacement in ASCII, preceded by the reset escape if the encoder is in another
     * set; a negative maxsize means no limit. For example, in JISX0208_STATE with maxsize 5, a
     * 2-byte replacement fits after the 3-byte reset and 5 is returned. A 3-byte replacement would
     * need 6, so only the reset is written and 3 is returned.
     */
    @Override
    public int 	encoderWriteReplacement (ByteOutput wout, byte[] replacement, int maxsize)
    {
        int length = 0;
        if(encode_state != ASCII_STATE)
        {
            // If there is no room for the reset escape, nothing is written and 0 is returned.
            if (maxsize > 0 && maxsize < 3)
                return 0;
            // encode_state changes only if the output accepted the escape.
            if (wout.put (ByteBuffer.wrap(getResetShiftSequence ())))
            {
                encode_state = ASCII_STATE;
                length = 3;
            }
        }
        if (maxsize < 0 || replacement.length + length <= maxsize)
        {
            length += replacement.length;
            wout.put (replacement);
        }
        return length;
    }

    /**
     * Encodes one code point and returns the total bytes written, prefixing an escape sequence
     * when the code point's set differs from encode_state. ASCII is tested first, so only code
     * points at 0x80 and above reach the JIS X 0201 Roman branch. Example: 'A' after a JIS X 0208
     * character writes ESC ( B and then 0x41, returning 4.
     */
    @Override
    public int encoderEncode (CharInput p_in, boolean includeShifSequence, ByteOutput wout)
        throws UnmappableCharacterException, MalformedInputException
    {
        p_in.savePosition ();
        int c = p_in.getNextChar32 ();
        int shift_count = 0;

        if(canEncodeASCII (c))
        {
            if ( encode_state != ASCII_STATE)
            {
                wout.put (ByteBuffer.wrap (getShiftSequence (ASCII_STATE)));
                encode_state = ASCII_STATE;
                shift_count = 3;
            }
            wout.put ((byte)c);
            return shift_count + 1;
        }
        else if(canEncodeJIS201Roman (c))
        {
            if(encode_state  != JISX0201_STATE)
            {
                wout.put (ByteBuffer.wrap (getShiftSequence (JISX0201_STATE)));
                encode_state = JISX0201_STATE;
                shift_count = 3;
            }
            wout.put ((byte) (c ==0xA5 ? 0x5c :
                              c == 0xAF ? 0x203e
                              :
                              (c < 0x7F ? c :
                               0xA1 + (c - 0xff61))) );
            return shift_count + 1;
        }
        else if(canEncodeJIS201Kana (c))
        {
            if (encode_state != JISX0201KANA_STATE)
            {
                wout.put (ByteBuffer.wrap (getShiftSequence (JISX0201KANA_STATE)));
                encode_state = JISX0201KANA_STATE;
                shift_count = 3;
            }

            // Katakana are offset from U+FF61, so U+FF71 is written as 0x31, the byte
            // decoderDecode maps back.
            wout.put ((byte) (   c ==0xA5 ? 0x5c :
                                 c == 0xAF ? 0x203e
                                 :
                                 (c < 0x7F ? c :
                                  0x21 + (c - 0xff61))));
            return shift_count + 1;
        }
        else if (map.canEncode (c))
        {
            if (encode_state != JISX0208_STATE)
            {
                wout.put (ByteBuffer.wrap (getShiftSequence (JISX0208_STATE)));
                encode_state = JISX0208_STATE;
                shift_count = 3;
            }

            // map.getBytes writes the double-byte code itself; the escape length is added to its
            // count.
            return map.getBytes (c, wout) + shift_count;
        }

        // Restore the input position before reporting the unmappable character.
        p_in.restorePosition ();
        throw new UnmappableCharacterException (1);
    }

    /**
     * Ends the output in ASCII by appending the reset escape when needed. If the output cannot
     * take the escape, it returns -1 and leaves encode_state unchanged, so a retry writes the
     * escape again.
     */
    @Override
    public int encoderFlush (ByteOutput wout)
    {
        int size = super.encoderFlush(wout);
        if (encode_state != ASCII_STATE)
        {
            if (wout.put (ByteBuffer.wrap (getResetShiftSequence ())))
            {
                encode_state = ASCII_STATE;
                return size + 3;
            }
            return -1;
        }
        return size;
    }

    @Override
    public void	encoderReset ()
    {
        // Only encoder state is reset; current_state and the state table keep their decoding
        // state.
        encode_state = ASCII_STATE;
    }
}
