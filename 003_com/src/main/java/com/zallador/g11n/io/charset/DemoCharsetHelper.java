package com.zallador.g11n.io.charset;

import com.zallador.g11n.ui.DEBUG;

import java.nio.BufferUnderflowException;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;

/**
 * Demo charset helper: decodes each byte to the character one above it and
 * encodes each character to the byte one below it.
 */
public class DemoCharsetHelper extends CharsetHelper {

    public void initImpl(CharsetData charsetData) {

    }
    /**
	 * Decodes one byte to a character and writes the resulting character to the
	 * char output.
	 *
	 * @param in ByteInput input, source for data to decode
	 * @param out CharOutput output, destination of unicode conversion
	 * @param tillEndOfInput boolean, true if in contains all remaining characters of the unicode parser
	 * @return 1 for the byte read, -1 if no byte is available
	 */
    public int decoderDecode( ByteInput in, CharOutput out, boolean tillEndOfInput) {
	    int c;
        try {
            c = in.getNextByte();
        } catch (BufferUnderflowException e) {
            // Underflow is reported through lastError and -1 instead of being thrown.
            lastError = CoderResult.UNDERFLOW;
			DEBUG.println("... underflow");
            return -1;
        }
				DEBUG.println("DemoCharsetHelper: decoderDecode: received byte: " +
						Integer.toHexString(c&0xFF));
        // & 0xFF brings the signed byte into 0..255 before adding one, so byte 0xFF decodes to
        // U+0100.
        out.put((char)((c & 0xFF)+1));
		DEBUG.println("... and wrote " +
						Integer.toHexString((int)(char)((c & 0xFF)+1)));

        return 1;
    }


    /**
     * Tests whether the current input character or code point can be encoded.
     *
     * @param in input, to test next char for
     * @return boolean always true
     */
    public boolean encoderCanEncode(CharInput in) {
    	// all data can be encoded in this charset
		return true;
    }
    /**
     * Returns the number of bytes the next character would occupy in byte output,
     * which is always one byte in this charset.
     *
     * @param in input, to test next char for
     * @param endOfInput boolean, true if in contains all remaining characters of the unicode parser
     * @return always 1
     */
	public int encoderGetOutputSize(CharInput in, boolean endOfInput)
							throws BufferUnderflowException {
		// Fixed at one byte; the input is not examined, so its position never changes.
		return 1;
    }
    /**
     * Encodes one character to one byte and writes it to the byte output.
     *
     * @param in input data, as chars
     * @param endOfInput true if input buffer is at end of input or not
     * @param out output, result data
     * @return int number of bytes written to the output, -1 if input is invalid or not mappable
     */
    public int encoderEncode( CharInput in, boolean endOfInput, ByteOutput out ) {
        int c;
        try {
            c = in.getNextChar32();
        } catch (MalformedInputException e) {
            return -1;
        }
        // Inverse of decode: 'B' (0x42) becomes byte 0x41. U+0000 is clamped to byte 0, and code
        // points above U+0100 return -1.
        if (--c < 0)
        	c = 0;
        if (c > 0xFF)
        	return -1;

        byte b = (byte)(c & 0xff);
        out.put(b);
		DEBUG.println("... and write byte " +
						Integer.toHexString((int)b ));

        return 1;
    }
}
