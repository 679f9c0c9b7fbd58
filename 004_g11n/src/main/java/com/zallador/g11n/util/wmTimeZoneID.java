package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*   A class to contain some utility methods to support the use of time zones.
*   <p>
*   This class encapsulates knowledge about which time zones are supported by the
*   Java Virtual Machine (JVM), and by Microsoft. It provides methods to map
*   Java time zone ID's to Microsoft time zone ID's and to ask whether either
*   set supports the given ID. This class helps to validate time zone ID's.
*/
public class wmTimeZoneID {
        // internal Microsoft strings
        static Vector ms_available;

        // internal Java values
        static List<String> java_available = new ArrayList<String>();

        // a pattern describing the range of values to support for custom time zone IDs
        static Pattern customTzPattern = Pattern.compile("GMT[+-](\\d{1,2}):?(\\d{0,2})");

	static
	{
            try {
                ResourceBundle res = ResourceBundle.getBundle("com.zallador.g11n.util.data.tzdata");
                ms_available = (Vector) res.getObject("available");

                String[] java_supported = TimeZone.getAvailableIDs();
                for(String tz : java_supported) {
                    // IDs of three characters or fewer (for example "EST" or "UTC") are left out,
                    // so isTZsupported never accepts them through the Java list; isJavaSupported
                    // still checks the full list.
                    if(tz.length() > 3)
                        java_available.add(tz);
                }
            }
            catch (Exception e) {
               // On failure ms_available stays null and java_available stays empty, because both
               // are filled only after the bundle loads.
               DEBUG.println("ERROR: The resource bundle for time zones was not loaded.");
            }
	}

	/**
	*   Constant only class.
	*/
	protected wmTimeZoneID()
	{
	}

	/**
	*   Checks whether the given input is freely convertible to a known time zone in Microsoft.
	*
	*   @return Returns true if the timezome is supported by Microsoft. 
	*/
	public static boolean isTZsupported(
		String p_tzID		// a time zone ID
	)
	{	
            if( p_tzID == null || p_tzID.equals("") )
                return false;

            // java_available.contains is case-sensitive, so the ID must already be in the JVM's
            // spelling before that check.
            p_tzID = IDCapitalizer(p_tzID); // cap first letter of any slashes

            Iterator iter = ms_available.iterator();

            while(iter.hasNext()) {
                if( p_tzID.equalsIgnoreCase( (String)iter.next() ) ) {
                    return true;
		}
            }

            if (java_available.contains(p_tzID)) {
                return true;
            }

            return false;
            
	}

	/**
	*   Checks whether the given input is a known time zone in Java.
	*
	*   @param p_tzID  the time zone ID to check
	*   @return  Returns true if the time zone is supported by Java.
	*/
        public static boolean isJavaSupported(String p_tzID)
        {
            if(p_tzID == null || p_tzID.equals(""))
                return false;

            // The "GMT" prefix is matched case-sensitively, so "gmt+5" is not treated as a custom
            // ID and only the list scan below can accept it.
            Matcher customTzMatcher = customTzPattern.matcher(p_tzID);
            if (customTzMatcher.matches()) {
            // check if a custom timezone was entered

                if (customTzMatcher.group(1) != null) {
                    // Group 1 always holds one or two digits once the pattern matches. "GMT+5:30"
                    // passes with 5 and 30, and "GMT+24" fails.
                    int hours = Integer.parseInt(customTzMatcher.group(1));
                    if (hours > 23) {
                        return false;
                    }
                }

                // Group 2 is empty for input like "GMT+5", and parseInt would throw on "", so
                // minutes are only checked when digits are present.
                if (customTzMatcher.group(2) != null && !"".equals(customTzMatcher.group(2).trim())) {
                    int mins = Integer.parseInt(customTzMatcher.group(2));
                    if (mins > 59) {
                        return false;
                    }
                }
                return true;
            }

            // if this is no custom timezone, check the IDs known to Java
            String[] supported = TimeZone.getAvailableIDs();

            for(int x = 0; x < supported.length; x++)
            {
                if(p_tzID.equalsIgnoreCase(supported[x]) )
                {
                    return true;
                }
            }
            return false;
        }

	/**
	*   Returns a Java TimeZone object to match the given input, or the
	*   UTC value "GMT" if no matching value was found.
	*   @param p_tzID  the time zone ID to check
	*   @return  the Java TimeZone that corresponds to the given ID
	*/
	public static TimeZone getJavaTimeZone(
		String p_tzID		// a time zone ID
		)
	{
            if( !isJavaSupported(p_tzID) )
            {
		p_tzID="GMT";
            }
            // TimeZone.getTimeZone looks IDs up case-sensitively and falls back to GMT for unknown
            // ones, so the ID is first put into the JVM's exact spelling.
            p_tzID = IDCapitalizer(p_tzID);
            TimeZone TZ = TimeZone.getTimeZone(p_tzID);
            DEBUG.println("wmTimeZoneID: requested:" + p_tzID + " got:" + TZ.getID() );
            return TZ;
	}

	/**
	*   Returns a valid Microsoft timezone for the given input, or a null
	*   value if no timezone mapping can be found.
	*   @return  the Microsoft time zone value that corresponds to the given ID
	*/
	public static String getTZTimeZone(
			TimeZone p_tz	//	a Java time zone
			)
	{
            // A supported ID is returned as it is, with no mapping to another name.
            String javaID = p_tz.getID();

            if( isTZsupported(javaID) )
                return javaID;
            else
		return null;
        }

