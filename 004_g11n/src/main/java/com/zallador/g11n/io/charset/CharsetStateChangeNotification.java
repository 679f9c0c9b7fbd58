package com.zallador.g11n.io.charset;

/**
 * current data in \ref ByteInput must be processed before decoder state is changed.
 * 
 * @see CharsetHelper#decoderDecode(ByteInput, CharOutput, boolean)
 */
public class CharsetStateChangeNotification extends Throwable {
    /**
     * number of bytes until charset state changes
     */
    int bytesConsumed = 0;

    /**
     * @param p_bytesConsumed the number of bytes consumed so far.
     */
    public CharsetStateChangeNotification(int p_bytesConsumed) {
        // readChar passes its byte count here, and that count includes the shift bytes.
        bytesConsumed = p_bytesConsumed;
    }

    /**
     * the number of consumed bytes - &gt;0
     */
    public int getCount() {
        return bytesConsumed;
    }
}
