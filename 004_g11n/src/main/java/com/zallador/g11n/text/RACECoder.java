package com.zallador.g11n.text;

import java.io.ByteArrayOutputStream;

/**
   * RACE coder handles the RACE naming convention for file systems. If character strings are already
   * compatible with the Java file system conventions they will be handled as pass throughs.
   * Character strings that are incompatible will be coded by reducing and coding them into Base32 symbols. The
   * prefix string bq-- will be prepended to the resulting string to distinquish coded from un-coded
   * strings.
   *
   * RACE = "reduced ACE".
   *
   * Example: "abc" --> "abc"
   */
public class RACECoder extends ACECoder {
	/** Prefix string prepended to RACE coded strings */
	public final String prefix = "bq--";

	private CharSet unencodeChars = new CharSet("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-");

	/** Return the name of this coder. */
	public String getDisplayName() {
		// The "bq--" prefix is fixed on the instance and can't be configured.
		return "RACE";
	}

	/**
	 * Encode the ASCII-Compatible encoded string representing p_sValue
	 */
	public String encode(String p_sValue) throws java.text.ParseException {
		// A value made only of the configured characters, by default ASCII letters, digits and
		// hyphens, is returned unchanged, for example "abc" stays "abc".
		if (unencodeChars.containsAll(p_sValue)) {
			return p_sValue;
		} else {
			// The prefix is what decode uses to tell coded names from plain ones.
			return prefix + Base32.encode(compress(p_sValue));
		}
	}

	/**
	 * Decode the ASCII-Compatible encoded string representing p_sValue
	 */
	public String decode(String p_sValue) throws java.text.ParseException {
		// if the prefix is there, we know we have an encoded name
		if (p_sValue.startsWith(prefix)) {
			// Any value that begins with the prefix is treated as coded, so the prefix is stripped
			// before Base32 decoding.
			p_sValue = p_sValue.substring(prefix.length());
			return decompress(Base32.decode(p_sValue));
		} else {
			return p_sValue;
		}
	}

	/**
	 * Reports whether the implementation implements the JavaMode or not. When it's true, the coder
	 * handles the UTF-16 extension for strings, else the strings are assumed to not contain any
	 * extended characters.
	 */
	public boolean coderHasJavaMode() {
		return false;
	}

	/**
	 * Gets a string consisting of the characters which are ascii compatible, iff they are
	 * contained in a string, will prevent ascii encoding of the string.
	 */
	public String getUnencodedChars() {
		return unencodeChars.toString();
	}

	/**
	 * Adds a character which will be not encoded into the ASCII-compatible string.
	 */
	public void addUnencodedCharacter(Character p_oChar) {
		unencodeChars.add(p_oChar);
	}

	/**
	 * Sets a string consisting of the characters which are ascii compatible, iff they are
	 * contained in a string, will prevent ascii encoding of the string.
	 *
	 * @param p_sChars the new list of unencoded characters
	 */
	public void setUnencodedChars(String p_sChars) {
		unencodeChars.clear();
		unencodeChars.addAll(p_sChars);
	}

	/**
	 * Reduces the 16 bit unicode stream from the string.
	 * No standard encoding will be used: A naive binary coding only handling byte pairs
 	 * will be used for all strings and single characters.*/
	private byte[] compress(String p_sValue) throws java.text.ParseException  {
		int U1, U2, N1;

		// Two bytes per UTF-16 unit, high byte first. For example, U+0431 becomes 0x04 0x31.
		byte[] byteStream = new byte[p_sValue.length() * 2];

		try {
			int idx = 0;
			for (int i=0; i<p_sValue.length();i++) {
				char c = p_sValue.charAt(i);
				// OR-ing in 0xFF only touches bits that the shift drops, so this is the high byte.
				// For example, (0x0431 | 0xFF) >> 8 = 0x04.
				int element = (c | 0x00ff) >> 8;
				byteStream[idx++] = (byte)element;
				element = c & 0x00ff;
				byteStream[idx++] = (byte)element;
			}
		} catch(Exception ex) {
			throw (new java.text.ParseException(ex.toString(), 0));
		}

		// Empty input yields null instead of a byte array.
		if (byteStream.length < 2) {
			return null;
		}

		// check for common byte-pairs other than 0
		ByteArrayOutputStream os = new ByteArrayOutputStream(byteStream.length - 2);

		/* STEP 1*********************************************************************************************/
		U1 = byteStream[0];
		// Step 1 looks for one high byte U1 shared by every character, treating a zero high byte
		// as compatible. Bytes are signed, so a shared high byte of 0x80 or more also reads as
		// negative here and leads to the raw form.
		for (int idx=2; idx < byteStream.length; idx+=2) {
			if ((U1 == byteStream[idx]) || (byteStream[idx] == 0)) {
				// ok
			} else if (U1 == 0) {
				U1 = byteStream[idx];
			} else {
				// -1 means two different nonzero high bytes were found; no compact form is
				// possible.
				U1 = -1;
				break;
			}
		}

			// check for a simple representation like A A 0 B B 0 C C 0 ...
		if (U1 >= 0) {
			if ((U1 < (byte)0xD8) || (U1 > (byte)0xDC)) {
				// write applies also for following validations
				os.write(U1);
			} else {
				// values between 0xD8 and 0xDC are reserved
				throw (new java.text.ParseException("failed in compress step 4", 0));
			}
		} else {
			// ok, too bad, has to be written unprocessed!
			// write the marker to start writing low-byte-high byte pairs
			os.write(0xD8);
			os.write(byteStream, 0, byteStream.length);
			return os.toByteArray();
		}

		/* STEP 2 main loop ********************************************************************************/
		for (int i=0;i<byteStream.length;i+=2) {

			// After step 1 every high byte is either U1 or zero, so one of the branches below
			// always applies.
			U2 = byteStream[i];
			N1 = byteStream[i+1];

			// check of next byte pairs equality
			if ((U2 == 0) && (N1 == (byte)0x99)) {
				// When the pair is 0x00 0x99 (U+0099), the character is rejected because 0xFF 0x99
				// is reserved for the U1 0xFF escape.
				throw (new java.text.ParseException("failed in compress step 5", 0));
			} else if ((U2 == U1) && (N1 != (byte)0xFF)) {
				// Only the low byte is written for U1 characters. For example, U+0431 U+0062 with
				// U1 = 0x04 gives 04 31 FF 62.
				os.write(N1);
			} else if ((U2 == U1) && (N1 == (byte)0xFF)) {
				os.write(N1);
				// A literal 0xFF low byte is followed by 0x99 so decompress does not read it as
				// the zero-high-byte escape.
				os.write(0x99);
			} else if (U2 == 0) {
				os.write(0xFF);
				os.write(N1);
			}
		} // end for

		return os.toByteArray();
	} // end: method compress

