package com.zallador.g11n.io.charset;

import com.zallador.g11n.ui.DEBUG;

import java.nio.BufferUnderflowException;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;

/**
 * This class implements a charset helper implementation that supports a simple character encoding.
 */
public class DemoCharsetHelper extends CharsetHelper {
    /**
     * Performs a simply decoding
     * 
     * @param p_in
     *            input byte buffer
     * @param p_out
     *            output char buffer
     * @param stopOnStateChange
     *            true, if method should stop when state changes
     */
    public int decoderDecode(ByteInput p_in, CharOutput p_out, boolean stopOnStateChange) {
        // Decodes one byte to the char one above it: 0x41 gives 'B', and 0xFF gives U+0100.
        int b;
        int c;
        try {
            b = p_in.getNextByte();
        } catch (BufferUnderflowException bue) {
            // Underflow is reported through lastError and -1, not thrown.
            lastError = CoderResult.UNDERFLOW;
            DEBUG.println("... underflow");
            return -1;
        }
        DEBUG.println("DemoCharsetHelper: decoderDecode: received byte: " + Integer.toHexString(b & 0xFF));
        c = (b & 0xFF);
        c++;
        p_out.put((char) c);
        DEBUG.println("... and wrote " + Integer.toHexString((char) c));
        return 1;
    }

    public void initImpl(CharsetData data) {
    }

    /**
     * @return true
     */
    public boolean encoderCanEncode(CharInput input) {
        // The encoder answers are constant, whatever the input.
        return true;
    }

    public int encoderGetOutputSize(CharInput c, boolean includeShiftSequence) {
        return 1;
    }

    public int encoderEncode(CharInput input, boolean includeShifSequence, ByteOutput wout) {
        try {
            // Inverse of decoding: 'B' encodes to 0x41. U+0000 is clamped to 0, so U+0000 and
            // U+0001 both become byte 0x00.
            int unicode_scalar = input.getNextChar32() - 1;
            if (unicode_scalar < 0) {
                unicode_scalar = 0;
            }
            // Chars above U+0100 give -1 and write nothing.
            if (unicode_scalar > 255) {
                return -1;
            } else {
                byte b = (byte) (unicode_scalar & 0xFF);
                wout.put(b);
                DEBUG.println("... and write byte " + Integer.toHexString(b));
                return 1;
            } /*
             * unicode_scalar -1 is the byte representation. check that it happens to be within the
             * range 0-255.
             */
        } catch (MalformedInputException mix) {
            // Malformed input is reported as -1.
            return -1;
        }
    }
}
