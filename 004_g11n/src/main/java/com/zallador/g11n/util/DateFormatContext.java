package com.zallador.g11n.util;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Holds the time and date patterns for each style, plus the pattern that combines them, for one
 * locale, loaded from the LocaleElementsNXL bundle.
 */
public class DateFormatContext {

	/**
	 * The locale the context is set for.
	 */
	private Locale m_locale = null;
	
	/**
	 * full time patterns
	 */
	private String m_timefull = null;
	/**
	 * long time patterns
	 */
	private String m_timelong = null;
	/**
	 * meduim tims patters
	 */
	private String m_timemedium = null;
	/**
	 * short time patters
	 */
	private String m_timeshort = null;
	/**
	 * full date patterns
	 */
	private String m_datefull = null;
	/**
	 * long date patterns
	 */
	private String m_datelong = null;
	/**
	 * meduim date patterns
	 */
	private String m_datemedium = null;
	/**
	 * short date patterns
	 */
	private String m_dateshort = null;
	/**
	 * pattern for combining time and date strings
	 */
	private String m_datetime = null;
	
	private TimeZone m_timezone = null;
	
	/**
	 * Style indices. NONE, or any negative style, tells DateFormatUtil to leave out that part.
	 */
	public final static int NONE = -1;
	public final static int FULL = 0;
	public final static int LONG = 1;
	public final static int MEDIUM = 2;
	public final static int SHORT = 3;
	  
	/**
	 * Bundle array layout: 0 to 3 hold time FULL to SHORT, 4 to 7 hold date FULL to SHORT, and 8
	 * holds the combining pattern.
	 */
	private final static String DATE_TIME_PATTERNS = "DateTimePatterns";
	private final static String FORMAT_ELEMENTS = "com.zallador.g11n.resources.LocaleElementsNXL";


	/**
	 * Creates a new DateFormatContext.
	 */
	DateFormatContext() {
	}

	/**
	 * Get a new DateFormatContext for the given locale.
	 * 
	 * @param loc
	 * @return a DateFormatContext for the given locale.
	 */
	public static DateFormatContext getDateFormatContext(Locale loc){
		// Each call loads from the bundle again; nothing is cached here.
		DateFormatContext context = new DateFormatContext();

		//	load in the default locale and timezone
		context.setLocale(loc);	
			
		return context;	
	}

	/**
	 * The array needs at least nine entries, or an ArrayIndexOutOfBoundsException is thrown; a
	 * missing key throws MissingResourceException.
	 */
	private void loadLocaleData(Locale loc){	  
		//load in the localized resource
		ResourceBundle r = wmResourceBundleLoader.getBundle(FORMAT_ELEMENTS,loc);
		//get the string array which holds the default date time formats for the given locale
		String[] dateTimePatterns = r.getStringArray(DATE_TIME_PATTERNS);
				
		//load the default formats
		m_locale = loc;
	    // load the time formats
		this.setTimePattern(FULL, dateTimePatterns[0]);
		this.setTimePattern(LONG, dateTimePatterns[1]);
		this.setTimePattern(MEDIUM, dateTimePatterns[2]);
		this.setTimePattern(SHORT, dateTimePatterns[3]);
		
		// load the date formats
		this.setDatePattern(FULL, dateTimePatterns[4]);
		this.setDatePattern(LONG, dateTimePatterns[5]);
		this.setDatePattern(MEDIUM, dateTimePatterns[6]);
	    // fix dates that use a two-digit year
		String dateShortPattern = dateTimePatterns[7];
		// Widens a two digit year: "M/d/yy" becomes "M/d/yyyy". Only the first "yy" is replaced,
		// and patterns that already contain "yyyy" are kept.
		if (dateShortPattern.indexOf("yyyy") < 0 && dateShortPattern.indexOf("yy") >= 0)
			dateShortPattern = dateShortPattern.replaceFirst("yy", "yyyy");
		this.setDatePattern(SHORT, dateShortPattern);
		
		// DateFormatUtil formats this with MessageFormat, with {0} as the time pattern and {1} as
		// the date pattern.
		this.setDateTimeOrder(dateTimePatterns[8]);

		// get the default timezone
		setTimeZone(TimeZone.getDefault());
		
	}
	/**
	 * Returns the date format.
	 */
	public String getDatePattern(int style) {
		String pattern = null;
		switch(style){
			case FULL:pattern=m_datefull;
				break;
			case LONG:pattern=m_datelong;
				break;
			case MEDIUM:pattern = m_datemedium;
				break;
			case SHORT:pattern = m_dateshort;
				break;
			// An unknown style gives null.
			default: pattern = null;
				break;
		}	
		return pattern;
	}
	
