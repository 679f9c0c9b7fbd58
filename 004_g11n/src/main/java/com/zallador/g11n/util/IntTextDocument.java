package com.zallador.g11n.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

public class IntTextDocument extends PlainDocument
{
// Properties
	private boolean foldDigits = false;
  /**
   * Digit folding flag; it does not change the inserted text.
   *
   */
   public boolean getFoldDigits()
   {
   	return foldDigits;
   }
   public void setFoldDigits(boolean value)
   {
   	foldDigits = value;
   }

// Maintenance operations
	public void insertString(int offs, String str, AttributeSet attrs) throws BadLocationException
	{
		// Composed text should always be permitted. Without this check
		// wrong input happens when you try to enter text formats
		// that have more than 1 character to produce a symbol or
		// character.  Like telugu and the Win95 all virtual IME.
		try {
			// Input method composition text skips the digit check, so multi-keystroke input can
			// still be composed.
			if (attrs.isDefined(StyleConstants.ComposedTextAttribute)) {
				super.insertString(offs, str,attrs);
				return;
			}
		}
		catch(NullPointerException npe) {}	// attributs may be null

		// A null string inserts nothing.
		if(str == null)
		{	return;	// cancelled
		}

		// only decimal digits are accepted
		boolean valid = true;
		for(int x=0; x<str.length(); x++)
		{	char ch = str.charAt(x);
			// Any Unicode decimal digit passes, not only ASCII '0' to '9'.
			if(Character.digit(ch, 10) >= 0)
			{
				if(foldDigits)
				{
				}
			}
			else
			{ valid = false;
			}
		}
		// A string with one non-digit is dropped whole, with no partial insert and no error.
		if(valid) {
			super.insertString(offs, str,attrs);
		}
	}	
}
