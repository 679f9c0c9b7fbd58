package com.zallador.g11n.util;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds SimpleDateFormat instances from a DateFormatContext, with an optional time precision and
 * time zone for the MEDIUM and SHORT time styles.
 */
public class DateFormatUtil {
	private DateFormatContext m_context = null;
	
	/**
	 * Precision values. NONE and any other value not listed fall into the seconds case.
	 */
	public final static int NONE = -1;	
	public final static int WITH_MINUTES = 0;
	public final static int WITH_SECONDS = 1;
	public final static int WITH_MILLIS = 2;
	
	/**
	 * Creates a new DateFormatUtil without a context.
	 */
	DateFormatUtil() {
	}
	
	
	public DateFormatUtil(Locale loc) {
		super();
		m_context = DateFormatContext.getDateFormatContext(loc);
	}
	
	
	public void setDateFormatContext(DateFormatContext context) {
		m_context = context;
	}

	public DateFormatContext getDateFormatContext() {
		return m_context;
	}

	public DateFormat getDateFormat(int dateStyle, int timeStyle){
		return getDateFormat(dateStyle, timeStyle, NONE);
	}
	
	public DateFormat getDateFormat(int dateStyle, int timeStyle, int timePrecision){
		return getDateFormat(dateStyle, timeStyle, timePrecision, false);	
	}
	
	public DateFormat getDateFormat(int dateStyle, int timeStyle, int timePrecision, boolean withTz){
		DateFormat format = null;
		String pattern = null;	
		String customPattern = null;
		
		// Without a context, as after the package-private constructor, no format is built.
		if (m_context == null)
			return format;
		pattern = getPattern(dateStyle, timeStyle);
		
		customPattern =  generateCustomTimePattern(timeStyle, timePrecision, withTz);
		if (customPattern != null)
		{	// set the custom time pattern in the context and then build the global pattern
			// The custom time pattern is swapped in only to build the combined pattern, then
			// restored so the context keeps its loaded data.
			String orgTimePattern = m_context.getTimePattern(timeStyle);
			m_context.setTimePattern(timeStyle, customPattern);
			pattern = getPattern(dateStyle, timeStyle);
			m_context.setTimePattern(timeStyle, orgTimePattern);
		}
		m_context.getLocale().getLanguage();
		// At least one style must be non-negative; otherwise pattern is null and SimpleDateFormat
		// throws NullPointerException.
		format = new SimpleDateFormat(pattern, m_context.getLocale());
		format.setTimeZone(m_context.getTimeZone());
		
		return format;
	}
	
	 private String getPattern(int dateStyle, int timeStyle){
	 	String pattern = null;
	 	
	 	if (m_context == null)
		return pattern;
		
	 	// Example: order "{1} {0}", date "M/d/yyyy" and time "h:mm a" give "M/d/yyyy h:mm a".
	 	if (timeStyle >=0 && dateStyle >=0) {
		 	Object[] dateTimeArgs = {m_context.getTimePattern(timeStyle), m_context.getDatePattern(dateStyle)};
		 	pattern = MessageFormat.format(m_context.getDateTimeOrder(), dateTimeArgs);
		} else if (timeStyle >=0){
			pattern = m_context.getTimePattern(timeStyle);
		} else if (dateStyle >=0){
			pattern = m_context.getDatePattern(dateStyle);
		}
	 	
	 	return pattern;
	 }
	 
	 /**
	  * Only MEDIUM and SHORT are adjusted; FULL and LONG keep their pattern. Returns null when the
	  * style has no time pattern.
	  */
	 private String generateCustomTimePattern(int style, int precision, boolean withTz){
		String pattern = null;
		char[] prevMinutes = {'h', 'H', 'k', 'K'};
		char[] prevSeconds = {'m'};
		char[] prevMillis = {'s'};
		
		char[] removeMinutes = {'s', 'S'};
		char[] removeSeconds = {'S'};
		// NUL only, so no letter is removed when adding milliseconds.
		char[] removeMillis = {'\0'};		
		
		if (m_context == null)
			return pattern;

		pattern = getPattern(-1, style);

		if (pattern == null || pattern.length() <= 0)
			return null;
		
		if (style == DateFormatContext.MEDIUM || style == DateFormatContext.SHORT){
			switch (precision){
				case WITH_MINUTES: 
					// Ensures minutes follow the hour field and drops seconds and milliseconds.
					pattern = subCustomTimePattern(pattern, "mm", "", prevMinutes, removeMinutes);
				break;
				case WITH_MILLIS:
					pattern = subCustomTimePattern(pattern, "mm", "", prevMinutes, removeMinutes);
					pattern = subCustomTimePattern(pattern, "ss", "", prevSeconds, removeSeconds);
					pattern = subCustomTimePattern(pattern, "SSS", ".", prevMillis, removeMillis);
				break;
				case WITH_SECONDS:
				default: 
					pattern = subCustomTimePattern(pattern, "mm", "", prevMinutes, removeMinutes);
					pattern = subCustomTimePattern(pattern, "ss", "", prevSeconds, removeSeconds);
				break;
			}
		}
		
		if (withTz && (style == DateFormatContext.SHORT || style == DateFormatContext.MEDIUM) && pattern != null && pattern.length() > 0)
			pattern += " z";
		return ((pattern.length() > 0) ? pattern : null) ;
	}
	 
