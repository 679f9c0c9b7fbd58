package com.zallador.g11n.util;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Creates date formatters from the patterns of a DateFormatContext.
 */
public class DateFormatUtil {
  private DateFormatContext m_context = null;

  // seconds to be used for the setting date/time patterns
  public static final int NONE = -1;
  public static final int WITH_MINUTES = 0;
  public static final int WITH_SECONDS = 1;
  public static final int WITH_MILLIS = 2;

  //---------------------------
  // Construction and lifecycle
  //---------------------------
  DateFormatUtil() {
  }

  /**
   * Creates a utility using the date format context of the given locale.
   */
  public DateFormatUtil(Locale l) {
    m_context = DateFormatContext.getDateFormatContext(l);
  }

	/**
	 * Sets the Date Format Context.
	 */
  public void setDateFormatContext(DateFormatContext dfc) {
    m_context = dfc;
  }

	/**
	 * Returns the Date Format Context.
	 */
  public DateFormatContext getDateFormatContext() {
    return m_context;
  }

  //---------------------------
  // methods
  //---------------------------

  /**
   * Gets a <code>DateFormat</code> with the given date and time formatting
   * styles for the locale.
   * If one of the styles is equal <code>NONE</code> then (only) the remaining
   * part will be returned.
   */
  public DateFormat getDateFormat(int dateStyle, int timeStyle) {
    // -1 is not WITH_MINUTES or WITH_MILLIS, so MEDIUM and SHORT times get the default branch, the
    // same as WITH_SECONDS.
    return getDateFormat(dateStyle, timeStyle, -1);
  }

  /**
   * Gets a <code>DateFormat</code> with the given date and time formatting
   * styles, formatting for seconds and millis, and TimeZone-format for locale.
   * If one of the styles is equal <code>NONE</code> then (only) the remaining
   * part will be returned.
   * The constant <code>WITH_SECONDS</code> for the seconds format returns a
   * formatter with seconds but without millis if millis exists in its normal
   * pattern.
   * The constant <code>WITH_MILLIS</code> for the milli format returns a
   * formatter with millis if they exist in its normal pattern.
   */
  public DateFormat getDateFormat(int dateStyle, int timeStyle, int format) {
    return getDateFormat(dateStyle, timeStyle, format, false);
  }

  /**
   * Gets a <code>DateFormat</code> with the given date and time formatting
   * styles and formatting for seconds and millis.
   * If one of the styles is equal <code>NONE</code> then (only) the remaining
   * part will be returned.
   * The constant <code>WITH_SECONDS</code> for the seconds format returns a
   * formatter with seconds but without millis if millis exists in its normal
   * pattern.
   * The constant <code>WITH_MILLIS</code> for the milli format returns a
   * formatter with millis if they exist in its normal pattern.
   */
  public DateFormat getDateFormat(int dateStyle, int timeStyle, int format,
                                  boolean tzformat) {
    SimpleDateFormat formatter = null; // return value
    String timePat = null;             // time pattern using custom format
    String oldTimePat = null;          // store time pattern before new format

		// Without a context no formatter is built and null is returned.
		if ( m_context == null) return formatter;
    // get time pattern for custom format, if custom format used
    timePat = generateCustomTimePattern(timeStyle, format, tzformat);

    // determine entire pattern
    String pattern = getPattern(dateStyle, timeStyle);

    // if no custom format, no need to store date-/time-style
    if (timePat != null) {

		// get and store time pattern for locale
		oldTimePat = m_context.getTimePattern(timeStyle);
  		// The shared context is altered between these lines and restored afterwards. It must not
  		// be used from another thread during this call.
  		m_context.setTimePattern(timeStyle, timePat);

    	pattern = getPattern(dateStyle, timeStyle);

		// set time pattern back
		m_context.setTimePattern(timeStyle, oldTimePat);
    }

    // create dateformatter
	m_context.getLocale().getLanguage();
    formatter = new SimpleDateFormat(pattern, m_context.getLocale());
    // The formatter uses the context's time zone, which is the default zone unless it was changed
    // after setLocale.
    formatter.setTimeZone(m_context.getTimeZone());

    return formatter;
  }