	/**
	*   Returns the ID of the default time zone as configured on the host machine.
	*   @return the ID of the default time zone (as determined by the JVM)
	*/
	public static String getDefault()
	{
            return TimeZone.getDefault().getID();
	}

	/**
	*   Checks whether the given input is a valid Microsoft or Java time zone.
	*   @return  Returns true if the time zone is a supported by either
	*   Microsoft or Java.
	*/
	public static boolean isValid(
		String testMe		// the time zone ID to verify
	)
	{
            if(testMe == null)
                return false;

            testMe = IDCapitalizer(testMe);

            // An exact match ends the search early. The loop below repeats the search ignoring
            // case.
            if( ms_available.contains(testMe) )
		return true;
	
            Iterator iter = ms_available.iterator();
	
            DEBUG.println("wmTimeZoneID: isValid: checking: " + testMe);

            while(iter.hasNext() ) {
                if( testMe.equalsIgnoreCase ( (String)iter.next() ) )
                    return true;
            }	

            if(isJavaSupported(testMe))
                return true;

            return false;
	}


	/**
	*   Capitalizes any given ID
	*/
	static public String IDCapitalizer(
		String p_ID	// a time zone ID.
	)
	{
            if( p_ID == null || p_ID.equals("") )
		return p_ID;

        // An exact Java ID wins over the rules below, which keeps mixed-case IDs such as
        // "America/Port-au-Prince" intact.
        String[] supported = TimeZone.getAvailableIDs();

        for(int x = 0; x < supported.length; x++) {
            if(p_ID.equalsIgnoreCase(supported[x]) )
                return supported[x];
        }
        
        	// IDs without a slash are uppercased whole, which leaves custom IDs like "GMT+5:30"
        	// unchanged and turns "gmt+5" into "GMT+5".
        	if( p_ID.indexOf("/") == -1 )
			return p_ID.toUpperCase();
		
		StringCharacterIterator sci = new StringCharacterIterator(p_ID);
		StringBuffer retval = new StringBuffer();
		boolean needCapNext = true;
		
		for(char c = sci.first(); c != StringCharacterIterator.DONE; c=sci.next())
		{
			// Each separator makes the next character uppercase, so "foo/bar_baz" becomes
			// "Foo/Bar_Baz".
			if( c == '/' || c == '_' || c == '-')
			{
				retval.append(c);
				needCapNext=true;
			}
			else
			{
				if( needCapNext )
				{
					retval.append( Character.toUpperCase(c ) );
					needCapNext=false;
				}
				else
					retval.append( Character.toLowerCase(c) );
			}
		}
		
		return retval.toString();
	}
	
	/**
	*  Transforms the time zone ID to a Hash code suitable
	*	for use as a resource tag or resource bundle identifier.
	*	@return a string with the characters dropped
	*/
	public static String createHashId (
		String id	// the time zone ID to hash.
	)
	{
             if( id == null || id.equals("") )
                return "GMT";
             
             // Invalid or empty IDs all collapse to "GMT", so distinct bad inputs share one hash.
             if( !isValid(id) )
                    return "GMT";
             
             id = IDCapitalizer(id);
             
             StringBuffer sb = new StringBuffer(id);
             int loc = sb.indexOf("/");
             
             // Each loop rescans from the start after a deletion, so it removes every occurrence.
             // "America/New_York" becomes "AmericaNewYork".
             while( loc >= 0)
             {
                    sb.deleteCharAt(loc);
                    loc = sb.indexOf("/");
             }
             
             loc = sb.indexOf("_");
             while( loc >= 0)
             {
                    sb.deleteCharAt(loc);
                    loc = sb.indexOf("_");
             }                   
                    
             loc = sb.indexOf("-");
             while( loc >= 0)
             {
                    sb.deleteCharAt(loc);
                    loc = sb.indexOf("-");
             }           
             
                // encode the '+' of +nn:nn style time zones as "qxq"
             loc = sb.indexOf("+");
             // '+' becomes "qxq" while ':' is kept, so "GMT+5:30" becomes "GMTqxq5:30".
             while( loc >=0 )
             {
                    sb.replace(loc, loc+1, "qxq");
                    loc = sb.indexOf("+");
             }
             return sb.toString();
	}
	
	
	/**
	*  Given the hash id of a timezone, determines
	*   the 'real' Microsoft 'name' for that timezone.
	*  @param id a hash id i.e. MountainStandardTime or Mountain-Standard-Time.
	*  @return A string with the real ms time zone id for that Hash.
	*/
	public static String restoreFromHash (
		String id	// hash id.
	)
	{
            DEBUG.println("wmTimeZoneID: restoreFromHash: start");
            Iterator iter = ms_available.iterator();
            while( iter.hasNext() )
            {
                String next = (String)iter.next();
                String hash = createHashId(next);
                // The comparison ignores case. The first Microsoft name whose hash matches is
                // returned, and "GMT" is returned when none matches.
                if( hash.compareToIgnoreCase(id) == 0 )
                    return next;
            }
                
            return "GMT";	
	}

	/**
	 * Print whether the parameter timezone is supported by MS and Java
	 *
	 * @param id A timezone id.
	 */
	protected static void printIt(String id)
	{
		System.out.print("*");
		if( ! isJavaSupported(id) )
			System.out.println(id + " not Java");
		if( ! isTZsupported(id) )
			System.out.println(id + " not Olsen");
	}
}
