package com.wm.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the integration server's Base64 helper, handing on to java.util.Base64.
 */
public class Base64 {

	/** Encodes to Base64 bytes, wrapped into lines of 76 characters when lineWrap is true. */
	public static byte[] encode(byte[] data, boolean lineWrap) {
		java.util.Base64.Encoder encoder = lineWrap
				? java.util.Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII))
				: java.util.Base64.getEncoder();
		return encoder.encode(data);
	}
}
