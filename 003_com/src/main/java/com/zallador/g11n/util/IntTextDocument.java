package com.zallador.g11n.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

/**
 * IntTextDocument is the document model for editing and display of a simple
 * string that only accepts decimal digits.
 * 
 */
public class IntTextDocument extends PlainDocument {
	private boolean foldDigits = false;
	
	/**
	 * Get the fold digits flag
	 * @return the fold digits flag
	 **/
	public boolean getFoldDigits() {
		return this.foldDigits;
	}
	
	/**
	 * Set the fold digits flag
	 * @param newFoldDigits the new value of the fold digits flag
	 **/
	public void setFoldDigits(boolean newFoldDigits) {
		this.foldDigits = newFoldDigits;
	}
	
	/**
	 * insert text over-riding method, 
	 * @param int offset in document to start at, String part to insert, AttributeSet attributes
	 * @exception throws an BadLocationException
	 **/
	@Override
	public void insertString(int offs, String part, AttributeSet a)
	throws BadLocationException
	{
		// call the super class insert string to test passed parameter
		// if it is a composed input, then we just pass it along
		// because it starts as unicode input, but we won't be able to
		// verify it as Number digit until we are called with a non-composed
		// string. 
		// This situation will only arise when set by an InputMethod vs. other
		// programmatic attempt.
		try {
			// Text still being composed is inserted unchecked; its committed form arrives later
			// without this attribute and is checked.
			if (a.isDefined(StyleConstants.ComposedTextAttribute)) {
				super.insertString(offs, part, a);
				return;
			}
		}
		// the attribute set may be null
		catch ( NullPointerException ex ) {} 
		
		// A null attribute set skips the composed-text test and is checked like any other input.
		if (part == null) {
			return;
		}
		
		boolean stringOkay = true;
		
		// Character.digit accepts any Unicode decimal digit, not only ASCII 0-9. An empty string
		// passes the check.
		for (int i=0; i<part.length(); i++) {
			// this returns 0..9 for unicode Number digits, -1 otherwise
			if (Character.digit(part.charAt(i), 10) >= 0) {
				if (foldDigits) {
					// we could allow this, but it would be difficult for a user
					// to enter an invalid 'digit' in a % string without some
					// very tedious input methods -- skip for now
				}
			}
			else {
				stringOkay = false;
				break;
			}
		}
		
		// the string will check okay, so insert
		if (stringOkay) {
			super.insertString(offs, part, a);
		}
	}

}
