package com.zallador.g11n.text;

import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Parse exception carrying an error type code and a localized message.
 * <p>
 */
public class gParseException extends ParseException
{

	/**<tt>errorType</tt> internally stores the type code of this <code>gParseException</code>. */
	private int errorType;

	/**<tt>inputString</tt> internally stores the string that caused the error.
	   Used for informative messages.
	 */
	private String inputString;

	/** This <code>gParseException</code>'s type code for Illegal character values.
		Reported with getErrorType().
	 */
	public static final int ILLEGAL_CHARACTER = 1;

	/**  This <code>gParseException</code>'s type code for error caused by decimal.
		separator values.  Reported with getErrorType().
	 */
	public static final int DECIMAL_SEPARATOR_ERROR = 2;

	/**  This <code>gParseException</code>'s type code for error caused by group.
		separator values.  Reported with getErrorType().
	 */
	public static final int GROUP_SEPARATOR_ERROR = 3;

	/** This <code>gParseException</code>'s type code for error caused by sign
		values.  Reported with getErrorType().
	 */
	public static final int SIGN_ERROR = 4;

	/** This <code>gParseException</code>'s type code for error caused by exponent
		values.  Reported with getErrorType().
	 */
	public static final int EXPONENT_ERROR = 5;

	/** This <code>gParseException</code>'s type code for numbers with value out of range.
		Reported with getErrorType().
	 */
	public static final int VALUE_OUT_OF_RANGE_ERROR = 6;

	/** This <code>gParseException</code>'s type code for numbers having illegal integer values.
		Reported with getErrorType().
	 */
	public static final int ILLEGAL_INTEGER_ERROR = 7;

	/** This <code>gParseException</code>'s type code for null or empty strings that are not valid
		values.  Reported with getErrorType().
	 */
	public static final int NULL_VALUE_ERROR = 8;

	/** This <code>gParseException</code>'s type code for date strings having illegal seperator
		values.  Reported with getErrorType().
	 */
	public static final int DATE_SEPARATOR_ERROR = 9;

	/** This <code>gParseException</code>'s type code for date strings having illegal date
		values.  Reported with getErrorType().
	 */
	public static final int DATE_VALUE_ERROR = 10;

	/** This <code>gParseException</code>'s type code for surrogate errors.
		Reported with getErrorType().
	*/
	public static final int SURROGATE_ERROR = 11;

	/** Internal use only
	*/
	protected static final int MAX_ERROR_VALUE = 11;

	/** This <code>gParseException</code>'s type code for internal errors.
		Reported with getErrorType().
	 */
	public static final int INTERNAL_ERROR = 100;

	/** This <code>gParseException</code>'s type code for unknown errors.
		Reported with getErrorType().
	 */
	public final static int UNKNOWN_ERROR = -1;

	/**
	 * Constructs a <code>gParseException</code> with the specified
	    gParseException error code, error string, and the offset of
	    of the erroneous character.
	 *
	 * @param	type_code		type-code
	 * @param	input			string cuasing an error
	 * @param	errorOffset	position of the error
	 */
	public gParseException(int type_code, String input, int errorOffset)
	{
		// The input string is also the base message, which is returned when a resource lookup
		// fails.
		super(input,errorOffset);
		inputString = input;
		// Only codes 1 to MAX_ERROR_VALUE, UNKNOWN_ERROR and INTERNAL_ERROR are kept. Any other
		// code, such as 0 or 12, becomes UNKNOWN_ERROR. A new code needs MAX_ERROR_VALUE raised
		// and a case added in getLocalizedMessage.
		if(type_code > 0 && type_code <= MAX_ERROR_VALUE) {
			errorType = type_code;
		} else if (type_code == UNKNOWN_ERROR || type_code == INTERNAL_ERROR) {
			errorType = type_code;
		} else {
			errorType = UNKNOWN_ERROR;
		}
	}

	/** @return the error code for this gParseException
	*/
	public int getErrorType()
	{
		return errorType;
	}


	/** This method overrides <code>getMessage</code> in <code>Throwable</code>.
	    @return a string representation of this gParseException.
	*/
	public String getMessage()
	{
		// Even the plain message is localized, using the default locale.
		return getLocalizedMessage(Locale.getDefault());
	}

	/**
	 * @return  a localized string represantation of this gParseException.
	 */
	public String getLocalizedMessage()
	{
		return getLocalizedMessage(Locale.getDefault());
	}

	/** This method returns the localized exception message for this gParseException.
	    @param locale the locale for the exception
	    @return the message for this gParseException.
	 */
	public String getLocalizedMessage(Locale locale)
	{
		iContext ic = new iContext(locale);
		return getLocalizedMessage(ic);
	}

	/**
	 * Returns a localized string representation of the ParseException.
	 *
	 * @param ic   iContext (locale) to use when formatting the message
	 * @return   the message for this gParseException.
	 */
	public String getLocalizedMessage(iContext ic)
	{
		ResourceBundle res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.gParseExceptionMessages",ic.getJavaLocale(true));

		String key="msg";
		// "msg" is read outside the try block, so a bundle lacking it throws
		// MissingResourceException to the caller.
		String msg = res.getString("msg");

		// Each type code selects the bundle key of its description. Unmatched codes use
		// "unknown_error".
		switch(errorType)
		{
			case 	ILLEGAL_CHARACTER:
				key = "illegal";
				break;

			case 	DECIMAL_SEPARATOR_ERROR:
				key = "decimal";
				break;

			case 	GROUP_SEPARATOR_ERROR:
				key = "group";
				break;

			case 	SIGN_ERROR:
				key = "sign";
				break;

			case 	EXPONENT_ERROR:
				key = "exponent";
				break;

			case 	VALUE_OUT_OF_RANGE_ERROR:
				key = "range";
				break;

			case 	ILLEGAL_INTEGER_ERROR:
				key = "integer";
				break;

			case 	NULL_VALUE_ERROR:
				key = "null";
				break;

			case 	DATE_SEPARATOR_ERROR:
				key = "date_separator";
				break;

			case 	DATE_VALUE_ERROR:
				key = "date_value";
				break;

		     	case     SURROGATE_ERROR:
				key = "surrogate";
				break;

			case 	INTERNAL_ERROR:
				key = "internal";
				break;

			default:
				key = "unknown_error";
				break;
		}

		try
		{
			// The pattern receives {0} the type description, {1} the error offset and {2} the
			// input string.
			Object myArgs[] =
		  	{
		  		res.getString(key),
		   		 new Integer(getErrorOffset()),
		   		 inputString
		  	};

			return MessageFormat.format(msg, myArgs);
		}
		catch(MissingResourceException mre)
		{
			// Falls back to the detail message given to the constructor, which is the input
			// string.
			return super.getMessage();
		}
	}

	/** This convenience method returns the localized message for this <code>gParseException</code>
	    in the language given by an RFC3066bis tag.
	    @param rfc3066 the RFC3066bis language tag for the message
	    @return the message for this <code>gParseException</code>.
	 */
	public String getLocalizedMessage(String rfc3066)
	{
		return getLocalizedMessage(new iContext(rfc3066));
	}
}
