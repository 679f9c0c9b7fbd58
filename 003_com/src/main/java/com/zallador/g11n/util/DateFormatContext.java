package com.zallador.g11n.util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the locale specific date and time patterns used by DateFormatUtil.
 */
public class DateFormatContext {

  //---------------------------
  // member variables
  //---------------------------

  private Locale m_locale = null;

  // timepattern variables
  private String m_timefull = null;
  private String m_timelong = null;
  private String m_timemedium = null;
  private String m_timeshort = null;

  // datepattern variables
  private String m_datefull = null;
  private String m_datelong = null;
  private String m_datemedium = null;
  private String m_dateshort = null;

  private String m_datetime = null;
  private TimeZone m_timezone = null;

  // constants to be used for the setting date/time patterns
  public static final int NONE = -1;
  public static final int FULL = 0;
  public static final int LONG = 1;
  public static final int MEDIUM = 2;
  public static final int SHORT = 3;

  // constants for the DateTimePatterns array in the resource bundle
  private static final String DATE_TIME_PATTERNS =
          "DateTimePatterns";
  private static final String FORMAT_ELEMENTS =
          "com.zallador.g11n.resources.LocaleElementsNXL";

  //---------------------------
  // Construction and lifecycle
  //---------------------------

  // should not be called directly, always use the one below or call
  // the DateFormatUtil to create one
  DateFormatContext() {
  }

  /**
   * Creates a context with the patterns of the given locale.
   */
  public static DateFormatContext getDateFormatContext(Locale l) {
    DateFormatContext dfc = new DateFormatContext();
    dfc.setLocale(l);
    return dfc;
  }

  private void loadLocaleData(Locale l) {

    // DateTimePatterns must have at least 9 entries: 0-3 time patterns FULL..SHORT, 4-7 date
    // patterns FULL..SHORT, 8 the date-time order.
    String[] datetime = wmResourceBundleLoader.getBundle(FORMAT_ELEMENTS, l).getStringArray(DATE_TIME_PATTERNS);
    m_locale = l;

    // set the full time pattern
    this.setTimePattern(FULL, datetime[FULL]);

    // set the long time pattern
    this.setTimePattern(LONG, datetime[LONG]);

    // set the medium time pattern
    this.setTimePattern(MEDIUM, datetime[MEDIUM]);

    // set the short time pattern
    this.setTimePattern(SHORT, datetime[SHORT]);

    // set the full date pattern
    this.setDatePattern(FULL, datetime[4]);

    // set the long date pattern
    this.setDatePattern(LONG, datetime[5]);

    // set the medium date pattern
    this.setDatePattern(MEDIUM, datetime[6]);

    // set the short date pattern
    // if we see 'yy' but not 'yyyy' we replace the
    // first occurrence of 'yy' with 'yyyy'
    String shortDatePattern = datetime[7];
    // A two-digit year is widened to four digits in the short date only, e.g. "dd.MM.yy" becomes
    // "dd.MM.yyyy". A pattern that already has "yyyy" is kept.
    if (shortDatePattern.indexOf("yyyy") < 0 &&
            shortDatePattern.indexOf("yy") >= 0) {
      shortDatePattern = shortDatePattern.replaceFirst("yy", "yyyy");
    }
    this.setDatePattern(SHORT, shortDatePattern);

    // set the date time order
    this.setDateTimeOrder(datetime[8]);

    // default the TimeZone on to the default TimeZone
    this.setTimeZone(TimeZone.getDefault());
  }

  //---------------------------
  // methods
  //---------------------------

	/**
	 * Returns the date pattern for the given code.
	 */
	public String getDatePattern(int code) {
	  	String pattern = null;
	  	// Codes other than FULL..SHORT, including NONE, return null.
	  	switch(code) {
			case FULL:
			  	pattern = m_datefull;
			  	break;
			case LONG:
			  	pattern = m_datelong;
			  	break;
			case MEDIUM:
			  	pattern = m_datemedium;
			  	break;
			case SHORT:
	      	pattern = m_dateshort;
				break;
		}
		return pattern;
	}

	/**
	 * Sets the date pattern for the given code.
	 */
  public void setDatePattern(int code, String pattern) {
    // Codes other than FULL..SHORT are ignored silently.
    switch (code) {
      case FULL:
	  	m_datefull = pattern;
        break;
      case LONG:
        m_datelong = pattern;
        break;
      case MEDIUM:
        m_datemedium = pattern;
        break;
      case SHORT:
        m_dateshort = pattern;
        break;
    }
  }

	/**
	 * Returns the time pattern for the given code.
	 */
  public String getTimePattern(int code) {
    String pattern = null;
  	// Codes other than FULL..SHORT, including NONE, return null.
  	switch (code) {
      case FULL:
        pattern = m_timefull;
	  	break;
      case LONG:
        pattern = m_timelong;
        break;
      case MEDIUM:
        pattern = m_timemedium;
        break;
      case SHORT:
        pattern = m_timeshort;
        break;
    }
	return pattern;
  }

	/**
	 * Sets the time pattern for the given code.
	 */
  public void setTimePattern(int code, String pattern) {
    switch (code) {
      case FULL:
        m_timefull = pattern;
        break;
      case LONG:
        m_timelong = pattern;
        break;
      case MEDIUM:
        m_timemedium = pattern;
        break;
      case SHORT:
        m_timeshort = pattern;
        break;
    }
  }

	/**
	 * Returns the date time order.
	 */
  public String getDateTimeOrder() {
    return m_datetime;
  }

	/**
	 * Sets the date time order pattern.
	 */
  public void setDateTimeOrder(String order) {
    // The order is a MessageFormat pattern in which {0} is the time pattern and {1} the date
    // pattern.
    m_datetime = order;
  }

	/**
	 * Returns the time zone.
	 */
  public TimeZone getTimeZone() {
    return m_timezone;
  }

	/**
	 * Sets the time zone.
	 */
  public void setTimeZone(TimeZone zone) {
    m_timezone = zone;
  }

	/**
	 * Returns the locale.
	 */
  public Locale getLocale() {
    return m_locale;
  }

	/**
	 * Sets the locale.
	 */
  public void setLocale(Locale l) {
    m_locale = l;
    // loadLocaleData assigns m_locale again and reloads all patterns, so earlier setDatePattern or
    // setTimePattern calls are overwritten.
    this.loadLocaleData(l);
  }

	/**
	 * Returns a cache key.
	 */
  public String generateCacheKey() {
    // The key is the locale, the eight patterns, the date-time order and the time zone ID joined
    // by ":". A null locale or time zone throws NullPointerException.
    StringBuffer cachekey = new StringBuffer();
    String space = ":";

    cachekey.append(m_locale.toString());
    cachekey.append(space);
    cachekey.append(m_timefull);
    cachekey.append(space);
    cachekey.append(m_timelong);
    cachekey.append(space);
    cachekey.append(m_timemedium);
    cachekey.append(space);
    cachekey.append(m_timeshort);
    cachekey.append(space);
    cachekey.append(m_datefull);
    cachekey.append(space);
    cachekey.append(m_datelong);
    cachekey.append(space);
    cachekey.append(m_datemedium);
    cachekey.append(space);
    cachekey.append(m_dateshort);
    cachekey.append(space);
    cachekey.append(m_datetime);
    cachekey.append(space);
    cachekey.append(m_timezone.getID());

		return cachekey.toString();
  }
}
