package com.zallador.g11n.util;

import com.zallador.g11n.text.DateUtils;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.im.InputContext;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * A GUI component which allows a user to solely specify a date.
 * 
 */
public class DateField extends JTextField
{
	/** resource bundle */
	private static ResourceBundle res;

	/** default value of the display mode */
	private boolean showTime = false;

	/** date document for the date field */
	protected DateDocument dd;

	/** if true, the date field isn't in strict mode */
	private boolean lenient = true;

	static {
		try {
			res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.DateFieldMessages");
		} catch (MissingResourceException mre) {
			// throw this back up in case someone is trying to catch the
			// exception.
			throw new MissingResourceException(mre.getLocalizedMessage(), mre.getClassName(), mre.getKey());
		}
	}
	
	/**
	 * simple constructor 
	 */
	public DateField() 
	{
		super();
		// showTime is still false here; constructors taking a time flag apply it afterwards
		// through setDocumentShowsTime.
		dd = new DateDocument(null, showTime);
		setDocument(dd);
		// Runs when the field fires its action event, as on Enter.
		addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DateField source = (DateField)e.getSource();
					InputContext ic = source.getInputContext();
					try{
						// Commits pending input method text so it is part of what gets parsed. Any
						// failure, including a missing input context, is ignored.
						ic.endComposition();
					} catch (Exception ex) {
						// Do Nothing
					}
					// Validates and reformats the document; null means there is no date or the
					// text did not parse.
					Date d = source.dd.getValue();
					if (d == null) {
						// Only strict mode reacts; lenient mode leaves the field cleared.
						if (!lenient) source.showErrorMessage();
					}
				}
			}
		);
	}

	/**
	 * constructor which accepts initial GMT value
	 * @param initialGmtValue String representing the initial date, in GMT format.
	 */
	public DateField(String initialGmtValue) throws IllegalArgumentException 
	{
		this();
		try { 
			this.dd.setValue(DateUtils.getGmtDate(initialGmtValue));
		} catch (ParseException pe) {
			// The parse failure becomes an IllegalArgumentException with no message.
			throw new IllegalArgumentException();
		}
	}    

	/**
	 * constructor which accepts initial GMT Date representation
	 */
	public DateField(Date initialValue) 
	{
		this();
		// A null initialValue throws NullPointerException here.
		this.dd.setValue(new Date(initialValue.getTime()));
	}    

	/**
	 * constructor which accepts a locale
	 * @param l Locale to use
	 */
	public DateField(Locale l) 
	{
		this();
		// The field's setLocale also reformats the document in the new locale.
		this.setLocale(l);
	}    

	/**
	 * constructor which accepts a boolean value
	 * @param time initial setting of the document's showTime property value
	 */
	public DateField(boolean time) 
	{
		this();
		showTime = time;
		dd.setDocumentShowsTime(showTime);
	}

	/**
	 * constructor which accepts the locale and the boolean time
	 * @param l Locale to use
	 * @param time boolean value to whether show time or not
	 */
	public DateField(Locale l, boolean time)
	{
		// Each of the following setters reformats the text; the time flag is set before the
		// locale, so the final text uses both.
		this();
		showTime = time;
		dd.setDocumentShowsTime(showTime);
		this.setLocale(l);
	}

	/**
	 * constructor which accepts an initial date value and a boolean
	 * which indicates whether or not to show the time fragment
	 */
	public DateField(Date initialValue, boolean time) 
	{
 		this();
		showTime = time;
		dd.setDocumentShowsTime(showTime);
		dd.setValue(new Date(initialValue.getTime()));
	}    

	/**
	 * constructor which accepts initial String value and a determines 
	 * format of DF
	 */
	public DateField(String initialValue, boolean time) 
	{
		this();
		Date temp = null;
		showTime = time;
		dd.setDocumentShowsTime(showTime);
		try {
			//first try return the date interpreted as GMT
			temp = DateUtils.getGmtDate(initialValue);
		} catch (ParseException e) {
			//no need to debug 
		}
		// A GMT string is tried first and ISO 8601 only as a fallback; the exception is thrown
		// only when both fail.
		if(temp == null)
			try {
				//try accepts the string
				temp = DateUtils.get8601Date(initialValue);
			} catch (ParseException pe) {
				//string is malformed 
				throw new IllegalArgumentException();
			}
		this.dd.setValue(temp);
	}    

	//
	//  Maintenance operations
	//

	/**
	 * Set lenient mode
	 */
	public void setLenient(boolean b) 
	{
		lenient = b;
	}

	/**
	 * is lenient mode on ?
	 */
	public boolean getLenient() 
	{
		return lenient;
	}

	/**
	*format the field and and the document on an application's demand
	*/
	public void setShowTime(boolean time) 
	{
		showTime = time;
		dd.setDocumentShowsTime(showTime);
	}

	/** 
	 * indicates whether the date field displays the time or not.
	 */
	public boolean getShowTime() 
	{
		return showTime;
	}

	/**
	 * display an error message for parse errors
	 */
	protected void showErrorMessage()
	{
		//first of all, initialize the object array representing the
		//parameters to the pattern
		Object[] pattern = new Object[1];
		if(showTime)
			pattern[0] = new String(DateUtils.getLocalizedPatternWithTime(getLocale()));
		else
			pattern[0] = new String(DateUtils.getLocalizedPattern(getLocale()));

		//Get the current value, if it is valid, rather than using a blank date
		Date fieldValue = new Date();
		// Each getValue call validates the document again; unparsable text falls back to the
		// current time.
		if (getValue() != null ) fieldValue = getValue();


		// calendar panel for picking a date (selection mode 4 includes the time, 0 is days only)
		CalendarPanel calpnl = new CalendarPanel(fieldValue, getLocale(), TimeZone.getDefault());
		if (showTime) calpnl.setSelectionMode(4);
		else calpnl.setSelectionMode(0);

		
		//create the option pane itself
		JOptionPane dateSelectDlg = new JOptionPane(calpnl, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		dateSelectDlg.setLocale(getLocale());
		dateSelectDlg.setComponentOrientation(ComponentOrientation.getOrientation(getLocale()));

		//create the dialog using the datselectdialog
		JDialog dateDialog = dateSelectDlg.createDialog(this.getParent(), res.getString("get_parse_error_title"));
		dateDialog.setLocale(getLocale());
		dateDialog.setComponentOrientation(ComponentOrientation.getOrientation(getLocale()));

		//do the "thing"
		dateDialog.show();
		dateDialog.dispose();
		Integer okay_or_cancel = (Integer)dateSelectDlg.getValue();
		// Only OK applies the calendar selection; Cancel or closing the window leaves the value
		// unchanged.
		if ((okay_or_cancel != null) && (okay_or_cancel.equals(new Integer(JOptionPane.OK_OPTION)))) {
			Date selectedDate = calpnl.getSelected();
			setValue(selectedDate);
		}
	}

	/**
	 * Set locale and force reformat
	 */
	public void setLocale(Locale l) 
	{
		super.setLocale(l);
		// dd is null until the constructor has created the document, and this guard lets earlier
		// calls pass.
		if (dd != null)
			dd.setLocale(l);
	}

	/**
	 * get value 
	 */
	public Date getValue() 
	{
		return dd.getValue();
	}

	/**
	 * get value GMT text
	 */
	public String getGmtText() 
	{
		return DateUtils.getGmtDateString(dd.getValue());
	}

	/** 
	 * get value in ISO 8601 format text
	 */
	public String get8601Text() 
	{
		return DateUtils.get8601String(dd.getValue());
	}

	/** 
	 * set time by String in ISO 8601 format
	 * @throws IllegalArgumentException The String was not in a valid Date format.
	 */
	public void set8601Text(String _8601String) 
	{
		try {
			Date value = DateUtils.get8601Date(_8601String);
			dd.setValue(value);
		} catch (ParseException pe) {
			// The document keeps its previous value when parsing fails.
			throw new IllegalArgumentException();
		}
	}

	/** 
	 * set time by String in GMT format
	 * @throws IllegalArgumentException The String was not in a valid Date format.
	 */
	public void setGmtText(String GmtString) 
	{
		try {
			Date value = DateUtils.getGmtDate(GmtString);
			dd.setValue(value);
		} catch (ParseException pe) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * set value.
	 */
	public void setValue(Date d) 
	{
		dd.setValue(d);
	}
}
