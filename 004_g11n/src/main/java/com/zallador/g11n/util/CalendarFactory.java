package com.zallador.g11n.util;

import com.ibm.icu.util.BuddhistCalendar;
import com.ibm.icu.util.ChineseCalendar;
import com.ibm.icu.util.HebrewCalendar;
import com.ibm.icu.util.IslamicCalendar;
import com.ibm.icu.util.JapaneseCalendar;
import com.zallador.g11n.ui.DEBUG;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Creates Calendars.
 * The Calendar may be the GregorianCalendar (java.util.GregorianCalendar), or it
 * may be one of the ICU calendars, depending on the 
 * given calendar-ID String. If no calendar is found for a given String-ID in the
 * Hashtable displayNames, getICUInstance will return a GregorianCalendar.
 */
public class CalendarFactory {
    /** Name of standard calendar, java.util.GregorianCalendar */
    public static final String   JAVA_CALENDAR = "Java";
    /** Name of Gregorian calendar, com.ibm.icu.util.GregorianCalendar */
    public static final String   GREGORIAN_CALENDAR = "Gregorian";
    /** Name of Hebrew calendar, com.ibm.icu.util.HebrewCalendar */
    public static final String HEBREW_CALENDAR = "Hebrew";
    /** Name of Buddhist calendar, com.ibm.icu.util.BuddhistCalendar */
    public static final String   BUDDHIST_CALENDAR = "Buddhist";
    /** Name of Chinese calendar, com.ibm.icu.util.ChineseCalendar */
    public static final String   CHINESE_CALENDAR = "Chinese";
    /** Name of Japanese calendar, com.ibm.icu.util.JapaneseCalendar */
    public static final String  JAPANESE_CALENDAR = "Japanese";
    /** Name of Islamic/Hijri calendar, com.ibm.icu.util.IslamicCalendar */
    public static final String  ISLAMIC_CALENDAR = "Islamic";
    
    /**
     * getDefaultCalendarID returns this ID, which maps to java.util.GregorianCalendar rather than
     * to an ICU class.
     */
    private static final String DEFAULT_CALENDAR = JAVA_CALENDAR;
    
    /** Maps calendar IDs to the names of their calendar classes. */
    protected static Hashtable<String, String> displayNames = new Hashtable<String, String>();
    static {
        // Keys are the IDs accepted by isValidID and getICUInstance; values are the display-name
        // fallback. Hashtable rejects null keys, so every lookup with a null ID throws
        // NullPointerException.
        displayNames.put(JAVA_CALENDAR,          "java.util.GregorianCalendar");
        displayNames.put(GREGORIAN_CALENDAR,     "com.ibm.icu.util.GregorianCalendar");
        displayNames.put(HEBREW_CALENDAR,        "com.ibm.icu.util.HebrewCalendar");
        displayNames.put(BUDDHIST_CALENDAR,      "com.ibm.icu.util.BuddhistCalendar");
        displayNames.put(CHINESE_CALENDAR,       "com.ibm.icu.util.ChineseCalendar");
        displayNames.put(JAPANESE_CALENDAR,      "com.ibm.icu.util.JapaneseCalendar");
        displayNames.put(ISLAMIC_CALENDAR,       "com.ibm.icu.util.IslamicCalendar");
    }

    /**
     * Private constructor; this class is not to be instantiated.
     */
    private CalendarFactory() {}

    /**
     * Returns a java.util Gregorian calendar, whatever the id.
     * @param id a String naming a certain calendar
     * @return a Calendar
     */
    public static Calendar getInstance(String id) {
        // The id is ignored. Every call yields a new java.util calendar in the default zone and
        // locale.
        return GregorianCalendar.getInstance();
    }

    /**
     * Returns a list of all available calendar IDs.
     * @return an Iterator to loop over a list of all available
     * (=those, that this factory knows) Calendars
     */
    public static Iterator getAvailable() {
        // Raw iterator over the Hashtable keys; the iteration order is not defined.
        return CalendarFactory.displayNames.keySet().iterator();
    }

    /**
     * Checks whether a given id-String denotes an available calendar or
     * not.
     * @param id a String naming a calendar
     * @return true if the String id names an Calendar supported by this calendar Factory
     */
    public static boolean isValidID(String id) {
        return CalendarFactory.displayNames.containsKey(id);
    }

