package com.zallador.g11n.text;

import java.text.ParseException;

/**
 * Defines the basic API for all ACE Coder implementations.
 */
public abstract class ACECoder {

	/**
	 * Identifiers for creating ACE Coder instances with 
	 * getInstance(int).
	 */
	public static final int PUNYCODE_TYPE = 100;
	public static final int DUDE_TYPE = 101;
	public static final int RACE_TYPE = 102;
	public static final int LACE_TYPE = 103;
	
	
	/**
	 * Java mode on or off.
	 */
	protected boolean javaMode = false;
	
	/**
	 * Returns an instance of an ACECoder. The type parameter
	 * indicates which type of coder is desired. Valid types
	 * are: PUNYCODE_TYPE, DUDE_TYPE, RACE_TYPE and LACE_TYPE.
	 *  
	 * @param type the type of ACECoder desired
	 * @return an instance of an ACECoder or throw an IllegalArgumentException
	 */	
	public static ACECoder getInstance(int type) {
		// Only the four *_TYPE constants (100 to 103) map to a coder. Any other value, including
		// 0, falls through to the exception.
		switch(type) {
			case PUNYCODE_TYPE:
				return new PunycodeCoder();
			case DUDE_TYPE:
				return new DudeCoder();
			case RACE_TYPE:
				return new RACECoder();
			case LACE_TYPE:
				return new LACECoder();
		}
		// This exception carries no message, so callers cannot tell from it which type was
		// rejected.
		throw new IllegalArgumentException();
	}
	
	/**
	 * Encodes the passed-in string.
	 * 
	 * @param input the string to encode
	 * @return the encoded string
	 * @throws ParseException if the string cannot be encoded
	 */
	public abstract String encode(String input) throws ParseException;
	
	/**
	 * Decodes the passed-in string.
	 * 
	 * @param input the string to decode
	 * @return the decoded string
	 * @throws ParseException if the string cannot be decoded
	 */
	public abstract String decode(String input) throws ParseException;

	/**
	 * Get the characters not encoded as set by setUnencodedChars
	 * @return String of characters that have not been encoded
	 */
	public abstract String getUnencodedChars();
	
	/**
	 * Set the characters not to be encoded
	 * @param newUnencodedChars the characters to leave unencoded
	 */
	public abstract void setUnencodedChars(String newUnencodedChars);
	
	/**
	 * Add a character to the unencoded list
	 * @param newChar the character to leave unencoded
	 */
	public abstract void addUnencodedCharacter(Character newChar);
	
	/**
	 * Turn on/off Java name mode.
	 */
	public void setJavaMode(boolean value) {
		// This only sets the flag. Whether encoding changes depends on the subclass; see
		// coderHasJavaMode().
		this.javaMode = value;
	}

	/**
	 * Get whether Java name mode is on or off.
	 * 
	 * @return true if on; false if off
	 */
	public boolean getJavaMode() {
		return this.javaMode;
	}

	/**
	 * Tells whether a particular coder has a Java Mode that's <b>different</b> 
	 * from the normal agnostic mode.
	 *	
	 * @return 'true', if the coder has a Java Mode that is different 
	 * from the normal agnostic mode.
	 */
	public abstract boolean coderHasJavaMode();

	
	/**
	 * Get the display name of the Coder in the current locale
	 */
	public abstract String getDisplayName();
}
