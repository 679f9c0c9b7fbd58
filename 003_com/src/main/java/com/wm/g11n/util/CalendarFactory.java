/*
 * Maps calendar id strings to calendars and display names. One Hashtable, keyed by the id
 * constants with a class name as value, serves as the list of known ids, the validity test and the
 * last-resort display name. getICUInstance builds the ICU calendar matching the id and falls back
 * to an ICU Gregorian calendar for unknown ids, while getInstance returns a JDK calendar. Ids are
 * matched case-sensitively and, being Hashtable keys, must not be null.
 */
package com.wm.g11n.util;

import com.ibm.icu.util.BuddhistCalendar;
import com.ibm.icu.util.ChineseCalendar;
import com.ibm.icu.util.HebrewCalendar;
import com.ibm.icu.util.IslamicCalendar;
import com.ibm.icu.util.JapaneseCalendar;
import com.wm.g11n.ui.DEBUG;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Factory for calendars by calendar id.
 * 
 * Provides the id to class-name table, validation of ids
 * and display names for the ids.
 */
public class CalendarFactory {

	/* name the calendar id */
	public static final String JAVA_CALENDAR = "Java";
	public static final String GREGORIAN_CALENDAR = "Gregorian";
	public static final String HEBREW_CALENDAR = "Hebrew";
	public static final String BUDDHIST_CALENDAR = "Buddhist";
	public static final String CHINESE_CALENDAR = "Chinese";
	public static final String JAPANESE_CALENDAR = "Japanese";
	public static final String ISLAMIC_CALENDAR = "Islamic";

	private static final String DEFAULT_CALENDAR = JAVA_CALENDAR;

	/**
	 * Values are class names, not readable names; getDisplayName returns them only when the
	 * display-name bundle yields no text.
	 */
	protected static Hashtable<String, String> displayNames = new Hashtable<>();

	static {

		displayNames.put(JAVA_CALENDAR, "java.util.GregorianCalendar");
		displayNames.put(GREGORIAN_CALENDAR, "com.ibm.icu.util.GregorianCalendar");
		displayNames.put(HEBREW_CALENDAR, "com.ibm.icu.util.HebrewCalendar");
		displayNames.put(BUDDHIST_CALENDAR, "com.ibm.icu.util.BuddhistCalendar");
		displayNames.put(CHINESE_CALENDAR, "com.ibm.icu.util.ChineseCalendar");
		displayNames.put(JAPANESE_CALENDAR, "com.ibm.icu.util.JapaneseCalendar");
		displayNames.put(ISLAMIC_CALENDAR, "com.ibm.icu.util.IslamicCalendar");
	}

	/* restrict instances */
	private CalendarFactory() {
		super();
	}

	public static Calendar getInstance(String calendarId)
	{
		// calendarId is not read here. This is the static Calendar.getInstance reached through
		// GregorianCalendar, so the result follows the default time zone and locale.
		return GregorianCalendar.getInstance();
	}

	public static Iterator getAvailable() {
		// Hashtable key order is unspecified, so the ids come in no particular order.
		return displayNames.keySet().iterator();
	}

	public static boolean isValidID(String calendarId) {
		return displayNames.containsKey(calendarId);
	}

	/**
	 * Any exception from the bundle lookup, such as a missing bundle or key, is swallowed. A known
	 * id then yields its class name and an unknown one is returned unchanged, e.g. "Hebrew" gives
	 * "com.ibm.icu.util.HebrewCalendar" and "Foo" gives "Foo".
	 */
	public static String getDisplayName(String calendarId, Locale desiredLoc) {
		try {
			String fileName = "com.wm.g11n.resources.CalendarDisplayNames";
			return wmResourceBundle.getBundle(fileName, desiredLoc).getString(calendarId);
		} catch (Exception ex) {
		}
		return (displayNames.containsKey(calendarId)) ? displayNames.get(calendarId) : calendarId;
	}

	public static com.ibm.icu.util.Calendar getICUInstance(String calendarId)
		throws java.lang.InstantiationException
	{
		if(!displayNames.containsKey(calendarId)) {
			return com.ibm.icu.util.GregorianCalendar.getInstance();
		}
		// Known ids get the JVM default locale and time zone.
		return getICUInstance(calendarId, Locale.getDefault(), TimeZone.getDefault());
	}

	public static com.ibm.icu.util.Calendar getICUInstance(String calendarId, Locale locale, TimeZone timezone)
		throws java.lang.InstantiationException
	{
		if (displayNames.containsKey(calendarId)) {
			// The JDK zone is carried over by its ID string, so timezone must be non-null for
			// known ids; for unknown ids neither it nor locale is read.
			com.ibm.icu.util.TimeZone newTimezone = com.ibm.icu.util.TimeZone.getTimeZone(timezone.getID());
			if(calendarId.equals(BUDDHIST_CALENDAR)) {
				return new BuddhistCalendar(newTimezone, locale);
			} else if(calendarId.equals(ISLAMIC_CALENDAR)) {
				return new IslamicCalendar(newTimezone, locale);
			} else if(calendarId.equals(CHINESE_CALENDAR)) {
				return new ChineseCalendar(newTimezone, locale);
			} else if(calendarId.equals(HEBREW_CALENDAR)) {
				return new HebrewCalendar(newTimezone, locale);
			} else if(calendarId.equals(JAPANESE_CALENDAR)) {
				return new JapaneseCalendar(newTimezone, locale);
			} else {
                // This will be the default for Java and Gregorian calendar
				return com.ibm.icu.util.GregorianCalendar.getInstance(newTimezone, locale);
			}
		} else {
			DEBUG.println("CalendarFactory: unrecognized id=" + calendarId, 10);
			return com.ibm.icu.util.GregorianCalendar.getInstance();
		}
	}

	public static String getDefaultCalendarID() {
		return DEFAULT_CALENDAR;
	}
}