  /**
   * Builds the pattern from both parts, e.g. order "{1} {0}", date "dd.MM.yyyy" and time "HH:mm"
   * give "dd.MM.yyyy HH:mm". A negative style omits its part; both negative give null.
   */
  private String getPattern(int dateStyle, int timeStyle) {
    String result = null;

	if (m_context == null) return result;

    if (timeStyle >= 0 && dateStyle >= 0) {
  		Object[] args = new Object[2];
  		args[0] = m_context.getTimePattern(timeStyle);
  		args[1] = m_context.getDatePattern(dateStyle);
  		result = MessageFormat.format(m_context.getDateTimeOrder(), args);
    }
    else if (timeStyle >= 0) {
		result = m_context.getTimePattern(timeStyle);
    }
    else if (dateStyle >= 0) {
		result = m_context.getDatePattern(dateStyle);
    }

    return result;
  }

  /**
   * The dateStyle parameter receives a time style code.
   */
  private String generateCustomTimePattern(int dateStyle, int secActive,
                                           boolean tzActive) {
    String result = null; // new format-string
    char HH[] = {'h', 'H', 'k', 'K'};
    char mm[] = {'m'};
    char ss[] = {'s'};
    char sS[] = {'s', 'S'};
    char SSS[] = {'S'};
    char empty[] = {'\0'};

		if (m_context != null) {
	
	    // get time pattern for locale
	    result = getPattern(-1, dateStyle);
	
	    if (result != null && result.length() > 0) {
	
	      // Only MEDIUM (2) and SHORT (3) are rewritten; FULL and LONG time patterns pass through
	      // unchanged.
	      if (dateStyle == 2 || dateStyle == 3) { // get short or medium time
	
	        switch (secActive) {
	
	          case WITH_MINUTES:
	            // add minutes if missing, drop seconds and millis
	            result = subCustomTimePattern(result, "mm", "", HH, sS);
	            break;
	
	          case WITH_MILLIS:
	            // add minutes, seconds and millis if missing
	            result = subCustomTimePattern(result, "mm", "", HH, sS);
	            // Seconds are inserted after the minutes using the separator before them, e.g.
	            // "h:mm a" becomes "h:mm:ss a" and "HH:mm" becomes "HH:mm:ss".
	            result = subCustomTimePattern(result, "ss", "", mm, SSS);
	            // Millis follow the seconds after ".", e.g. "HH:mm:ss" becomes "HH:mm:ss.SSS".
	            result = subCustomTimePattern(result, "SSS", ".", ss, empty);
	            break;
	
	          default:
	            // add minutes and seconds if missing, drop millis
	            result = subCustomTimePattern(result, "mm", "", HH, sS);
	            result = subCustomTimePattern(result, "ss", "", mm, SSS);
	            break;
	        } // end switch
	      } // end if dateStyle
	    } // end if result <> null
		}

    // if timezone wanted, try to add it
    if (tzActive == true && (dateStyle == 3 || dateStyle == 2) &&
            result != null && result.length() > 0) {
      // Appends the zone letter, e.g. "HH:mm" becomes "HH:mm z".
      result = result + " " + "z";
    }
    // An empty result is reported as null, which tells getDateFormat to keep the stored pattern.
    return ( result != null && result.length() > 0) ? result : null;
  }

