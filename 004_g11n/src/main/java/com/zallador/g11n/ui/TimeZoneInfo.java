package com.zallador.g11n.ui;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

/**
 * <dl>
 * <dt><b>Class:</b>
 * <dd>TimeZoneInfo class supports storing a TimeZone, offset and a string name to be used as an element in\n
 * 		two different implementations of TimeZone lists. This implementation is comparable to other TimeZoneInfo objects. \n
 * </dl>
 */
public class TimeZoneInfo implements Comparator, Comparable
{
    /**
     *
     * @param val String to represent the user created name of this object
     * @param t TimeZone to associate with that name, this may also be null.
     */
    public TimeZoneInfo(String val, TimeZone t)
    {
        this(val, t, Locale.getDefault());
    }
    
     /**
     *
     * @param val String to represent the user created name of this object
     * @param t TimeZone to associate with that name, this may also be null.
     * @param l Locale for the object.
     */
    public TimeZoneInfo(String val, TimeZone t, Locale l)
    {
        name = val;
        tz = t;
        locale = l;
    }
    
    /**
     *
     * @return String name given to this object at creation.
     */
    public String getName()
    {
       return name;
    }
    
    /**
     *
     * @return Locale corresponding to this object.
     */
    public Locale getLocale()
    {
        return locale;
    }
    
    /**
     *
     * @return TimeZone  corresponding to this object.
     */
    public TimeZone getTimeZone()
    {
        return tz;
    }
    
    /**
     *
     * @return int offset for this instance of the object, this may be zero
     * 		if there is no TimeZone object associated with this object.
     */
    public int getOffset()
    {
        if (tz == null)
            return 0;
        // Raw offset in milliseconds, without any daylight saving shift.
        return tz.getRawOffset();
    }
    
    /**
     *
     * @return whether or not this instance of the object offsets for Daylight Savings Time,
     * 		this may be false if there is no TimeZone object associated with this object.
     */
    public boolean getDaylightTime()
    {
        if (tz == null)
            return false;
        return tz.useDaylightTime();
    }
    
    /**
     *
     * @return String of the TimeZone object's name, this may not be the name we know it by
     * 		if there is no TimeZone object associated with this object, it will return
     * 		the name which was given to us at the creation of this object.
     */
    public String getDisplayName()
    {
        // Uses the default locale, not the one stored at construction.
        return getDisplayName(Locale.getDefault());
    }
    
    /**
     *
     * @param l the Locale to be used for creating the TimeZone name
     * @return String of the TimeZone object's name, this may not be the name we know it by
     * 		if there is no TimeZone object associated with this object, it will return
     * 		the name which was given to us at the creation of this object.
     */
    public String getDisplayName(Locale l)
    {
        if (tz == null)
            return name;
        // Always the standard-time long name, even for zones that observe daylight saving.
        return tz.getDisplayName(false, TimeZone.LONG, l);
    }
    
    /**
     *
     * @return String of the object's name in a non-generic
     * 		& readable format.
     * @param l the Locale to be used for creating the TimeZone name.
     */
    public String getDisplayString(Locale l)
    {
    	if (tz == null)
            return name;  
        String City = "";
        
        int cityPos;
        // City is the text after the first slash with underscores as spaces, so
        // America/Argentina/Buenos_Aires gives "Argentina/Buenos Aires"; IDs without a slash give
        // an empty city.
        if ((cityPos = tz.getID().indexOf("/")) > 0)
        {
        	City = tz.getID().substring(cityPos + 1);
        	City = City.replace('_',' ');
        }
        
        Object[] arguments = { City, getDisplayName(l), new Integer(getOffsetHoursPortion()),
                new Integer ( getOffsetMinutesPortion()) };
        // Only the city and the offset reach the output: for America/New_York, raw offset
        // -18000000, this gives "New York [GMT-05:00]".
        return MessageFormat.format(pattern, arguments);
    }
    
    /**
     *
     * @return int of the object's Hour given the offset of the
     * 		timezone's offset, this may be zero if there is no TimeZone object
     * 		associated with this object.
     */
    public int getOffsetHoursPortion()
    {
    	
        // Integer division truncates toward zero: a raw offset of -12600000 ms (-3:30) gives -3
        // hours.
        return getOffset()/3600000;
    }
    
    /**
     *
     * @return int of the object's minute's portion of the offset of the
     * 		timezone, this may be zero if there is no TimeZone object
     * 		associated with this object.
     */
    public int getOffsetMinutesPortion()
    {
        // Minutes carry no sign, the hour part does: -12600000 / 60000 = -210, -210 % 60 = -30,
        // returned as 30.
        int mins = (getOffset()/60000)%60;
        mins = (mins < 0) ? -mins : mins;
        return  mins;
    }
    
    /**
     *
     * @return String of the object's ID
     */
    public String getID()
    {
        if (tz == null)
            return name;
            return tz.getID();
    }
    
    /**
     *
     * @return String to be used in the UI.
     */
    public String toString()
    {
        if (tz == null)
            return name;
        Object[] arguments = { name, getDisplayName(), new Integer(getOffsetHoursPortion()), 
            new Integer ( getOffsetMinutesPortion()) };
       return MessageFormat.format(pattern, arguments);
    }
    
    /**
     *
     * @param t TimeZone which needs to be compared to the instance of
     * 			this object.
     * @return boolean whether or not they are talking about the same
     * 			TimeZone.
     */
    public boolean zoneEquals(TimeZone t)
    {
        if (tz == null)
            return false;
        // Zones match by ID only; rules and offsets are not compared.
        if ( tz.getID().equals(t.getID()))
            return true;
    
        return false;
    }
    