    /**
     * Translates a String calendar-ID into a human readable String, which is kept in a
     * resource-file.<br>
     * The resource-file will be searched for in com/zallador/g11n/resources according
     * to the given locale. If it cannot be read, the calendar class name or,
     * failing that, the ID itself is returned.
     * @param   p_CalendarID the calendar ID, e.g. "Hebrew"
     * @param   p_loc the locale for the display name
     * @return  the display name of the calendar
     */
    public static String getDisplayName(String p_CalendarID, Locale p_loc) {
        try {
            ResourceBundle res = 
                wmResourceBundle.getBundle("com.zallador.g11n.resources.CalendarDisplayNames",p_loc);
            // A missing bundle or key throws, and the catch below supplies the fallback.
            return res.getString(p_CalendarID);
        } catch (Exception e) {
            // Falls back to the class name mapped to a known ID.
            if (CalendarFactory.displayNames.containsKey(p_CalendarID))
                return CalendarFactory.displayNames.get(p_CalendarID);
        }
        // Unknown IDs are returned unchanged, so the result is never null for a non-null ID.
        return p_CalendarID;
    }

    /**
     * Returns an ICU Calendar instance for a given String identifier.<br>
     * Depending on the String identifier an instance of one of the different ICU calendars
     * will be created, using the default locale and time zone.<br>
     * You need to register your calendar by editing this Factory class, if ICU
     * supports it but the factory does still not allow it to be created via
     * its ID.
     * @param id one of the ID names available in a list of calendars
     * which can be created through the Factory
     * @return an instance of the calendar class denoted by id, or a
     * GregorianCalendar if the ID is unknown
     * @throws InstantiationException declared for callers; not thrown here
     */
    public static com.ibm.icu.util.Calendar getICUInstance(String id) throws InstantiationException {
        // Uses the same ID test as the three-argument version. An unknown ID gets the ICU
        // Gregorian calendar for the default locale and zone, without the debug message.
        if (displayNames.containsKey(id))
            return getICUInstance(id,Locale.getDefault(),TimeZone.getDefault());
        else
            return com.ibm.icu.util.GregorianCalendar.getInstance();
    }

    /**
     * Returns an ICU Calendar instance for a given String identifier.<br>
     * Depending on the String identifier an instance of one of the different ICU calendars
     * will be created.<br>
     * You need to register your calendar by editing this Factory class, if ICU
     * supports it but the factory does still not allow it to be created via
     * its ID.
     * @param id one of the ID names available in a list of calendars
     * which can be created through the Factory
     * @param loc the Locale, for which the calendar is to be used
     * @param tz the TimeZone, for which the calendar is to be used
     * @return an instance of the calendar class denoted by id, or a
     * GregorianCalendar if the ID is unknown
     * @throws InstantiationException declared for callers; not thrown here
     */
    public static com.ibm.icu.util.Calendar getICUInstance(String id, Locale loc, TimeZone tz) throws InstantiationException {
        if (displayNames.containsKey(id)) {
            // ICU needs its own TimeZone type, so the java zone is carried over by its ID. A null
            // tz throws NullPointerException.
            com.ibm.icu.util.TimeZone z = 
                com.ibm.icu.util.TimeZone.getTimeZone(tz.getID());
            // "Java" and "Gregorian" both fall through to the ICU Gregorian calendar here, since
            // no branch separates them.
            if (id.equals(BUDDHIST_CALENDAR)) return new BuddhistCalendar(z,loc);
            else if (id.equals(ISLAMIC_CALENDAR)) return new IslamicCalendar(z,loc);
            else if (id.equals(CHINESE_CALENDAR)) return new ChineseCalendar(z,loc);
            else if (id.equals(HEBREW_CALENDAR)) return new HebrewCalendar(z,loc);
            else if (id.equals(JAPANESE_CALENDAR)) return new JapaneseCalendar(z,loc);
            else return new com.ibm.icu.util.GregorianCalendar(z,loc);
        } else {
            DEBUG.println("CalendarFactory: unrecognized id="+id,10);
            // For an unknown ID, loc and tz are ignored and the default locale and zone are used.
            return com.ibm.icu.util.GregorianCalendar.getInstance();
        }
    }
    
    /**
     * Returns the ID of the default calendar type offered by this factory.
     * @return String denoting the ID of the default calendar type offered by this factory
     */
    public static String getDefaultCalendarID(){
        return DEFAULT_CALENDAR;
    }
}
