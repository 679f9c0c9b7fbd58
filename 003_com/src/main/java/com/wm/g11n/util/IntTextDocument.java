package com.wm.g11n.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

/**
* Class <b>IntTextDocument</b>
* This class in an extension of the PlainDocument, and allows for inserting
* String containing only digits. It is used by the components that force or restrict
* the input to numerical fields.
**/
public class IntTextDocument  extends PlainDocument {
	private boolean foldDigits = false;
	
	public IntTextDocument() {
		super();
	}
	
	public boolean getFoldDigits(){
		return foldDigits;
	}
	
	public void setFoldDigits(boolean b){
		foldDigits = b;
	}
	
	@Override
	public void insertString(int offs, String str, AttributeSet a) 
						throws BadLocationException{
		try {
			// Composed input-method text is inserted unchecked so a composition in progress can
			// display. A null attribute set throws here, and that exception is caught so the digit
			// check still runs.
			if(a.isDefined(StyleConstants.ComposedTextAttribute)) {
				super.insertString(offs,str,a);
				return;
			}
		}catch(NullPointerException ne) {}
		
		//Nothing to insert
		if (str==null) return;

		boolean inputOK = true;
		for (int i = 0; i < str.length() ; i ++) {
			// Character.digit accepts any Unicode decimal digit, not just ASCII. One non-digit
			// rejects the whole string, with nothing partly inserted; an empty string passes.
			if(Character.digit(str.charAt(i),10) < 0)
				inputOK = false;
			if (foldDigits == true) {
			}
		}
		if(!inputOK)
			return;
		super.insertString(offs,str,a);
		return;
	}
}
