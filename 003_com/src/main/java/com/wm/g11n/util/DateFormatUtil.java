/*
 * Builds SimpleDateFormat objects from a DateFormatContext by combining a date style with a time
 * style, optionally rewriting the time pattern to a chosen precision. getDateFormat gets the
 * combined pattern from getPattern. It then has generateCustomTimePattern rewrite a MEDIUM or
 * SHORT time pattern through one to three subCustomTimePattern passes, which drop or insert the
 * minute, second and millisecond fields. The rewritten pattern sits in the shared context only
 * while the combined pattern is rebuilt, and the resulting format takes the context's locale and
 * time zone.
 */
package com.wm.g11n.util;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatUtil {
	private DateFormatContext m_context = null;
    
    /**
     * As a style, NONE leaves that part out of the pattern; as a precision it falls into the
     * default branch of generateCustomTimePattern, so the two-argument getDateFormat gives seconds
     * precision for MEDIUM and SHORT time styles.
     */
    public static final int NONE = -1;
	
    public static final int WITH_MINUTES = 0;
    public static final int WITH_SECONDS = 1;
    public static final int WITH_MILLIS = 2;

    /**
     * Leaves the context null, so getDateFormat returns null until setDateFormatContext is called.
     */
    DateFormatUtil() {
    }
    
    public DateFormatUtil(Locale l) {
        m_context = DateFormatContext.getDateFormatContext(l);
    }
       

    public void setDateFormatContext(DateFormatContext newContext) {
        m_context = newContext;
    }
    
    public DateFormatContext getDateFormatContext() {
        return m_context;
    }

    public DateFormat getDateFormat(int datePattern, int timePattern) {
       return getDateFormat( datePattern, timePattern, NONE);
    }
    
    public DateFormat getDateFormat(int datePattern, int timePattern, int  timePrecision) {
        return getDateFormat( datePattern, timePattern, timePrecision , false );
    }
    
    public DateFormat getDateFormat(int datePattern, int timePattern, int  timePrecision, boolean withTimeZone) {
        DateFormat result = null;
        SimpleDateFormat simpleResult = null;
        String pattern = null;
        
        if (m_context != null) {
        	pattern = getPattern(datePattern, timePattern);
        	String customTimePattern = generateCustomTimePattern(timePattern, timePrecision, withTimeZone);
        	// The custom pattern replaces the context's time pattern only long enough for
        	// getPattern to merge it with the date pattern. The old pattern is then restored, so
        	// the shared context keeps its locale pattern for later calls.
        	if(customTimePattern != null){
        		String oldPattern = m_context.getTimePattern(timePattern);
        		m_context.setTimePattern(timePattern, customTimePattern);
        		pattern = getPattern(datePattern, timePattern);
        		m_context.setTimePattern(timePattern, oldPattern);
        	}
        	
            m_context.getLocale().getLanguage();
                       
        	result =  new SimpleDateFormat(pattern, m_context.getLocale());
        	simpleResult = (SimpleDateFormat)result;
        	simpleResult.setTimeZone(m_context.getTimeZone());
        }
        
        return  result;
    }

    /**
     * When both styles are non-negative, the order string is formatted with the time pattern as
     * {0} and the date pattern as {1}; for example "{1} {0}" with "M/d/yyyy" and "h:mm a" gives
     * "M/d/yyyy h:mm a". If one style is negative, the other pattern is returned alone; if both
     * are negative, the result is null.
     */
    private String getPattern(int datePattern, int timePattern) {
        if (m_context == null)
            return null;

        String result = null;

        if ((timePattern >= 0) && (datePattern >= 0)) {
            Object[] args = {m_context.getTimePattern(timePattern), m_context.getDatePattern(datePattern)};

            result = MessageFormat.format(m_context.getDateTimeOrder(), args);
        } else if (timePattern >= 0) {
            result = m_context.getTimePattern(timePattern);
        } else if (datePattern >= 0) {
            result = m_context.getDatePattern(datePattern);
        }

        return result;
    }
    
	//generate a new time pattern according to the precision
	private String generateCustomTimePattern(int timeStyle, int precision, boolean showTimeZone) {
		String sTimePattern = null;
		char[] hourStr = { 'h', 'H', 'k', 'K'};
        char[] minuteStr = {'m'};
        char[] secondStr = {'s'};
        char[] messageStr = {'s','S'};
        char[] fractionStr = {'S'};
        char[] emptyStr = {'\0'};
		
		// Returns null when the time style is negative or its pattern is empty; FULL and LONG
		// patterns come back unchanged.
		if (m_context != null) {
			sTimePattern = getPattern(NONE, timeStyle);
			if (sTimePattern == null || sTimePattern.length() <= 0) {
				return null;
			}
			// Take the MEDIUM pattern "h:mm:ss a". WITH_MINUTES gives "h:mm a". The default branch
			// strips the seconds the same way, then re-adds ":ss" after the minutes, reusing the
			// separator found before them, which gives "h:mm:ss a". WITH_MILLIS adds a pass that
			// puts ".SSS" after the seconds, giving "h:mm:ss.SSS a".
			if(timeStyle == DateFormatContext.MEDIUM || timeStyle == DateFormatContext.SHORT){
				switch (precision){
					case DateFormatUtil.WITH_MINUTES:
						sTimePattern = subCustomTimePattern(sTimePattern,"mm", "", hourStr, messageStr);					
						break;
					// Reached by WITH_SECONDS, NONE and any value other than the two named cases,
					// because case labels are matched before default regardless of order.
					default:
                		// first deal with seconds 
						sTimePattern = subCustomTimePattern(sTimePattern,"mm", "", hourStr, messageStr);
						sTimePattern = subCustomTimePattern(sTimePattern,"ss", "", minuteStr, fractionStr);
						break;
					case DateFormatUtil.WITH_MILLIS:
                		// first deal with seconds 
						sTimePattern = subCustomTimePattern(sTimePattern,"mm", "", hourStr, messageStr);
						sTimePattern = subCustomTimePattern(sTimePattern,"ss", "", minuteStr, fractionStr);
						// emptyStr holds only NUL, so this pass removes no letter, and the preset
						// "." is used as the separator instead of the literal before the seconds.
						sTimePattern = subCustomTimePattern(sTimePattern,"SSS", ".", secondStr, emptyStr);
						
				}
			}
		}
		// The zone letter is appended after any rewriting, so "h:mm a" becomes "h:mm a z".
		if(showTimeZone && ( 
			(timeStyle == DateFormatContext.SHORT ||
			timeStyle == DateFormatContext.MEDIUM) )
			&& (sTimePattern != null && sTimePattern.length() > 0) ) {
			sTimePattern +=  " " + "z";
		}
		return ( sTimePattern.length()>0 ? sTimePattern : null);
	}
	
	//substitute pattern of timestyle based on skipStr and hasParsedLetter, and precision
    private String subCustomTimePattern(String timePattern,String skipStr, String skipChar,
              char[] hasParsedLetter, char[] skipLetter){
    	
        // Copies timePattern while dropping each unquoted skipLetter together with the literal
        // text buffered just before it. When no character of skipStr already appears outside
        // quotes, it also inserts skipChar + skipStr after a run of hasParsedLetter letters.
        // Literal text waits in buffer until a pattern letter or the end, so the insertion lands
        // ahead of the separator that follows the run.
        StringBuffer result = new StringBuffer();
        StringBuffer buffer = new StringBuffer();

        int bufferChar = 0;
        boolean bufferLastChar = false;
        int lastQuote = -1;
        
        // skipParsing turns off only the insertion; skip letters are still removed.
        boolean skipParsing = hasAddPattern(timePattern, skipStr);
        
        //begin parsing
        for (int i = 0; i < timePattern.length(); i++) {
            char curChar = timePattern.charAt(i);
            
            boolean isLastChar = (i >= (timePattern.length() - 1));

            // Quoted text is copied verbatim, and a doubled quote is kept as a literal quote that
            // closes the quote again.
            if (curChar == '\'') {
                if (bufferChar == '\'') {
                    buffer.append(curChar);

                    if ((lastQuote == (i - 1))) {
                        lastQuote = -1;
                        bufferChar = 0;
                    } else {
                        lastQuote = -1;
                        bufferChar = 0;
                    }
                } else {
                    if (bufferLastChar) {
                        bufferLastChar = false;
                        result.append(skipChar +skipStr);
                    }
                    buffer.append(curChar);
                    bufferChar = '\'';
                    lastQuote = i;
                }
                // Buffered text is otherwise flushed only when a pattern letter follows, so a
                // pattern ending in a quote is flushed here.
                if(isLastChar) {
                    result.append(buffer);                	
                }

            } else if (bufferChar == '\'') {
                buffer.append(curChar);
            } else if (isInList(skipLetter, curChar)){
                // Discarding the buffer drops the separator before a removed field, such as the
                // ":" before "ss", so no stray separator is left.
                if (buffer.length() > 0) {
                    buffer = new StringBuffer();
                }
            } else if (isPatternLetter(curChar)) {
            	if( skipParsing == false) { 
	                if (isInList(hasParsedLetter, curChar)) {
	                    bufferLastChar = true;
	                    if(skipChar.equals("")){
	                    	// With an empty skipChar, the separator is copied from the literal
	                    	// just before the first matched letter, such as ":" before "mm"; a
	                    	// preset skipChar such as "." is kept.
	                    	skipChar = buffer.toString();
	                    }
	                    // A matched letter at the very end has no later character to trigger the
	                    // insertion, so the run, the separator and skipStr are written here; for
	                    // example "HH:mm:ss" becomes "HH:mm:ss.SSS".
	                    if(isLastChar) {
		                    result.append(buffer);
		                    result.append(curChar);
		                    result.append(skipChar + skipStr);
	                    	break;
	                    }
	                } else if (bufferLastChar) {
	                    bufferLastChar = false;
	                    result.append(skipChar + skipStr);
	                }
            	}
                result.append(buffer);
                result.append(curChar);
                if (buffer.length() > 0) {
                    buffer = new StringBuffer();
                }
            } else {
                buffer.append(curChar);
                if (isLastChar) {
                    if (bufferLastChar) {
                        result.append(skipChar + skipStr);
                    }
                    result.append(buffer);
                }
            }

        }

        return result.toString();
    }
	    
    //return true if pattern already  has skipStr
    private boolean hasAddPattern(String pattern, String skipStr) {
    	char compareChar = '\'';
        char bufferChar = 0;
        int lastQuote = -1;
        boolean result = false;
        
        for(int i=0; i < skipStr.length(); i++) {
        	char curChar = skipStr.charAt(i);
	        //search for skipStr in pattern
	        for (int j = 0; j < pattern.length() ; j++) {
	            char c = pattern.charAt(j);
	
	            if (c == compareChar) {
	                if (bufferChar == compareChar) {
	
	                    if ((lastQuote == (j - 1))) {
	                        lastQuote = j;
	                    } else {
	                        lastQuote = -1;
	                        bufferChar = 0;
	                    }
	                } else {
	                    bufferChar = compareChar;
	                }
	            }
	
	            if (bufferChar == compareChar) {
	                //we are between two single quotes so do nothing
	            } else if (c == curChar) {
	            	//character already added 
            		return true;
	            }
	        }
	      
        }
       return result;  
    }
    
	private boolean isInList(char[] list, char c) {
        for (int i = 0; i < list.length; i++) {
            if (c == list[i])
                return true;
        }

        return false;
    }
	
	/**
	 * Only these time letters count as fields; any other unquoted character, letters included,
	 * goes to the literal branch of subCustomTimePattern.
	 */
	private boolean isPatternLetter(char c) {
        char[] allChars = {'a', 'H', 'k', 'K', 'h', 'm', 's', 'S', 'z', 'Z'};
        for (int i = 0; i < allChars.length; i++) {
            if (c == allChars[i])
                return true;
        }

        return false;
    }
}