	 /**
	  * Inserts the given pattern portion after the pattern letters in position,
	  * unless the pattern already contains it.
	  * @param pattern
	  * @param add The pattern string to add.
	  * @param del The delimiter to put before the added portion; if empty, the delimiter found in the pattern is used.
	  * @param position Array of pattern letters after which to add the pattern portion
	  * @param remove Array of pattern letters to remove.
	  * @return the customized pattern
	  */
	private String subCustomTimePattern(String pattern, String add, String del, char[] position, char[] remove){
		// Non-letter text is buffered as a delimiter and written before the next pattern letter.
		// Example: "h:mm a" plus "ss" after 'm' gives "h:mm:ss a", and removing 's' and 'S' from
		// "h:mm:ss a" gives "h:mm a".
		StringBuffer custom = new StringBuffer();
		StringBuffer delimitor = new StringBuffer();
		boolean inquote = false;
		boolean inpattern = false;
		int quoteStart = -1;
		
		// When any character of add already appears unquoted, nothing is added and only removal
		// happens.
		boolean no_add = hasAddPattern(pattern, add);
		
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			boolean endOfPattern = (i >= pattern.length() - 1);
			
			if (c == '\'') {
				if (inquote) {	// could be a single quote or the end of a escaped section
					delimitor.append(c);
					// Two quotes in a row are a literal quote, which closes the quote again.
					if (quoteStart == i - 1) {	// second consecutive quote means it was a single quote
						quoteStart = -1;
						inquote = false;
					} else {	// it was the end of a section
						quoteStart = -1;
						inquote = false;
					}
				} else {	// start of a quoted section
					if (inpattern){ // add pattern after the current pattern
						inpattern = false;
						custom.append(del);
						custom.append(add);
					}	
					delimitor.append(c);
					quoteStart = i;
					inquote = true;
				}
				// Quoted text at the very end is flushed here, because no later letter will write
				// it.
				if (endOfPattern)	// end of pattern
					custom.append(delimitor);	
			} else if (inquote) {
				delimitor.append(c);
			} else if ( isInList(remove, c) ){
				if (delimitor.length() > 0)
					delimitor = new StringBuffer();
			} else	if (isPatternLetter(c)) {
				// With an empty del, the delimiter that comes before the first position letter is
				// reused; in "h:mm" that is ':'.
				if (!no_add) {
					if (isInList(position, c) ){	// after this pattern add pattern
						inpattern = true;
						if ("".equals(del))
							del = delimitor.toString();
						// When the position letter ends the pattern, the addition is appended at
						// once, since no later letter can trigger it.
						if (endOfPattern){
							inpattern = false;
							custom.append(delimitor);
							custom.append(c);
							custom.append(del);		// add it after the delimitor and pattern
							custom.append(add);
							break;
						}
					} else {
						if (inpattern){ // add pattern after the current pattern
							inpattern = false;
							custom.append(del);
							custom.append(add);
						}	
	
					}
				}
				custom.append(delimitor);
				custom.append(c);
				if (delimitor.length() > 0)
					delimitor = new StringBuffer();
			}
			else {
				delimitor.append(c);
				if (endOfPattern) {
					if (inpattern) {
						custom.append(del);
						custom.append(add);
					}
					custom.append(delimitor);
				}
			}
		}
		
		return custom.toString();
	}
	
	/**
	 * True if any single character of add appears outside quotes; for example, "ss" matches any
	 * unquoted 's'.
	 */
	private boolean hasAddPattern(String pattern, String add){
		char quote = '\'';
		boolean quoted = false;
		int quoteStart = -1;
		
        for (int i = 0; i < add.length(); i++) {
            char charAdd = add.charAt(i);
            for (int j = 0; j < pattern.length(); j++){
            	char c = pattern.charAt(j);
				if (c == quote) {
					if (!quoted) {
						quoted = true;
					}
					else {
						if (quoteStart == j - 1)
							quoteStart = j;
						else {
							quoteStart = -1;
							quoted = false;
						}
					}
				}
				if (!quoted && c == charAdd)
					return true;
            }
        }
        return false;
	}

	private boolean isInList(char[] list, char c){
		for (int i = 0; i < list.length; i++){
			if (c == list[i])
				return true;
		}
		return false;
	}
	
	 private boolean isPatternLetter(char c){
	 	// Only time letters count; date letters such as 'y', 'M' and 'd' would be buffered as
	 	// delimiter text, so only time patterns should be passed in.
	 	char[] letters = {'a','H','k','K','h','m','s','S','z','Z' };
		return isInList(letters,c);
	}
}
