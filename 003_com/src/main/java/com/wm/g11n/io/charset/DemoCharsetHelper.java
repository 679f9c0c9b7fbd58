/*
 * Converts bytes to characters by shifting each value up by one, and characters back to bytes by
 * shifting down by one, one unit per call. Decoding reads a single byte, writes the character one
 * higher (byte 0x41 gives 'B') and returns 1. When no byte is left, it records underflow in
 * lastError and returns -1. The encoder reports every character as encodable with an output size
 * of one, and rejects out-of-range characters only inside encoderEncode.
 */
package com.wm.g11n.io.charset;

import com.wm.g11n.ui.DEBUG;

import java.nio.BufferUnderflowException;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;

/**
 * DemoCharsetHelper.
 */
public class DemoCharsetHelper extends CharsetHelper {

  /**
   *@see com.wm.g11n.io.charset.CharsetHelper#init(CharsetData)
   */
  @Override
  public void initImpl(final CharsetData rCharsetData) {
  }

  /**
   *@see com.wm.g11n.io.charset.CharsetHelper#decoderDecode(ByteInput, CharOutput, boolean)
   */
  @Override
  public int decoderDecode(final ByteInput in, final CharOutput out, final boolean mbSupport) {
    int data = 0;
    try {
      data = in.getNextByte();
    }
    catch (final BufferUnderflowException e) {
      lastError = CoderResult.UNDERFLOW;
      DEBUG.println("... underflow");
      return -1;
    }
    DEBUG.println("DemoCharsetHelper: decoderDecode: received byte: " + Integer.toHexString(data & 0xFF));
    // Masking keeps the low eight bits, so byte 0xFF becomes the value 0xFF and is written as
    // U+0100.
    out.put((char) ((data & 0xFF) + 1));
    DEBUG.println("... and wrote " + Integer.toHexString((char) ((data & 0xFF) + 1)));
    return 1;
  }

  /**
   *@see com.wm.g11n.io.charset.CharsetHelper#encoderCanEncode(CharInput)
   */
  @Override
  public boolean encoderCanEncode(final CharInput in) {
    return true;
  }

  /**
   *@see com.wm.g11n.io.charset.CharsetHelper#encoderGetOutputSize(CharInput, boolean)
   */
  @Override
  public int encoderGetOutputSize(final CharInput in, final boolean strict) {
    return 1;
  }

  /**
   *@see com.wm.g11n.io.charset.CharsetHelper#encoderEncode(CharInput, boolean, ByteOutput)
   */
  @Override
  public int encoderEncode(final CharInput in, final boolean flush, final ByteOutput out) {
    int sourceCodePoint = 0;
    try {
      sourceCodePoint = in.getNextChar32();
      // This undoes the decoder's shift, so U+0042 gives byte 0x41, and U+0000 would become -1 and
      // is clamped to byte 0x00.
      sourceCodePoint--;
      if (sourceCodePoint < 0) {
        sourceCodePoint = 0;
      }
      // After the shift, anything above U+0100 has no single byte, so -1 is returned and nothing
      // is written.
      if (sourceCodePoint > 0xFF) {
        return -1;
      }
      final byte outByte = (byte) (sourceCodePoint & 0xFF);
      out.put(outByte);
      DEBUG.println("... and write byte " + Integer.toHexString(outByte));
    }
    catch (final MalformedInputException e) {
      return -1;
    }
    return 1;
  }

}
