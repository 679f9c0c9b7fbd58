package com.zallador.g11n.util;

import com.zallador.g11n.text.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that maintains an internal date value and shows it
 * formatted for the document's locale.
 * On validation the text is parsed again; an empty document is
 * filled back in with the stored value, unparsable text clears it.
 */
public class DateDocument extends PlainDocument
{
	private Date value;
	private Locale documentLocale;
	private boolean  documentShowsTime;
	
	/**
	 * Constructor
	 */
	public DateDocument(Locale locale) 
	{
	    if (locale == null) {
	    	locale = Locale.getDefault();
	    }
		// Rebuilt from language, country and variant only, so any script or extensions of the
		// given locale are not kept.
		documentLocale = new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
		// A new document holds the current date but shows no text until something formats it;
		// validating while the text is empty fills that date in.
		value = new Date();
		documentShowsTime = false;
	}

	/**
	 * constructor with format flag
	 */
	public DateDocument(Locale locale, boolean showTime) 
	{
		this(locale);
		documentShowsTime = showTime;
	}

	/**
	 *  get document's locale value
	 */
	public Locale getLocale() 
	{
		return documentLocale;
	}

	/**
	 *  get document's  documentShowsTime flag value
	 */
	public boolean getDocumentShowsTime() 
	{
		return documentShowsTime;
	}

	/**
	 *  set document's  documentShowsTime flag value
	 */
	public void setDocumentShowsTime(boolean showTime) 
	{
		documentShowsTime = showTime;
		// force reformatting of currently stored date
		this.performFormat();
	}

	/**
	 * format document's data
	 */
	protected void performFormat() 
	{
		try {
		        // With no stored value the typed text is left as it is.
		        if (value == null) return;
				// The whole text is replaced, so a remove and insert pair runs on every reformat.
				remove(0, getLength());
				AttributeSet attrs = getAttributeContext().getEmptySet();
				insertString(0, DateUtils.getLocalizedStringUsingPattern(
				                                          value, 
				                                          documentLocale, 
				                                          DateUtils.calculateDatePattern(documentLocale, documentShowsTime)), 
				             attrs);
		} catch(BadLocationException ble) {
			ble.printStackTrace();
		} catch (IllegalStateException illegalStateException){
			// ignored: the normal "flow of events" from DateField
			// can cause this exception to be thrown
		}

	}

	/**
	 * set new locale and perform format
	 */
	public void setLocale(Locale l) 
	{
		// A null locale becomes the empty locale here, whereas the constructor falls back to the
		// default locale.
		if (l == null) l = new Locale("","");
		documentLocale = (Locale)l.clone();
		if (value != null)
			performFormat();
	}


	/**
	 * set the date value and perform format
	 */
	public void setValue(Date d) 
	{
		// A null value clears the stored date and the text.
		if (d == null) { 
			value = null; 
			try {
				remove(0, getLength());
			} catch(BadLocationException ble) {
				ble.printStackTrace();
			}
			return; 
		} 

		// Stored as a copy, so later changes to the caller's Date do not reach the document.
		value = new Date(d.getTime());
		performFormat();
	}

	
	/**
	 * Get the date value after validating the document
	 * @return Date value with respect to documentLocale currently used
	 */
	public Date getValue() 
	{
	    //check each time to make sure that the document is valid 
		validateDocument();
		// May be null after validation if the text could not be parsed.
		return value;
	}

	/**
	 * validateDocument
	 * Update the document according to the value set in it.
	 */
	public void validateDocument() 
	{
		//first of all get the length
		int len = getLength();

		//if the doc is empty and it contains a date value, reset the doc to that value
		if (len == 0 && value != null) {
			// Empty text restores the stored date instead of clearing it.
			performFormat();
			return;	
	    }

	 	//get the string conents of the document
		String content;
		try {
			content = getText(0,len);
		}
		catch (BadLocationException ble) { 
			//attempt to gracefully fix it
		    value = null;
			return;
		}
		
		//try to build a date object out of the string
		Date temp;
		
		//if the show time flag is turned on, call the getDateTimeFromString method
		if(documentShowsTime) {
			try {
				// A parse failure becomes null and is handled below.
				temp = DateUtils.getDateTimeFromString(content,documentLocale);
			} catch (ParseException pe) {
				temp = null;
			}			
		} else {
			 //reparse the string to ensure formatting 		
			try {
				temp = DateUtils.getDateFromString(content, documentLocale);
			} catch (ParseException pe) {
				temp = null;
			}
		}


		//try to reset the property value
		// if there is a date object with different value than previous, use it
		if (temp != null && value == null) {
			// The null check must come before compareTo, which would throw on a null value.
			value = new Date(temp.getTime());
		} else if (temp != null && temp.compareTo(value) != 0) {
		    value = new Date(temp.getTime());
		} else if (temp == null && len > 0) {
			// a nonblank date field that cannot be parsed clears its value
			value = null;
		}
			
		//reformat the Document using the value
		this.performFormat();
	}
}
