package com.zallador.g11n.util;

import com.zallador.g11n.text.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * DateDocument is the document model for editing and display of a simple
 * date/time localized string.
 * If , when getValue is called, the data is not valid, then return null.
 * 
 */
public class DateDocument extends PlainDocument {
	private Date value;
  private Locale documentLocale;
	private boolean documentShowsTime;
	
	//---------------------------

  /**
   * Default constructor
   * @param newLocale - any locale
   **/
  public DateDocument(Locale newLocale) {
		// store the current locale in the moduleLocale variable
		// we need to create a new copy using the language and country
		// if we call setLocale(locale), it will call us back before
		// initialization is done and cause a NullPointerException
		if (newLocale == null) {
			newLocale = Locale.getDefault();
		}
		// A fresh Locale is built from language, country and variant rather than keeping the
		// caller's instance.
		this.documentLocale = new Locale(newLocale.getLanguage(), newLocale.getCountry(), newLocale.getVariant());
		this.value  = new Date();
		this.documentShowsTime  = false;
  }

  /**
   * Default constructor
   * @param newLocale - any locale
   * @param newShowTime - whether or not this instance shows time as well as date
   **/
  public DateDocument(Locale newLocale, boolean newShowTime) {
		this(newLocale);
		this.documentShowsTime = newShowTime;
  }

	/**
   * Get the value of the locale
   * @return the locale
   **/
	public Locale getLocale() {
		return this.documentLocale;
	}
  
	/**
   * Gets the documentShowsTime value
   * @return the documentShowsTime
   **/
	public boolean getDocumentShowsTime() {
		return this.documentShowsTime;
	}

	/**
   * Sets the documentShowsTime value
   * @param newShowTime the documentShowsTime
   **/
	public void setDocumentShowsTime(boolean newShowTime) {
		this.documentShowsTime = newShowTime;
		performFormat();
	}

  /**
   * Shared formatting routine
   */
  protected void performFormat() {
    try {
    	// if the value is null don't do anything
	    if (value == null) {
	    	return;
	    }
	    
	    // clear the text and reinsert the formatted value
    	remove(0, getLength());
    	AttributeSet as = getAttributeContext().getEmptySet();
    	
    	// The pattern depends on both locale and documentShowsTime, which is why both setters
    	// reformat.
    	String pattern = DateUtils.calculateDatePattern(documentLocale, documentShowsTime);
    	String text = DateUtils.getLocalizedStringUsingPattern(value, documentLocale, pattern);
      insertString(0, text, as);  
    }
    catch (BadLocationException e) {
    	// we shouldn't be here so just show the exception
    	e.printStackTrace();
		}
    catch (IllegalStateException e) {
    	// we might be here if our documentLocale is null, which it shouldn't be
    	// but just in case, just drop it and hope we get called back again!
		}
  }

	/**
   * Set the locale of this document
   * @param newLocale the locale to use
   **/
	public void setLocale(Locale newLocale) {
		// make sure the locale isn't null
		// this is needed because the default constructor for JTextField
		// calls setLocale before it calls the setDocument method
		// so our internal structures aren't created yet and a null
		// pointer exception occurs
		if (newLocale == null) {
			// just insure that the source is changed
			newLocale = new Locale("", "");
		}
		this.documentLocale = (Locale)newLocale.clone();
		
		// only format if the value is not null
		if (value != null) {
			performFormat();
		}
	}

	/**
   * Set the value of this Document
   * <P>
   * This method formats the date for the current locale
   * @param newValue the value to use
   **/
  public void setValue(Date newValue) {
  	if (newValue == null) {
  		// no valid value, clear the stored date and the text
  		value = null;
  		try {
  			remove(0, getLength());
  		}
  		catch (BadLocationException e) {
  			e.printStackTrace();
  		}
  		return;
  	}
  	// A copy is stored, so later changes to the caller's Date do not reach this document.
  	value = new Date(newValue.getTime());
	  performFormat();
  }

	/**
   * Gets the date value
   * @return the value
   **/
	public Date getValue() {
		// make sure the value is current before we return it
		// this is necessary when only a focus event is
		// received and not a key release event
		validateDocument();
		
		// The stored instance itself is returned, so changes made by the caller alter the
		// document's value.
		return value;
	}

	/**
   * Validate Document
   * <P>
   * Make sure that the text field has a valid value
   * based on the current text and update the internal value.
   * If there is no valid input, then set the value to null
   **/
	public void validateDocument() {
		int length = this.getLength();
		
		// an empty document with a non-null value is
		// reformatted so that it shows the current value again
		if (length == 0 && this.value != null) {
			performFormat();
			return;
		}
	
		// get the text from the document
		String text;
		try {
			text = this.getText(0, length);
		}
		catch (BadLocationException e) {
			// this exception should never occur
			// so set the value to null and return
			value = null;
			return;
		}
	
		// an empty document is ok, but is parsed as a null value
		Date parseValue = null;
	  
	  // check if this doc has a valid date/time
	  if (this.documentShowsTime) {
			try {
				parseValue = DateUtils.getDateTimeFromString(text, documentLocale);
			}
			catch (ParseException e) {
				parseValue = null;
			}
		}
	  else {
			try {
				parseValue = DateUtils.getDateFromString(text, documentLocale);
			}
			catch (ParseException e) {
				parseValue = null;
			}
		}
		
		// The null case must be tested first, because compareTo(null) on a Date throws
		// NullPointerException.
		if ((parseValue != null) && (value == null)) {
			// currently have a null value but a valid document
			value = new Date(parseValue.getTime());
		}		
		else if ((parseValue != null) && (parseValue.compareTo(value) != 0)) {
			// there is a non-null value, and that value is not the same
			value = new Date(parseValue.getTime());
		}
		else if ((parseValue == null) && (length > 0)) {
			// no valid value, and document not empty
			value = null;
		}
		
		// if 0 length, then value is null
		// if parseValue is null, then value is null
		// if parseValue and value are the same, leave the current value
		
		// format the field so that the value is correct
		performFormat();
	}
}
