/*
 * Holds one locale's date and time patterns, indexed by the FULL, LONG, MEDIUM and SHORT style
 * numbers, along with the order string that joins a date pattern to a time pattern and the time
 * zone to format in. getDateFormatContext creates an instance and calls setLocale. setLocale reads
 * the first nine entries of a resource-bundle array and overwrites every pattern, the order string
 * and the time zone. Callers can then override single patterns through the setters, and
 * DateFormatUtil reads them back to build formats.
 */
package com.wm.g11n.util;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class DateFormatContext {
    private Locale m_locale = null;	
    private String m_timefull = null;	
    private String m_timelong = null;	
    private String m_timemedium = null;	
    private String m_timeshort = null;	
    private String m_datefull = null;	
    private String m_datelong = null;	
    private String m_datemedium = null;	
    private String m_dateshort = null;	
    private String m_datetime = null;	
    private TimeZone m_timezone = null;
    
   	public static final int NONE = -1;
   	/**
   	 * The style numbers are also offsets into the bundle array: time pattern i is entry i and date
   	 * pattern i is entry i + 4, so the SHORT date pattern is entry 7.
   	 */
   	public static final int FULL = 0;
	public static final int LONG = 1;
	public static final int MEDIUM = 2;
	public static final int SHORT = 3;
	
	private static final String DATE_TIME_PATTERNS = "DateTimePatterns";
    private static final String FORMAT_ELEMENTS = "com.wm.g11n.resources.LocaleElementsNXL";
	
    /**
     * Package-private, and every field is left null; from other packages, getDateFormatContext is
     * the way to get an instance with locale data loaded.
     */
    DateFormatContext() {
    };
    
    public static DateFormatContext getDateFormatContext(Locale l){
    	DateFormatContext context = new DateFormatContext();
    	context.setLocale(l);
        return context;
    }
    
    /**
     * The DateTimePatterns array must hold at least nine strings: entries 0 to 3 are time
     * patterns, 4 to 7 are date patterns, and 8 is the order string. This method also resets the
     * time zone to the JVM default, so any zone set earlier is replaced on every locale change.
     */
    private void loadLocaleData(Locale l) {
        ResourceBundle res = wmResourceBundleLoader.getBundle(FORMAT_ELEMENTS, l);
        String[] dateTimePatterns = res.getStringArray(DATE_TIME_PATTERNS);

        m_locale = l;

        setTimePattern(0, dateTimePatterns[0]);
        setTimePattern(1, dateTimePatterns[1]);
        setTimePattern(2, dateTimePatterns[2]);
        setTimePattern(3, dateTimePatterns[3]);
        setDatePattern(0, dateTimePatterns[4]);
        setDatePattern(1, dateTimePatterns[5]);
        setDatePattern(2, dateTimePatterns[6]);
        //Use four digit year in the short date pattern
        String datePattern = dateTimePatterns[7];
        // The short date pattern is widened only when it has a two-letter year and no four-letter
        // one; for example "M/d/yy" becomes "M/d/yyyy", while "dd.MM.yyyy" is left unchanged.
        if(datePattern.indexOf(("yyyy")) <0 && datePattern.indexOf(("yy")) >= 0 ) {
        	datePattern = datePattern.replaceFirst("yy", "yyyy");
        }
        setDatePattern(3, datePattern);
        setDateTimeOrder(dateTimePatterns[8]);
        setTimeZone(TimeZone.getDefault());
    }
    
    /**
     * Returns null for any style outside FULL to SHORT, including NONE; setDatePattern likewise
     * ignores such styles.
     */
    public String getDatePattern(int stylePattern) {
        String datePattern = null;
        
       switch (stylePattern) {
            case FULL:
                datePattern = m_datefull;
                break;
            case LONG:
                datePattern = m_datelong;
                break;
            case MEDIUM:
                datePattern = m_datemedium;
                break;
            case SHORT:
                datePattern = m_dateshort;
                break;
        }

        return datePattern;
    }
    
    public void setDatePattern(int stylePattern, String newPattern) {
        switch (stylePattern) {
            case FULL:
                m_datefull = newPattern;
                break;
            case LONG:
                m_datelong = newPattern;
                break;
            case MEDIUM:
                m_datemedium = newPattern;
                break;
            case SHORT:
                m_dateshort = newPattern;
                break;
        }
    }
    
    public String getTimePattern(int stylePattern) {
        String timePattern = null;
        
       switch (stylePattern)
        {
            case FULL:
                timePattern = m_timefull;
                break;
            case LONG:
            	timePattern = m_timelong;
                break;
            case MEDIUM:
            	timePattern = m_timemedium;
                break;
            case SHORT:
            	timePattern = m_timeshort;
                break;
        }

        return timePattern;
    }
    
    public void setTimePattern(int stylePattern, String newPattern) {
        switch (stylePattern)
        {
            case FULL:
                m_timefull = newPattern;
                break;
            case LONG:
            	m_timelong = newPattern;
                break;
            case MEDIUM:
            	m_timemedium = newPattern;
                break;
            case SHORT:
            	m_timeshort = newPattern;
                break;
          }
    }
    
    public String getDateTimeOrder(){
    	return m_datetime;
    }
    
    /**
     * DateFormatUtil uses this as a MessageFormat pattern, putting the time pattern in {0} and the
     * date pattern in {1}.
     */
    public void setDateTimeOrder(String order){
    	m_datetime = order;
    }
    
    public TimeZone getTimeZone() {
        return m_timezone;
    }
	
    public void setTimeZone(TimeZone timeZone) {
        m_timezone = timeZone;
    }
    
    public Locale getLocale(){
    	return m_locale;
    }
    
    public void setLocale(Locale m_locale) {
        this.m_locale = m_locale;
        loadLocaleData(m_locale);
    }
    
    /**
     * Joins the locale, the four time patterns, the four date patterns and the zone ID with ":",
     * so the locale and zone must be non-null, as they are once setLocale has run; a null pattern
     * is written as the text "null".
     */
    public String generateCacheKey() {
        StringBuffer buffer = new StringBuffer();
        final String hash = ":";
        buffer.append(m_locale.toString());
        buffer.append(hash);
        buffer.append(m_timefull);
        buffer.append(hash);
        buffer.append(m_timelong);
        buffer.append(hash);
        buffer.append(m_timemedium);
        buffer.append(hash);
        buffer.append(m_timeshort);
        buffer.append(hash);
        buffer.append(m_datefull);
        buffer.append(hash);
        buffer.append(m_datelong);
        buffer.append(hash);
        buffer.append(m_datemedium);
        buffer.append(hash);
        buffer.append(m_dateshort);
        buffer.append(hash);
        buffer.append(m_timezone.getID());

        return buffer.toString();
    }
        
    
}