	//
	// De-compression routine
	//
	private String decompress(byte[] p_aValue) throws java.text.ParseException {
		// A single byte cannot hold a header plus any character.
		if (p_aValue.length == 1) {
			throw (new java.text.ParseException("failed in decompress step 1", 0));
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream(p_aValue.length);
		// A compact stream never starts with 0xD8, because compress only writes the compact form
		// when the shared high byte is below 0x80.
		if (p_aValue[0] == (byte)0xD8) {
			// expand simple string
			os.write(p_aValue, 1, (p_aValue.length - 1));

			// everything left should be double-byte pairs
			byte[] test = os.toByteArray();
			if ((test.length % 2) != 0) {
				throw (new java.text.ParseException("failed in decompress step 9", 0));
			}

			// the double-byte pairs must not share a common high byte,
			// otherwise the compact form would have been used
			// validate it!
			int U1 = test[0];
			// This repeats step 1 of compress. The raw form is accepted only when no common high
			// byte exists, so each string has exactly one coding.
			for (int idx=2; idx < test.length; idx+=2) {
				if ((U1 == test[idx]) || (test[idx] == 0)) {
					// ok
				} else if (U1 == 0) {
					U1 = test[idx];
				} else {
					U1 = -1;
					break;
				}
			}
			if (U1 < 0) {
				try {
					// "UnicodeBig" reads the pairs high byte first, matching the order compress
					// wrote them.
					return new String(test, "UnicodeBig");
				} catch(Exception ex) {
					throw (new java.text.ParseException(ex.toString(), 0));
				}
			} else {
				throw (new java.text.ParseException("failed in decompress step 10", 0));
			}
		} else {
			// The first byte of a compact stream is the shared high byte U1.
			int U1 = p_aValue[0];

			// start the byte pair loop
			int N1;   // 2nd byte of the pair
			for (int idx=1; idx<p_aValue.length; idx++) {
				N1 = p_aValue[idx];

				// 0xFF is the escape byte. The byte after it is 0x99 for the pair U1 0xFF, or
				// otherwise the low byte of a character whose high byte is zero.
				if (N1 != (byte)0xFF) {
					// same as most common
					if ((N1 == (byte)0x99) && (U1 == 0)) {
						// When U1 is zero, this pair would be U+0099, which compress never
						// produces.
						throw (new java.text.ParseException("failed in decompress step 3", 0));
					} else {
						os.write(U1);
						os.write(N1);
					}
				} else {
					// check if there are bytes left
					if ((idx + 1) == p_aValue.length) {
						// A trailing 0xFF with no byte after it is a truncated stream.
						throw (new java.text.ParseException("failed in decompress step 5", 0));
					}
					idx++;

					// get next byte
					N1 = p_aValue[idx];

					if (N1 == (byte)0x99) {
						// 0xFF 0x99 stands for the pair U1 0xFF
						os.write(U1);
						os.write(0xFF);
					} else {
						// ok, there was an 0 as first byte in the double byte
						// because otherwise it would have been encoded
						os.write(0);
						os.write(N1);
					}
				}
			} // end for

			byte[] buffer = os.toByteArray();
			if ((buffer.length % 2) == 0) {
				try {
					return new String(buffer, "UnicodeBig");
				} catch(Exception ex) {
					throw (new java.text.ParseException(ex.toString(), 0));
				}
			} else {
				throw (new java.text.ParseException("failed in decompress step 11", 0));
			}
		}
	} // end: method decompress
}