	/**
	 * Sets the date format.
	 * @param pattern
	 */
	public void setDatePattern(int style, String pattern) {
		switch(style){
			case FULL:m_datefull = pattern;
				break;
			case LONG:m_datelong = pattern;
				break;
			case MEDIUM:m_datemedium = pattern;
				break;
			case SHORT:m_dateshort = pattern;
				break;
			// An unknown style is ignored.
			default: break;
		}	
	}
	
	/**
	 * Returns the time format.
	 */
	public String getTimePattern(int style) {
		String pattern = null;
		switch(style){
			case FULL:pattern=m_timefull;
				break;
			case LONG:pattern=m_timelong;
				break;
			case MEDIUM:pattern = m_timemedium;
				break;
			case SHORT:pattern = m_timeshort;
				break;
			default: pattern = null;
				break;
		}	
		return pattern;
	}
	
	/**
	 * Sets the time format.
	 * @param pattern
	 */
	public void setTimePattern(int style, String pattern) {
		switch(style){
			case FULL:m_timefull = pattern;
				break;
			case LONG:m_timelong = pattern;
				break;
			case MEDIUM:m_timemedium = pattern;
				break;
			case SHORT:m_timeshort = pattern;
				break;
			default: break;
		}	
	}

	/**
	 * Returns the date/time format for combining date and time strings.
	 */
	public String getDateTimeOrder() {
		return m_datetime;
	}
	
	/**
	 * Sets the date/time format for combining date and time strings.
	 * @param pattern
	 */
	public void setDateTimeOrder(String pattern) {
		m_datetime = pattern;
	}

	/**
	 * Returns the TimeZone.
	 */
	public TimeZone getTimeZone() {
		return m_timezone;
	}

	/**
	 * Sets the timezone.
	 * 
	 * @param timezone
	 */
	public void setTimeZone(TimeZone timezone) {
		m_timezone = timezone;
	}

	/**
	 * Returns the locale.
	 */
	public Locale getLocale() {
		return m_locale;
	}

	/**
	 * Set/Change the locale of this context to the given locale.
	 * 
	 * @param loc
	 */
	public void setLocale(Locale loc){
		m_locale = loc;
		// Replaces all patterns and the time zone with the new locale's data.
		loadLocaleData(loc);
	}

	/**
	 * Provides a unique key that can be used to store and retrive this
	 * DateFormatContext from a cache.
	 * 
	 * @return a string of concated properties that are unique to this context 
	 */
	public String generateCacheKey(){
		StringBuffer key = new StringBuffer();
		String del = ":";
		// Both m_locale and m_timezone must be set, or this throws NullPointerException; null
		// patterns appear as "null".
		key.append(m_locale.toString()).append(del);
		key.append(m_timefull).append(del).append(m_timelong).append(del).append(m_timemedium).append(del).append(m_timeshort).append(del);
		key.append(m_datefull).append(del).append(m_datelong).append(del).append(m_datemedium).append(del).append(m_dateshort).append(del);
		key.append(m_datetime).append(del);
		key.append(m_timezone.getID());
		return key.toString();
	}		
}