  private String subCustomTimePattern(String sourcePattern, String patLetter,
                                     String delimiter, char[] precedingLetters,
                                     char[] toDelete) {
    StringBuffer result = new StringBuffer();
    StringBuffer pending = new StringBuffer();
    boolean singleQuote = false;
    boolean hasDelimiter = false;
    int lastQuote = -1;

    // the pattern letter is only added after one of the preceding letters
    // if it does not already appear outside of quotes
    boolean isValidTimePatLetter = hasAddPattern(sourcePattern, patLetter);

    for (int i = 0; i < sourcePattern.length(); i++) {

      char currentLetter = sourcePattern.charAt(i);
      boolean isEndOfPattern = (i >= (sourcePattern.length() - 1));

      if (currentLetter == '\'') {
        if (singleQuote == true) { // end quote
          pending.append(currentLetter); // finish current string
          // A doubled quote inside quoted text is kept as a literal quote; an empty pair right
          // after a start quote is a literal quote and closes the quote again.
          if (lastQuote == i - 1) { // two single-quotes in a row
            lastQuote = -1;  // the pair is complete
            singleQuote = false;
          }
          else { // only one quote at this position
            // reset values to get a new string parameter
            lastQuote = -1;
            singleQuote = false;
          }
        }
        else { // singleQuote == false -> this is a start quote
          if (hasDelimiter) {
            hasDelimiter = false;
            result.append(delimiter);
            result.append(patLetter);
          }
          pending.append(currentLetter); // begin a new string
          lastQuote = i;
          singleQuote = true;
        }
        // A quote as the last character flushes the quoted text still held in pending.
        if (isEndOfPattern) {
          result.append(pending);
        }
      }
      else if (singleQuote == true) {
        pending.append(currentLetter);
      }
      // letters to delete are dropped together with the pending separator
      else if (isInList(toDelete, currentLetter)) {
        // The separator held in pending is dropped together with the letter, so ":ss" vanishes as
        // a whole.
        if (pending.length() > 0) {
          pending = new StringBuffer();
        }
      }
      else if (isPatternLetter(currentLetter)) {
        if (isValidTimePatLetter == false) {
          if (isInList(precedingLetters, currentLetter)) {
            hasDelimiter = true; // delimiter after previos pattern letter
            if ("".equals(delimiter)) {
              // The inserted letter reuses the separator seen before a preceding letter, e.g. ":"
              // from "HH:mm".
              delimiter = pending.toString();
            }
            // if the preceding letter is at the end, add the pattern letter here
            if (isEndOfPattern) {
              // When the preceding letter ends the pattern, the new letter is appended here and
              // the scan stops.
              hasDelimiter = false;
              result.append(pending);
              result.append(currentLetter);
              result.append(delimiter);
              result.append(patLetter);
              break;
            }
          }
          else if (hasDelimiter) {
            hasDelimiter = false;
            result.append(delimiter);
            result.append(patLetter);
          }
        }

        // at this point pending contains previous non pattern letters
        result.append(pending);
        result.append(currentLetter);

        if (pending.length() > 0) {
          pending = new StringBuffer();
        }
      }
      else {// current stands not in context to timePatLetter,
        // so go for next function
        pending.append(currentLetter);
        if (isEndOfPattern) {
          if (hasDelimiter) {
            hasDelimiter = false;
            result.append(delimiter);
            result.append(patLetter);
          }
          result.append(pending);
        }
      }
    }
    return result.toString();
  }

  /**
   * hasAddPattern checks whether any character of 'chars' appears
   * outside of quotes in the 'pattern'.
   */
  private boolean hasAddPattern(String pattern, String chars) {
    boolean result = false;

    boolean singleQuote = false;
    int lastQuote = -1;
    // Quoted text does not count, e.g. the 'm' in "'min'" does not stop minutes from being added.
    for (int i = 0; i < chars.length(); i++) {
      char hour = chars.charAt(i);
      for (int j = 0; j < pattern.length(); j++) {
        char patternChar = pattern.charAt(j);
        if (patternChar == '\'') {
          if (singleQuote == true) { // end quote
            if (lastQuote == j - 1) { // two single-quotes in a row
              lastQuote = j;  // and set for next quote
            }
            else { // only one quote at this position
              // reset values to get a new string parameter
              lastQuote = -1;
              singleQuote = false;
            }
          }
          else { // singleQuote == false -> this is a start quote
            singleQuote = true;
          }
        }
        if (singleQuote == false && patternChar == hour) {
          result = true;
          break;
        }
      }
      if (result == true) {
        break;
      }
    }
    return result;
  }

  private boolean isInList(char list[], char currentLetter) {
    boolean result = false;
    for (int w = 0; w < list.length; w++) {
      if (currentLetter == list[w]) {
        result = true;
        break;
      }
    }
    return result;
  }

  private boolean isPatternLetter(char currentLetter) {
    boolean result = false;
    // Characters not in this list, including date letters, are treated as literal separator text.
    char pl[] = {'a', 'H', 'k', 'K', 'h', 'm', 's', 'S', 'z', 'Z'};
    for (int w = 0; w < pl.length; w++) {
      if (currentLetter == pl[w]) {
        result = true;
        break;
      }
    }
    return result;
  }
}
