package com.wm.g11n.util;

import com.wm.g11n.text.DateUtils;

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
* Class <b>DateField</b>
* This is an extension of the {@link JTextField}, meant for editing of Dates. 
*<p>
* One of the important details to remember when using this component, is
* that it is always backed by a java.util.Date, but that this Date will
* always print <i>in GMT time</i> when using getGmtText().
* If you need the data in local time, then use the DateUtils methods to
* resolve the time difference.
**/
public class DateField extends JTextField {
	private static ResourceBundle res;

	static {
		try {
			// The bundle loads once per class, and a missing bundle fails class initialization, so
			// no DateField can be created at all.
			res = wmResourceBundleLoader.getBundle("com.wm.g11n.resources.DateFieldMessages");
		} catch (MissingResourceException e) {
			throw new MissingResourceException(e.getLocalizedMessage(), e.getClassName(), e.getKey());
		}
	}

	private boolean lenient = true;

	private boolean showTime = false;

	protected DateDocument dd;

	/********************** Constructors */
	public DateField() {
		super();
		// The document exists before any setter runs; setLocale, setShowTime and the value methods
		// all go through dd. showTime is still false here, so constructors that take isShowTime
		// pass it on afterwards.
		dd = new DateDocument(null, showTime);
		setDocument(dd);
		/**
		* Force composition to close, no matter what.
		* Default behavior to activate a String with the ENTER key.
		**/
		addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				// This listener is added only to this field, so the source is always a DateField.
				DateField me = (DateField) (evt.getSource());
				InputContext inputContext = me.getInputContext();

				try {
					// Any failure to close the composition is ignored so the empty-value check
					// below still runs.
					inputContext.endComposition();
				} catch (Exception e) {
				}
				// ENTER opens the calendar dialog only when the document holds no date and lenient
				// is off.
				if ((me.dd.getValue() == null) && (lenient == false)) {
					me.showErrorMessage();
				}
				return;
			}
		});
	}

	/**
	* Parses the String as a GMT date.
	**/
	public DateField(String s) throws IllegalArgumentException {
		this();
		try {
			dd.setValue(DateUtils.getGmtDate(s));
		} catch (ParseException e) {
			// Parse failures become an unchecked IllegalArgumentException without the original
			// cause.
			throw new IllegalArgumentException();
		}
	}

	public DateField(Date d) {
		this();
		// The Date is copied so later changes to the caller's object do not reach the field; a
		// null d throws NullPointerException.
		dd.setValue(new Date(d.getTime()));
	}

	/**
	* Instantiates a DateField with a specific Locale.
	**/
	public DateField(Locale l) {
		this();
		this.setLocale(l);
	}

	/**
	* Instantiates a DateField with a specified Time presentation.
	* The default locale is defined by the Locale.getDefault() method.
	**/
	public DateField(boolean isShowTime) {
		this();
		showTime = isShowTime;
		dd.setDocumentShowsTime(showTime);
	}

	/**
	* Instantiates a DateField with a Locale and a specified Time presentation.
	**/
	public DateField(Locale l, boolean isShowTime) {
		this();
		showTime = isShowTime;
		dd.setDocumentShowsTime(showTime);
		this.setLocale(l);
	}

	/**
	* Instantiates a DateField with a date and a specified Time presentation.
	* The default locale is defined by the Locale.getDefault() method.
	**/
	public DateField(Date d, boolean isShowTime) {
		this();
		showTime = isShowTime;
		dd.setDocumentShowsTime(showTime);
		dd.setValue(new Date(d.getTime()));
	}

	/**
	* Instantiates a DateField with a date and a specified Time presentation.
	* The String is parsed as a GMT date, falling back to ISO 8601.
	**/
	public DateField(String s, boolean isShowTime) {
		this();
		Date d = null;
		showTime = isShowTime;
		dd.setDocumentShowsTime(showTime);
		try {
			// The GMT form is tried first. A null result or a ParseException falls through to ISO
			// 8601, and only a failure there throws.
			d = DateUtils.getGmtDate(s);
		} catch (ParseException e1) {
			d = null;
		}
		if (d == null) {
			try {
				d = DateUtils.get8601Date(s);
			} catch (ParseException e2) {
				throw new IllegalArgumentException();
			}
		}
		dd.setValue(d);
	}

	/********************** Getters, Setters */

	public void setLenient(boolean isLenient) {
		lenient = isLenient;
	}

	public boolean getLenient() {
		return lenient;
	}

	public void setShowTime(boolean isShowTime) {
		showTime = isShowTime;
		dd.setDocumentShowsTime(showTime);
	}

	public boolean getShowTime() {
		return showTime;
	}

	/********************** Class logic */

	protected void showErrorMessage() {
		/**
		* Lets the user pick a valid date from a calendar panel.
		**/
		Object[] args = new Object[1];

		if (showTime) {
			args[0] = new String(DateUtils.getLocalizedPatternWithTime(getLocale()));
		} else {
			args[0] = new String(DateUtils.getLocalizedPattern(getLocale()));
		}

		// An empty field opens the calendar on the current time.
		Date dt = new Date();

		if (getValue() != null) {
			dt = getValue();
		}
		CalendarPanel dcal = new CalendarPanel(dt, getLocale(), TimeZone.getDefault());
		if (showTime) {
			dcal.setSelectionMode(4);
		} else {
			dcal.setSelectionMode(0);
		}
		JOptionPane jop = new JOptionPane(dcal, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		jop.setLocale(getLocale());
		jop.setComponentOrientation(ComponentOrientation.getOrientation(getLocale()));
		JDialog jd = jop.createDialog(getParent(), res.getString("get_parse_error_title"));
		jd.setLocale(getLocale());
		jd.setComponentOrientation(ComponentOrientation.getOrientation(getLocale()));
		jd.show();
		jd.dispose();
		// Closing the dialog without a button leaves null; only OK writes the selection back, and
		// Cancel keeps the old value.
		Integer I = (Integer) jop.getValue();
		if ((I != null) && (I.equals(JOptionPane.OK_OPTION))) {
			setValue(dcal.getSelected());
		}
		return;
	}

	@Override
	public void setLocale(Locale locale) {
		/**
		* Propagates the locale to the backing document.
		**/
		super.setLocale(locale);
		// JComponent's constructor calls setLocale before dd is assigned, so this null check is
		// required.
		if (dd != null) {
			dd.setLocale(locale);
		}
	}

	/**
	* For this component to work properly, all reference to 
	* the Date has to pass either through getValue() or 
	* setValue(). 
	**/
	public Date getValue() {
		return dd.getValue();
	}

	/**
	* Returns the value formatted as a GMT date String.
	**/
	public String getGmtText() {
		return DateUtils.getGmtDateString(dd.getValue());
	}

	/**
	* Returns the value formatted as an ISO 8601 String.
	**/
	public String get8601Text() {
		return DateUtils.get8601String(dd.getValue());
	}

	/**
	* Parses the String using the ISO 8601 rules.
	**/
	public void set8601Text(String s) {
		try {
			Date newD = DateUtils.get8601Date(s);
			dd.setValue(newD);
		} catch (ParseException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	* Always consider and parse the String as being in GMT time.
	**/
	public void setGmtText(String s) {
		try {
			Date newD = DateUtils.getGmtDate(s);
			dd.setValue(newD);
		} catch (ParseException e) {
			throw new IllegalArgumentException();
		}
	}

	/**
	* Sets the backing java.util.Date; the calling program is trusted
	* to know what time zone it is in.
	**/
	public void setValue(Date dt) {
		dd.setValue(dt);
	}

}
