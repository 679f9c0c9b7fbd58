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
 * DateField is a GUI interface for editing and display of a Date and/or time.
 * <p>
 * The content of the field is updated when necessary according to the
 * locale of the field. Therefore, when the properties are updated,
 * valid text is re-composed to update the field.
 * <p>
 * The data that is returned is validated. If meaningless text has been entered,
 * then the field is invalid and the value is set to null. The action performed
 * is to return the locale specific text as the default, set the value to null
 * and signal the user. All numbers must be contained in the documents.
 * Offers time and date as options.
 * If when getValue is called, the data is not valid, then return null.
 */
public class DateField extends JTextField {

  //---------------------------
  // constants and class based
  //---------------------------

  private static ResourceBundle res;

  static {
    try {
      // Rethrowing from the static block makes class initialization fail, so no DateField can be
      // created without the bundle.
      res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.DateFieldMessages");
    }
    catch (MissingResourceException e) {
      throw new MissingResourceException(e.getLocalizedMessage(), e.getClassName(), e.getKey());
    }
  }

  //-------------------
  // instance variables
  //-------------------

  protected DateDocument dd;
	private boolean showTime;
  private boolean lenient = true;

  //--------------------
  // constructor methods
  //--------------------

  /**
   * Default constructor
   * Will handle null for the Locale
   **/
  public DateField() {
    showTime = false;
    // The document is created before setDocument. Until dd is assigned, the setLocale override
    // skips the document.
    dd = new DateDocument(null, showTime);
    this.setDocument(dd);

    // On Enter, any open input-method composition is committed first, so getValue parses the final
    // text. Only a non-lenient field reacts to invalid text, by opening the calendar dialog.
    this.addActionListener(
			new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
          DateField tf = (DateField) actionEvent.getSource();
          // was the text valid if not null ?
					InputContext context = tf.getInputContext();

					// Any failure here is ignored, including a null input context.
					try {
						context.endComposition();
					}
					catch (Exception e) {
					}
					

		if (tf.dd.getValue() == null) {
          if (!lenient) {
            tf.showErrorMessage();
          }
              }
            }
      }
    );
  }

  /**
   * Constructor with String support
   * @param source the value to use in GMT time zone
   **/
  public DateField(String source) throws IllegalArgumentException {
    this();
    try {
			// A parse failure is turned into an unchecked IllegalArgumentException without message
			// or cause.
			Date date = DateUtils.getGmtDate(source);
    	dd.setValue(date);
    }
    catch (ParseException e) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Constructor suing a GMT date.
   * @param date the date to use
   **/
  public DateField(Date date) {
    this();
    // A null date throws NullPointerException here.
    dd.setValue(new Date(date.getTime()));
  }

	/**
   * Constructor
   * @param locale the locale to use
   **/
  public DateField(Locale locale) {
    this();
    // The locale is applied after this() so that it also reaches the already installed document.
    this.setLocale(locale);
  }

	/**
   * Constructor
	 * @param newShowTime whether or not time should be showen by default
   **/
  public DateField(boolean newShowTime) {
    this();
		this.showTime = newShowTime;
    dd.setDocumentShowsTime(this.showTime);
  }

	/**
   * Constructor with Locale
   * @param locale the locale to use
   * @param newShowTime whether or not time should be showen by default
   **/
  public DateField(Locale locale, boolean newShowTime) {
    this();
		this.showTime = newShowTime;
    dd.setDocumentShowsTime(this.showTime);
    // Time mode is set before the locale; each call reformats the current value.
    this.setLocale(locale);
  }

  /**
   * Constructor with Date support
   * @param newShowTime  whether or not time should be showen by default
   * @param date the date to use
   **/
  public DateField(Date date, boolean newShowTime) {
    this();
		this.showTime = newShowTime;
    dd.setDocumentShowsTime(this.showTime);
    // Time mode is set before the value, so the value is formatted with the date-time pattern.
    dd.setValue(new Date(date.getTime()));
  }

  /**
   * Constructor with String support
   * @param newShowTime whether or not time should be showen by default
   * @param source the value to use in GMT time zone or in ISO 8601 format
   **/
  public DateField(String source, boolean newShowTime) {
    this();
    Date date = null;

		this.showTime = newShowTime;
    dd.setDocumentShowsTime(this.showTime);

		// first try and parse the date prefering an input as a GMT input
		try {
			// GMT parsing is tried first and ISO 8601 second. Only a failure of the second parse
			// throws.
			date = DateUtils.getGmtDate(source);
		}
    catch (ParseException e) {}

		// try parsing an ISO 8601 date
		if (date == null) {
			try {
				date = DateUtils.get8601Date(source);
			}
			catch (ParseException e) {
      	throw new IllegalArgumentException();
			}
		}
		
    dd.setValue(date);
  }

	/**
   * Set the internal lenient value
   * @param lenient1 true if this is a lenient text field
   **/
  public void setLenient(boolean lenient1) {
    this.lenient = lenient1;
  }

	/**
   * Get the internal lenient value
   * @return true if this is a lenient text field
   **/
  public boolean getLenient() {
    return this.lenient;
  }
	
	/**
   * Set the internal showTime value
   * @param newShowTime  whether or not time should be showen by default
   **/
  public void setShowTime(boolean newShowTime) {
  	this.showTime = newShowTime;
    dd.setDocumentShowsTime(this.showTime);
  }

	/**
   * Get the internal showTime value
   * @return true if this text field shows time
   **/
  public boolean getShowTime() {
    return this.showTime;
  }

  //--------
  // methods
  //--------

  protected void showErrorMessage() {
		// set up the text to display when requesting other input
    Object[] args = new Object[1];
		if (showTime) {
      args[0] = new String(DateUtils.getLocalizedPatternWithTime(this.getLocale()));
		}
		else {
      args[0] = new String(DateUtils.getLocalizedPattern(this.getLocale()));
		}

		// default to the current date in the display panel
		Date defaultDate = new Date();
		// getValue validates the text on each call; an invalid entry makes the dialog start at the
		// current date.
		if (this.getValue() != null) {
			defaultDate = this.getValue();
		}
		
    CalendarPanel cpanel = new CalendarPanel(defaultDate, this.getLocale(), TimeZone.getDefault());
		if (showTime) {
			cpanel.setSelectionMode(4);
		}
		else {
			cpanel.setSelectionMode(0);
		}


    JOptionPane jpane =
            new JOptionPane(cpanel, JOptionPane.PLAIN_MESSAGE,
                    JOptionPane.OK_CANCEL_OPTION);
    jpane.setLocale(this.getLocale());
    jpane.setComponentOrientation(ComponentOrientation.getOrientation(this.getLocale()));
    JDialog jdialog = jpane.createDialog(this.getParent(),
            res.getString("get_parse_error_title"));
    jdialog.setLocale(this.getLocale());
    jdialog.setComponentOrientation(ComponentOrientation.getOrientation(this.getLocale()));
    // The dialog from createDialog is modal, so this call blocks until it closes.
    jdialog.show();
    jdialog.dispose();
    Integer result = (Integer) jpane.getValue();
    // Only OK (option index 0) takes the calendar selection; Cancel or closing keeps the current
    // value.
    if (result != null && result.equals(new Integer(0))) {
      this.setValue(cpanel.getSelected());
    }
  }

	/**
   * Set the locale of this field
   * @param locale the locale to use
   **/
	@Override
	public void setLocale(Locale locale) {
		super.setLocale(locale);

		// propogate the locale to the DateDocument
		if (this.dd != null) {
			this.dd.setLocale(locale);
		}
	}

  /**
   * Return the value
   * @return the date/time, or null if invalid
   **/
  public Date getValue() {
    return dd.getValue();
  }

  /**
   * Return the text in GMT time zone
   * @return the date in GMT
   **/
  public String getGmtText() {
    return DateUtils.getGmtDateString(dd.getValue());
  }

  /**
   * Return the text in 8601 format
	 * @return the date in 8601 format
	 * @see com.zallador.g11n.text.DateUtils
	 **/
  public String get8601Text() {
    return DateUtils.get8601String(this.dd.getValue());
  }

  /**
   * Set the text from 8601 format
   * @param string the date in 8601 format
   **/
  public void set8601Text(String string) {
    try {
    	Date date = DateUtils.get8601Date(string);
    	dd.setValue(date);
    }
    catch (ParseException e) {
			// A parse failure becomes an IllegalArgumentException without message or cause.
			throw new IllegalArgumentException();
    }
  }

  /**
   * Set the text from GMT format
   * @param text the date in GMT
   **/
  public void setGmtText(String text) {
    try {
      Date date = DateUtils.getGmtDate(text);
      dd.setValue(date);
    }
    catch (ParseException e) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Set the value
   * @param date the new date/time
   **/
  public void setValue(Date date) {
    dd.setValue(date);
  }
}