    /**
     *
     * @param o1 - Object to be used as the basis of the comparison.
     * @param o2 - Object which is compared to the baseline.
     * @return int ordering of the two objects: larger offsets first, then by name.
     */
    public int compare(Object o1, Object o2)
    {
        
        if ( o1 instanceof com.zallador.g11n.ui.TimeZoneInfo && o2 instanceof com.zallador.g11n.ui.TimeZoneInfo)
        {
            TimeZoneInfo zone = (TimeZoneInfo) o1;
            TimeZoneInfo zone_a = (TimeZoneInfo) o2;
            
            int offset = zone.getOffset();
            int offset_a = zone_a.getOffset();
            
            if ( offset == offset_a)
                return zone.getName().compareTo(zone_a.getName());
            else
                return (offset > offset_a ) ? -1 : 1;
            
        }
        else
        {
            // Objects of other types are ordered by their toString text.
            return o1.toString().compareTo(o2.toString());
        }
    }
    
    /**
     *
     * @param obj - Object which will be compared against this object, mostly used for Collections.
     * @return int ordering of this object relative to the compared object.
     */
    public int compareTo(Object obj)
    {
        if (obj instanceof TimeZoneInfo)
        {
            return compare(this, obj);
            
        }
        else
            return  getName().compareTo(obj.toString());
        
        
    }
    
            private static void initTimeZones()
    {
        String[] timeZones = TimeZone.getAvailableIDs();
        m_timeZones.clear();
        for (int i = 0; i < timeZones.length; i++)
        {
            m_timeZones.add(i, timeZones[i]);
            
        }
        // Marks the ID list as filled, so getTimeZoneList reloads it only when the flag is unset
        // or the list is empty.
        m_timezones_init = true;
    }
    
    private static String getDisplayStringForList(TimeZone tz, Locale l, boolean withDesc)
    {
    	TimeZoneInfo tzInfo  = new TimeZoneInfo(tz.getID(),tz,l);
    	String name = tz.getID();
    	if(tz == null){
    		return name;
    	}
    	String City = "";
        int cityPos;
        if ((cityPos = tz.getID().indexOf("/")) > 0)
        {
        	City = tz.getID().substring(cityPos + 1);
        	City = City.replace('_',' ');
        }
        String desc =  tz.getID().replaceAll("_"," ");
        Object[] arguments = { desc, new Integer(tzInfo.getOffsetHoursPortion()),
                		new Integer ( tzInfo.getOffsetMinutesPortion()) };
        // Gives labels like "[GMT-05:00] America/New York"; with withDesc the standard-time name
        // follows in parentheses.
        String label = MessageFormat.format(pattern2, arguments);
        return withDesc ? (label + " (" + getTZDisplayName(tz,l)+")"):label;
    }
    
    /**
     * This is same as getDisplayName but does some special formatting for Australia.
     * @param tz
     * @param l
     * @return
     */
    private static String getTZDisplayName(TimeZone tz, Locale l)
    {
    	boolean daylight = false;
    	int delPos = -1;
    	String displayName = tz.getDisplayName(daylight, TimeZone.LONG, l);
    	// For Australian zones, cut the name at the first ASCII or full-width opening parenthesis.
    	if(tz.getID().startsWith("Australia"))
    	{
    		delPos = displayName.indexOf('(');
    		displayName = (delPos < 0) ? displayName : displayName.substring(0, delPos).trim();
    		
    		delPos = displayName.indexOf(0xff08);
    		displayName = (delPos < 0) ? displayName : displayName.substring(0, delPos).trim();
    		
    	}
    	return displayName;
    }
    
    public static synchronized TreeMap getTimeZoneList(Locale l, boolean withDesc)
    {
		// Lists are cached per locale and flag under keys such as en_US:true; a hit hands back the
		// same TreeMap instance to every caller.
		TreeMap timeZoneList = m_timeZoneLists.get(l.toString() + ":" + withDesc);
		if(timeZoneList != null)
			return timeZoneList;
		
		timeZoneList = new TreeMap();
    	if (!m_timezones_init || m_timeZones.size() <= 0)
            initTimeZones();
    	
        
        ListIterator itr= m_timeZones.listIterator();
        
        while ( itr.hasNext())
        {
            int index = itr.nextIndex();
            String tzID = itr.next().toString();
            
            // Keys are positions in the available-ID list, so iteration keeps that order; each
            // value holds the ID and its label.
            timeZoneList.put(new Integer(index),new String[]{tzID, TimeZoneInfo.getDisplayStringForList(TimeZone.getTimeZone(tzID), l, withDesc)});            
        }
    	
        synchronized ( m_timeZoneLists )
    	{
    		m_timeZoneLists.put(l.toString() + ":" + withDesc,timeZoneList);
    	}
            
       return timeZoneList;
    }
    
    private String name;
    private TimeZone tz;
    private Locale locale;
    /**
     * The number subpattern prints the hour with an explicit sign and two digits, so 0 prints as
     * +00 and -5 as -05.
     */
    private static final String pattern = "{0} [GMT{2,number,+00;-00}:{3,number,00}]";
    private static final String pattern2 = "[GMT{1,number,+00;-00}:{2,number,00}] {0}";
    private static List<String> m_timeZones = new Vector<String>();
    private static boolean m_timezones_init = false;
    private static  HashMap<String,TreeMap<Integer,String[]>> m_timeZoneLists = new HashMap<String,TreeMap<Integer,String[]>>(10); 
}
