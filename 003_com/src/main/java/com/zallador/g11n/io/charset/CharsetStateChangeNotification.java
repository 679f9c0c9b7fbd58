package com.zallador.g11n.io.charset;

/**
 * This class will be thrown from the decoderDecode function of a charset implementation if a
 * notify state change has occurred.
 */
public class CharsetStateChangeNotification extends Throwable {
	/**
	 * Bytes read in this readChar call up to and including the state-change byte, e.g. 1 for one
	 * shift byte.
	 */
	int bytesConsumed = 0;

	/**
	 * Creates a new notification recording the number of bytes consumed
	 * up to and including the state change.
	 */
	public CharsetStateChangeNotification(int bytes) {
		bytesConsumed = bytes;
	}

	/**
	 * Returns the number of bytes that have been consumed so far in the state
	 * change.
	 */
	public int getCount() {
		return bytesConsumed;
	}
}
