package com.zallador.g11n.text;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.CalendarFactory;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class DateUtils {
protected static ResourceBundle nxlRB = null;

static {
	 try {	
		 nxlRB =wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.DateUtilsNXLMessages"); //$NXL-I18N$
	 } catch ( MissingResourceException mre ){
			throw new MissingResourceException( mre.getLocalizedMessage(),
					     "com.zallador.g11n.resources.DateUtilsNXLMessages", mre.getKey() );//$NON-NLS-1$
	 }
}

public static String calculateDatePattern( Locale l, boolean showTime ) {
        if( l == null ) {
            l = new Locale( "", "");//$NXL-I18N$
        }
        SimpleDateFormat sdf;

        if( showTime ) {
            sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.LONG, l );
        } else {
            sdf = (SimpleDateFormat) DateFormat.getDateInstance(
                        DateFormat.SHORT, l );
        }

        StringBuffer pattern = new StringBuffer();
        String initial = sdf.toPattern();
        int yCount = 0;
        int MCount = 0;
        boolean inYear = false;
        boolean foundTZMarker = false;
        for( int x = 0; x < initial.length(); x++ ) {
            char c = initial.charAt( x );
            switch( c ) {
            case 'y':
                inYear = true;
                yCount += 1;
                pattern.append( c );
                continue;
            case 'M':
                MCount++;
                if( MCount > 2 ) {
                    continue;
                }
                pattern.append( c );
                continue;
            case 'h':
                // OK. This is rank parochialism.
                //
                // Some locales prefer h over H for some strange reason. These
                // are all (sadly) twelve hour clock countries, like North
                // America.
                // But h does not represent the 0:xx a.m. We only want H style
                // times, so I convert.
                pattern.append( 'H' );
                continue;
            case 'a':
                continue;
            case 'Z':
            case 'z':
                foundTZMarker = true;
                pattern.append( c );
                // fall thru //
            default:
                if( inYear && yCount < 4 ) {
                    pattern.append( "yy" );//$NXL-I18N$
                    pattern.append( c );
                } else {
                    pattern.append( c );
                }
                inYear = false;
                break;
            }
        }
        while( inYear && yCount < 4 ) {
            pattern.append( 'y' );//$NXL-I18N$
            yCount += 1;
        }
        if( !foundTZMarker ) {
            pattern.append( "z" );//$NXL-I18N$
        }
        return pattern.toString();
    }
    public static String getLocalizedPattern( Locale l ) {
        if( l == null ) {
            l = new Locale( "", "");//$NXL-I18N$
        }

        SimpleDateFormat sdf = ( SimpleDateFormat ) DateFormat.getDateInstance(
                    DateFormat.SHORT,
                    l );
        String pattern = calculateDatePattern( l, false );
        sdf.applyPattern( pattern );
        return sdf.toLocalizedPattern();
    }
    public static String getLocalizedPatternWithTime( Locale aLocale ) {
        if( aLocale == null ) {
            aLocale = new Locale( "", "");//$NXL-I18N$
        }

        SimpleDateFormat sdf =
            ( SimpleDateFormat ) DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT,
                    aLocale );
        String pattern = calculateDatePattern( aLocale, true );
        sdf.applyPattern( pattern );
        return sdf.toLocalizedPattern();
    }
    public static String getGmtDateString( Date d ) {
        if( d == null ) {
            return null;
        }
        String value;
        TimeZone tz;
        tz = TimeZone.getTimeZone( "GMT" );//$NXL-I18N$
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat( nxlRB.getString("invariantGmtDatePatternNXL"), //$NXL-I18N$
                new Locale( "", "") );//$NXL-I18N$
        sdf.setTimeZone( tz );
        value = sdf.format( d );
        return value;
    }
    public static String getGmtDateTimeString( Date d ) {
        if( d == null ) {
            return null;
        }
        String value;
        TimeZone tz;
        tz = TimeZone.getTimeZone( "GMT" );//$NXL-I18N$
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat( nxlRB.getString("invariantGmtDateTimePatternNXL"), //$NXL-I18N$
                new Locale( "", "") );//$NXL-I18N$
        sdf.setTimeZone( tz );
        value = sdf.format( d );
        return value;
    }
    public static String get8601String( Date d ) {
        if( d == null ) {
            return null;
        }
        TimeZone tz;
        tz = TimeZone.getTimeZone( "GMT" );//$NXL-I18N$
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat( nxlRB.getString("iso8601DatePatternNXL"), //$NXL-I18N$
                new Locale( "", "") );//$NXL-I18N$
        sdf.setTimeZone( tz );
         return sdf.format( d );
    }
    public static String getStringFromDate( Date d,  Locale l ) {
        if( d == null ) {
            return null;
        }
        if( l == null ) {
            l = new Locale( "", "");//$NXL-I18N$
        }
        String date;
        String pattern = calculateDatePattern( l, false );
        SimpleDateFormat sdf = new SimpleDateFormat( pattern, l );
        date = sdf.format( d );
        return date;
    }
     public static String getShortLocalizedDateString( Date d, Locale l ) {
        if( d == null ) {
            return null;
        }
        if( l == null ) {
            l = new Locale( "", "");//$NXL-I18N$
        }
        DateFormat df = DateFormat.getDateInstance(
                                   DateFormat.SHORT, l );
        return df.format( d );
    }
    public static String getMediumLocalizedDateString( Date d, Locale l ) {
        if( d == null ) {
            return null;
        }
        if( l == null ) {
            l = new Locale( "", "");//$NXL-I18N$
        }
        DateFormat df = DateFormat.getDateInstance(
                                  DateFormat.MEDIUM, l );
        return df.format( d );
    }
    public static String getLocalizedStringUsingPattern( Date d, Locale l, String pattern ) {
        if( d == null ) {
            return null;
        }
        if( l == null ) {
            l = new Locale( "", "");//$NXL-I18N$
        }
        if( pattern == null || pattern.length() == 0 ) {
            pattern = nxlRB.getString("fallback_date_string_ymd");
        }
        SimpleDateFormat sdf = new SimpleDateFormat( pattern, l );
        TimeZone tz = TimeZone.getDefault();
        sdf.setTimeZone( tz );
        return sdf.format( d );
    }
    /**
     * getDateFromString. This method returns a Date representation from
     * a String input. This method can accept several different Date formats
     * for the String input.
     * @param s is a String with a date/time representation.
     * @param l is the Locale to parse with.
     * @return Date containing the Date representation of the String, timezone is GMT,
     * or null if the String cannot be parsed as a date.
     */
    public static Date getDateFromString( String s, Locale l )
    throws ParseException {
        Date d = null;
        TimeZone tz = null;
        tz = TimeZone.getTimeZone( "GMT" );//$NXL-I18N$
        if( s == null || s.length() == 0  ) {
            return null;
        }
        if( l == null ) {
            l = new Locale( "", "");//$NXL-I18N$
        }
        int count = 0;
        while( d == null && count < 4 ) {
            SimpleDateFormat df;
            switch( ++count ) {
                case 1:
                    df = new SimpleDateFormat(
                            calculateDatePattern( l, true ), l );
                    df.setTimeZone( tz );
                    break;
                case 2:
                    // some kind of short format locale expected input.
                    df = ( SimpleDateFormat ) DateFormat.getDateInstance(
                                DateFormat.SHORT, l );
                    df.setTimeZone( tz );
                    break;
                case 3:
                    // see if a medium format locale pattern will work.
                    df = ( SimpleDateFormat ) DateFormat.getDateInstance(
                                DateFormat.MEDIUM, l );
                    df.setTimeZone( tz );
                    break;
                default:
                    df = new SimpleDateFormat( "" , l);//$NXL-I18N$
                    df.setTimeZone( tz );
                    break;
            }

            try {
                d = processString( s, df );
            } catch( ParseException pe ) {
                d = null;
            }
        }
        int status = checkForAbsurdities( d );
        if( status == 0 ) {
            return d;
        }
        try {
            // perform an analysis of the string.
            d = performPerverseParse( s, l );
        } catch( ParseException pe ) {
            return null;
        }
        return d;
    }
    public static Date getDateTimeFromString( String s, Locale l )
    throws ParseException {
        int dFormat = 0;
        int tFormat = 0;

        TimeZone localTZ = TimeZone.getDefault();
        TimeZone Utc = TimeZone.getTimeZone( "UTC" );

        Date d = null;
        if( s == null || s.length() == 0  ) {
            return null;
        }
        if( l == null ) {
            l = new Locale( "", "");//$NXL-I18N$
        }
        int dateTypeCount = 0;
            outerloop:
            for( ; dateTypeCount < 4 ; dateTypeCount++ ) {
                int timeTypeCount;
                for( timeTypeCount = 0; timeTypeCount < 4; timeTypeCount++ ) {
                    switch( dateTypeCount ) {
                        case 0:
                            dFormat = DateFormat.SHORT;
                            break;
                        case 1:
                            dFormat = DateFormat.MEDIUM;
                            break;
                        case 2:
                            dFormat = DateFormat.LONG;
                            break;
                        default:
                            dFormat = DateFormat.FULL;
                            break;
                    }
                    switch( timeTypeCount ) {
                        case 0:
                            tFormat = DateFormat.SHORT;
                            break;
                        case 1:
                            tFormat = DateFormat.MEDIUM;
                            break;
                        case 2:
                            tFormat = DateFormat.LONG;
                            break;
                        default:
                            tFormat = DateFormat.FULL;
                            break;
                    }
                    SimpleDateFormat df = ( SimpleDateFormat ) DateFormat.getDateTimeInstance( dFormat,
                            tFormat, l );
                    df.setTimeZone( localTZ );
                        if( d == null ) {
                            try {
                                d = processString( s, df );
                            } catch( ParseException pe ) {
                                d = null;
                            }
                        }
                        if( d == null ) {
                            // try UTC
                            df.setTimeZone( Utc );
                            try {
                                d = processString( s, df );
                            } catch( ParseException pe ) {
                                d = null;
                            }
                        }
                        if( d != null ) break outerloop;
                }
        }
        if( d == null ) {
            // now we bail the timezone. Try local, then UTC.

            dateTypeCount = 0;
            dFormatLoop:
            for( ; dateTypeCount < 4 ; dateTypeCount++ ) {
                switch( dateTypeCount ) {
                    case 0:
                        dFormat = DateFormat.SHORT;
                        break;
                    case 1:
                        dFormat = DateFormat.MEDIUM;
                        break;
                    case 2:
                    default:
                            dFormat = DateFormat.LONG;
                        break;
                    case 3:
                        dFormat = 0;
                        break;
                }
                SimpleDateFormat df = ( SimpleDateFormat ) DateFormat.
                        getDateInstance( dFormat, l );
                df.setTimeZone( localTZ );
                try {
                    d = processString( s, df );
                    break dFormatLoop;
                } catch( ParseException pe ) {
                    d = null;
                }
                if( d == null ) {
                    df.setTimeZone( Utc );
                    try {
                        d = processString( s, df );
                        break dFormatLoop;
                    } catch( ParseException pe ) {
                        d = null;
                    }
                }
                if( d == null ) {
                    // No date part? Search for time part.
                    df = ( SimpleDateFormat ) DateFormat.
                            getTimeInstance( dFormat, l );
                    df.setTimeZone( localTZ );
                    try {
                        d = processString( s, df );
                        break dFormatLoop;
                    } catch( ParseException pe ) {
                        d = null;
                    }
                    if( d == null ) {
                        df.setTimeZone( Utc );
                        try {
                            d = processString( s, df );
                            break dFormatLoop;
                        } catch( ParseException pe ) {
                            d = null;
                        }
                    }
                }
            }
        }

        if( d == null ) {
            // we bailed the too. Use default, dude.
            SimpleDateFormat df = new SimpleDateFormat(
                    calculateDatePattern( l, true ), l );
            try {
                df.setTimeZone( localTZ );
                d = processString( s, df );
            } catch( ParseException pe ) {
                d = null;
            }
            if( d == null ) {
                try {
                    df.setTimeZone( Utc );
                    d = processString( s, df );
                } catch( ParseException pe ) {
                    d = null;
                }
            }
        }
        if( d == null ) {
            SimpleDateFormat df = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss z", new Locale( "", ""));//$NXL-I18N$
            try {
                df.setTimeZone( localTZ );
                d = processString( s, df );
            } catch( ParseException pe ) {
                d = null;
            }
            if( d == null ) {
                try {
                    df.setTimeZone( Utc );
                    d = processString( s, df );
                } catch( ParseException pe ) {
                    d = null;
                }
            }
        }
        if( d == null ) {
            SimpleDateFormat df = new SimpleDateFormat( "" , l );//$NXL-I18N$
            try {
                df.setTimeZone( localTZ );
                d = processString( s, df );
            } catch( ParseException pe ) {
                d = null;
            }
            if( d == null ) {
                try {
                    df.setTimeZone( Utc );
                    d = processString( s, df );
                } catch( ParseException pe ) {
                    d = null;
                }
            }
        }
        int status = checkForAbsurdities( d );
        if( status == 0 ) {
            // strings are parsed, the date is reachable from the
            // string and days of months are appropriate.
            return d;
        }
        // no two toolkit possibilities worked.
        // perform an analysis of the string.
        try {
            d = performPerverseParse( s, l );
        } catch( ParseException pe ) {
            return null;
        }
        return d;
    }
    /**
     * Considers a particular locale's pattern, and determines if the
     * pattern indicates years then months than days.
     * @param l a Locale
     * @return 1 if y m d,  2 if m d y, and 3 if d m y. 0 if some other
     *  pattern is
     * detected. The order is determined by detecting the first
     * occurrence of y, M and d in the short date pattern.
     */
    public static int getYearMonthDayOrder( Locale l ) {
        int y, M, d;
        SimpleDateFormat df = ( SimpleDateFormat ) DateFormat.getDateInstance(
                DateFormat.SHORT, l);
        String pattern = df.toPattern();
        y = pattern.indexOf( 'y' );//$NXL-I18N$
        M = pattern.indexOf( 'M' );//$NXL-I18N$
        d = pattern.indexOf( 'd' );//$NXL-I18N$
        if( y < M && M < d ) {
            return YMD_PATTERN;
        } else if( M < d && d < y ) {
            return MDY_PATTERN;
        } else if( d < M && M < y ){
            return DMY_PATTERN;
        } else {
            return 0;
        }
    }

    // this version will parse only numbers. Since we have no
    // date format, it will assume that the numbers occur in
    // year month day sec order as determined by the locale.


    private static Date performPerverseParse( String in, Locale aLocale )
    throws ParseException {

        Hashtable < String, Integer > ht = new Hashtable < String, Integer > ();
        if( in == null ) {
            throw new ParseException( in,NULL_ERROR);
        }
        if( aLocale == null ) {
            aLocale = new Locale( "", "" );//$NXL-I18N$
        }
        in = in.trim();	
        int monthOrder = getYearMonthDayOrder( aLocale );
        String[] htKEYS = (String[]) nxlRB.getObject( Integer.toString( monthOrder ) );
        int numberOfKeys = htKEYS.length;

        int value;
        int field = 0;
        boolean inDigit = false;
        // detect month, replace with space and number.
        int[] monthValue = getMonthValue( in, aLocale );
        boolean monthDetect = false;
        if( monthValue[ 0 ] != -1 ) {
            ht.put( "month", new Integer( monthValue[ 0 ] ));//$NXL-I18N$
            StringBuffer sb = new StringBuffer( in );
            sb.delete( monthValue[ 1 ], monthValue[ 2 ] );
            sb.insert( monthValue[ 1 ], ' ' );
            in = sb.toString();
            monthDetect = true;
        }
        TimeZone tz;
        tz = detectTimeZone( in, aLocale );
        if( tz.getRawOffset() == TimeZone.getDefault().getRawOffset() ) {
            tz = TimeZone.getDefault();
        }
        // remove all GMT thing...
        int start = in.indexOf( "GMT" );//$NXL-I18N$
        if( start >= 0 ) {
            in = in.substring( 0, start );
        }

        // this is borderline silly, as it seems quasi the same as date
        // parse code, and it might be reduced, is that is the case.

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone( tz );

        start = 0;
        StringCharacterIterator sci = new StringCharacterIterator( in );
        for( char c = sci.first(); c != CharacterIterator.DONE; c = sci.next() ) {
            if( Character.isDigit( c ) ) {
                if( inDigit == false ) {
                    inDigit = true;
                    start = sci.getIndex();
                }
                continue;
            }
            if( inDigit == true ) {
                inDigit = false;
                if( sci.getIndex() - start <= 6 ) {
                    try {
                        value = Integer.parseInt(
                                in.substring( start, sci.getIndex() ) );
                    } catch( NumberFormatException nfe ) {
                        throw new ParseException( in, sci.getIndex() );
                    }
                } else {
                    throw new ParseException( in, sci.getIndex() );
                }

                String key = htKEYS[ field++ ];
                if( key.equalsIgnoreCase( "month" ) && monthDetect ) {
                    key = htKEYS[ field++ ];
                }
                ht.put( key, new Integer( value ));
                if( field >= numberOfKeys ) {
                    break;
                }
            }
        }
        if( inDigit == true ) {
            if( field < numberOfKeys ) {
                if( sci.getIndex() - start <= 6 ) {
                    try {
                        value = Integer.parseInt(
                                in.substring( start, sci.getEndIndex() ) );
                    } catch( NumberFormatException nfe ) {
                        throw new ParseException( in, sci.getIndex() );
                    }
                } else {
                    throw new ParseException( in, sci.getIndex() );
                }
                String key = htKEYS[ field++ ];
                if( key.equalsIgnoreCase( "month" ) && monthDetect ) {
                    key = htKEYS[ field++ ];
                }
                ht.put( key, new Integer( value ));
            }
        }


        if( field < 3 && monthDetect == false ) {
            throw new ParseException( in, 0 );
        }
        Object y;
        y = ht.get( "year" );
        if( y == null ) {
            throw new ParseException(in, 0 );
        }
        int year = ((Integer)y).intValue();
        // quick and dirty.
        if( year < 100 ) {
            if( year < 0 ) {
                // forgetabotiddabout it.
                throw new ParseException(in, 0);
            }
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd", aLocale );//$NXL-I18N$
            Date centuryStartDate = sdf.get2DigitYearStart();
            Calendar cdr =  sdf.getCalendar();
            cdr.setTime( centuryStartDate );
            int centuryBoundary = cdr.get( Calendar.YEAR );
            if( year + 1900  - centuryBoundary < 0 ) {
                year += 2000;
            } else {
                // this loose parsing test of year will probably
                // eventually blow up some system.

                year += 1900;
            }
        } else if( year > 9999 ) {
            throw new ParseException( in, 0 );
        }
        y = ht.get( "month" );//$NXL-I18N$
        if( y == null ) {
            throw new ParseException( in, 0 );
        }
        gc.set( year, 1, 1 );
        int month = ((Integer)y).intValue();
        month -= 1;
        if( month > gc.getActualMaximum( GregorianCalendar.MONTH ) ) {
            throw new ParseException( in, 0 );
        }
        y = ht.get( "day" );
        if( y == null ) {
            throw new ParseException( in, 0 );
        }
        int day = ((Integer)y).intValue();
        gc.set( year, month, 1 );
        if( day > gc.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) ) {
            throw new ParseException( in, 0 );
        }
        int hour = 0, sec = 0, msec = 0, min = 0;
        if( ht.containsKey("hour")  ) {//$NXL-I18N$
            y = ht.get("hour");//$NXL-I18N$
            hour = ((Integer) y).intValue();
            // we got an hour. AM/PM makes a difference.
            if( hour > 24 ) {
                throw new ParseException( in, 0 );
            }
            if( hour < 12 && hour > 0 ) {
                DateFormatSymbols dfx = new DateFormatSymbols( aLocale );
                String[] AmPmStrings = dfx.getAmPmStrings();
                if( AmPmStrings.length > 1 
                        && AmPmStrings[ 1 ].length() > 0 ) {
                    // contains "PM"
                    if( in.indexOf( AmPmStrings[ 1 ] ) != -1 ) {
                        hour += 12;
                    }
                }
            }
        }
        if( ht.containsKey("minute") ) {//$NXL-I18N$
            y = ht.get( "minute" );//$NXL-I18N$
            min = ((Integer)y).intValue();
            if(( min > 59 ) || ( min < 0 ) ) {
                throw new ParseException( in, 0 );
            }
        }

        if( ht.containsKey("sec") ) {//$NXL-I18N$
            y = ht.get( "sec" );//$NXL-I18N$
            sec = ((Integer)y).intValue();
            if(( sec > 59 ) || ( sec < 0 ) ) {
                throw new ParseException( in, 0 );
            }
        }
        if( ht.containsKey("msec") ) {//$NXL-I18N$
            y = ht.get( "msec" );//$NXL-I18N$
            msec = ((Integer)y).intValue();
            if( msec > 999 ) {
                throw new ParseException( in, 0 );
            }
        }

        gc.set( year, month, day, hour, min, sec );
        gc.set( Calendar.MILLISECOND, msec );
        return gc.getTime();
    }

    private static TimeZone detectTimeZone( String in, Locale aLoc ) {
        TimeZone returnThis;
        in = in.trim();
        in = in.toUpperCase( aLoc );

        // preliminary test -- GMT+X is the usual signal.
        int plusMark = in.indexOf( "GMT+" );// don't translate.//$NXL-I18N$
        if( plusMark == -1 ) {//$NXL-I18N$
            plusMark = in.indexOf( "GMT-" );//$NXL-I18N$
        }

        if( plusMark == -1 ) {
            DateFormatSymbols dfs = new DateFormatSymbols( aLoc );
            String[][] zStrs = dfs.getZoneStrings();
            for( int z = 0; z < zStrs.length; z++) {
                String[] zones = zStrs[ z ];
                for( int y = 0; y < zones.length; y++) {
                    // what we really seek in-fact, is the DST/ST time zone. There
                    // is a fair chance of the "real" time zone being a few items
                    // up the list, and the identified "current" time zone being
                    // nearly 20 items down. Consider the Eastern US time zone:
                    // In the US/English localized environment, the
                    // standard time zone will be returned prior to the dst
                    // time zone. Be aware
                    // that this might prove to be an incorrect time zone.

                    if(( in.lastIndexOf( zones[ y ] ) > 0 )) {
                        // check to see if it is real....
                        returnThis = TimeZone.getTimeZone( zones[ y ] );
                        if(( returnThis.getID().equals( "GMT" )) && //$NXL-I18N$
                           ((( ( zones[y].compareToIgnoreCase("GMT"))  != 0 ) &&  //$NXL-I18N$
                            (( zones[y].compareToIgnoreCase( "UTC" ))!=0)))) { //$NXL-I18N$

                            // we searched for "GMT" and got the "GMT" default
                            // time zone, and zone.getDefault[y] was otherthan "GMT" ...
                            // this means we found a dud. go with the
                            // default TimeZone.
                            returnThis = TimeZone.getDefault();
                        }
                        return returnThis;
                    }
                }
            }
            return TimeZone.getDefault();
        } else {
            return returnThis = TimeZone.getTimeZone( in.substring( plusMark ));
        }
    }

    // Replaces the first month name found with its value (1 - 12),
    // surrounded by spaces. Returns the input if no month name is found.

    public static String replaceMonthWithValue( String input, Locale l ) {

        DateFormatSymbols dfs = new DateFormatSymbols( l );
        String[] longMonthNames = dfs.getMonths();
        String[] shortMonthNames = dfs.getShortMonths();
        StringBuffer sb = new StringBuffer( input );
        int location = -1;

        for( int x = 0; x < longMonthNames.length; x++) {
            if(( longMonthNames[ x ] == null ) || ( longMonthNames[ x ].length() == 0 )) {
                break;
            }
            location = input.indexOf( longMonthNames[ x ] );
            if( location >= 0 ) {
                sb.delete( location, location + longMonthNames[ x ].length() );
                sb.insert( location, ' ' );
                sb.insert( location, x + 1 );
                sb.insert( location, ' ' );
                return sb.toString();
            }
            location = input.indexOf( shortMonthNames[ x ] );
            if( location >= 0 ) {
                sb.delete( location, location + shortMonthNames[ x ].length() );
                sb.insert( location, ' ' );
                sb.insert( location, x + 1 );
                sb.insert( location, ' ' );
                return sb.toString();
            }
        }
        return input;
    }

    // returns a integer[3] array. the first element holds the month (1 - 12),
    // the second the start of the month name,
    // the third the end of the month name.

    public static int[] getMonthValue( String input, Locale aLocale ) {
        //
        // Short month names may be numeric.
        // If they are in use, I have to avoid the search of them.
        DateFormatSymbols dfs = new DateFormatSymbols( aLocale );
        String[] longMonthNames = dfs.getMonths();
        String[] shortMonthNames = dfs.getShortMonths();

        int[] retValues = { -1, -1, -1 };
        // month is 1 - 12.
        boolean ignoreShortNames = false;
        int monthValue;
        try {
            monthValue = Integer.parseInt( shortMonthNames[ 0 ] );
            if( monthValue == 1 ) {
               ignoreShortNames = true;
            } else {
                // leave the integer alone. It is not "1"
            }
        } catch( NumberFormatException nfe ) {
            // leave the ignoreShortNames as is.
        }
        for( int x = longMonthNames.length - 1; x >= 0; x--) {
            if(( longMonthNames[ x ] == null ) || ( longMonthNames[ x ].length() == 0 )) {
                continue;
            }
            retValues[ 1 ] = input.indexOf( longMonthNames[ x ] );
            if( retValues[ 1 ] >= 0 ) {
                retValues[ 0 ] = x + 1; // 1 - 12, not 0 - 11.
                retValues[ 2 ] = retValues[ 1 ] + longMonthNames[ x ].length() - 1;
                return retValues;
            }
            if( ignoreShortNames == false ) {
                retValues[ 1 ] = input.indexOf( shortMonthNames[ x ] );
                if( retValues[ 1 ] >= 0 ) {
                    retValues[ 0 ] = x + 1; // 1 - 12, not 0 - 11.
                    retValues[ 2 ] = retValues[ 1 ] + shortMonthNames[ x ].length() - 1;
                    return retValues;
                }
            }
        }
        retValues[ 1 ] = -1;
        return retValues;
    }

    /** If not found, returns -1. **/

    public static Integer getMonthFromName( String name,  Locale l ) {
        DateFormatSymbols dfs = new DateFormatSymbols( l );
        String[] longMonthNames = dfs.getMonths();
        String[] shortMonthNames = dfs.getShortMonths();
        for( int x = 0; x < longMonthNames.length; x++) {
            if( longMonthNames[ x ].equalsIgnoreCase( name )) {
                return new Integer( x + 1 );
            }
            if( shortMonthNames[ x ].equalsIgnoreCase( name )) {
                return  new Integer( x + 1 );
            }
        }
        return new Integer( -1 );
    }

    /**
     * processString. This is a wrapper to do exception handling.
     * @param input
     * @param processor
     * @return Date
     * @throws ParseException
     */
    private static Date processString(
            String input,
            SimpleDateFormat processor)
            throws ParseException {

        if ((input == null) || (input.length() == 0)) {
            return (null);
        }
        if (processor == null) {
            return (null);
        }

        ParsePosition pp = new ParsePosition(0);
        Date d = null;
        processor.setLenient( false );
        d = processor.parse(input, pp);

        if (pp.getIndex() == 0 || d == null) {
            throw new ParseException(input, pp.getIndex());
        } else if (pp.getIndex() < input.length()) {
            throw new ParseException(input, pp.getIndex());
        }
        return d;
    }
    /**
     * Check for date absurdities. Possible return codes are OKAY, MONTH_ERROR,
     * DAY_ERROR, YEAR_ERROR and NULL_ERROR.
     * @param d is a Date object.
     * @return an int that indicates a possible error. NULL_ERROR if d is null.
     */
    public static final int OKAY = 0;
    public static final int MONTH_ERROR = 1;
    public static final int DAY_ERROR = 2;
    public static final int YEAR_ERROR = 3;
    public static final int NULL_ERROR = -1;
    public static final int YMD_PATTERN = 1;
    public static final int MDY_PATTERN = 2;
    public static final int DMY_PATTERN = 3;

    private static int checkForAbsurdities( Date d ) {
        if( d == null ) {
            return NULL_ERROR;
        }

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime( d );
        int year = gc.get( Calendar.YEAR );
        int month = gc.get( Calendar.MONTH );
        int day = gc.get( Calendar.DAY_OF_MONTH );
        int daysInMonth = gc.getActualMaximum( Calendar.DAY_OF_MONTH );
        int monthsInYear = gc.getActualMaximum( Calendar.MONTH );
        if( year < 100 ) {
            return YEAR_ERROR;
        }
        if( month > 12 ) {
            // there is one month screwup in Java:
            // 00 is the 12th month of the immediately preceding year.
            // 13 is the 1st month of the immediately following year.
            // else, it starts to overflow from the 1st of the year.
            return MONTH_ERROR;
        }
        if( day > 31 || day > daysInMonth ) {
            //day or days in current month...
            return DAY_ERROR;
        }
        if( month > monthsInYear ) {
            return MONTH_ERROR;
        }
        return OKAY;
    }
    /**
     * Return a GMT Date for a valid string representation of
     * a date
     * @param d is a string representing a date.
     * @throws ParseException if the string is unparseable as a date.
     * @return a Date object.
     */
    public static Date getGmtDate( String d ) throws ParseException {
        ParsePosition pp = null;
        Date result = null;
        if( d == null ) {
            throw new ParseException(d, -1);//$NXL-I18N$
        }
        d = d.trim();
        String[] patterns = nxlRB.getStringArray("invariantGmtPatternsNXL");

        TimeZone tz = TimeZone.getTimeZone( "GMT" );

        for( int count = 0; count < patterns.length; count++) {
            DEBUG.println( "trying pattern " + patterns[ count ]);//$NXL-I18N$
            SimpleDateFormat sdf =
                new SimpleDateFormat( patterns[ count ], new Locale( "", "" ));//$NXL-I18N$
            sdf.setTimeZone( tz );
            sdf.setLenient( false );
            pp = new ParsePosition(0);
            result = sdf.parse( d, pp );
            if( pp.getErrorIndex() == -1 ) {
                break;
            }
            DEBUG.println( "non-lenient " + pp.getErrorIndex() );//$NXL-I18N$
            pp = new ParsePosition(0);
            sdf.setLenient( true );
            result = sdf.parse( d, pp );
            if(( pp.getErrorIndex() == -1 ) || ( result != null )) {
                break;
            }
            DEBUG.println( "Lenient parse " + pp.getErrorIndex() );//$NXL-I18N$
        }
        if( result == null ) {
            DEBUG.println( "DateUtils: getGmtDate: parse error: "//$NXL-I18N$
               + d + " " + pp.getErrorIndex());//$NXL-I18N$
            throw new ParseException( "", pp.getErrorIndex() );//$NXL-I18N$
        }
        return result;
    }
    /**
     * Parse ISO-8601 strings to form a date.
     */

    public static Date parseIso8601Date( String date ) {
        Calendar cal = getCalendar( date );
        return cal.getTime();
    }

    private static boolean check( StringTokenizer st, String token ) {
        try {
            if( !st.nextToken().equals( token )) {
                return false;
            } else {
                return true;
            }
        } catch( NoSuchElementException ex ) {
            return false;
        }
    }

    private static Calendar getCalendar( String isodate ) {
        StringTokenizer st = new StringTokenizer( isodate, "-T:.+Z", true ); //$NXL-I18N$
        Calendar calendar = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ));
        calendar.clear();
        try {
            if( !st.hasMoreTokens() ) {
                return calendar;
            }
            int year = Integer.parseInt( st.nextToken()); //year
            calendar.set( Calendar.YEAR, year );
            if( !check( st, "-" )) {
                return calendar;
            }
            if( !st.hasMoreTokens() ) {
                return calendar;
            }
            int month = Integer.parseInt( st.nextToken()) - 1;
            calendar.set( Calendar.MONTH, month );
            if( !check( st, "-" )) {
                return calendar;
            }
            if( !st.hasMoreTokens() ) {
                return calendar;
            }
            int day = Integer.parseInt( st.nextToken());
            calendar.set( Calendar.DAY_OF_MONTH, day );
            if( !check( st, "T" ) || !st.hasMoreTokens() ) {
                calendar.set( Calendar.HOUR_OF_DAY, 0 );
                calendar.set( Calendar.MINUTE, 0 );
                calendar.set( Calendar.SECOND, 0 );
                calendar.set( Calendar.MILLISECOND, 0 );
                return calendar;
            }
            int hour = Integer.parseInt( st.nextToken());
            calendar.set( Calendar.HOUR_OF_DAY, hour );
            if( !check( st, ":" ) || !st.hasMoreTokens() ) {
                calendar.set( Calendar.MINUTE, 0 );
                calendar.set( Calendar.SECOND, 0 );
                calendar.set( Calendar.MILLISECOND, 0 );
                return calendar;
            }
            int minutes = Integer.parseInt( st.nextToken());
            calendar.set( Calendar.MINUTE, minutes );
            if( !st.hasMoreTokens() ) {
                return calendar;
            }
            String tok = st.nextToken();
            if( tok.equals( ":" )) {
                if( !st.hasMoreTokens() ) {
                    throw new InvalidDateException( isodate );
                }
                int secondes = Integer.parseInt( st.nextToken());
                calendar.set( Calendar.SECOND, secondes );
                if( !st.hasMoreTokens() ) {
                    return calendar;
                }
                tok = st.nextToken();
                if( tok.equals( "." )) {
                    String nt = st.nextToken();
                    while( nt.length() < 3 ) {
                        nt += "0";
                    }
                    nt = nt.substring( 0, 3 );
                    int millisec = Integer.parseInt( nt );
                    calendar.set( Calendar.MILLISECOND, millisec );
                    if( !st.hasMoreTokens() ) {
                        return calendar;
                    }
                    tok = st.nextToken();
                }
                else {
                    calendar.set( Calendar.MILLISECOND, 0 );
                }
            }
            else {
                calendar.set( Calendar.SECOND, 0 );
                calendar.set( Calendar.MILLISECOND, 0 );
            }
            if( !tok.equals( "Z" )) {
                if( !tok.equals( "+" ) && !tok.equals( "-" )) {
                    throw new InvalidDateException( isodate );
                }
                boolean plus = tok.equals( "+" );
                if( !st.hasMoreTokens() ) {
                    throw new InvalidDateException( isodate );
                }
                int tzhour = Integer.parseInt( st.nextToken());
                int tzmin = 0;
                if( !check( st, ":" ) || !st.hasMoreTokens() ) {
                    throw new InvalidDateException( isodate );
                }
                tzmin = Integer.parseInt( st.nextToken());
                if( plus ) {
                    calendar.add( Calendar.HOUR, -tzhour );
                    calendar.add( Calendar.MINUTE, -tzmin );
                }
                else {
                    calendar.add( Calendar.HOUR, tzhour );
                    calendar.add( Calendar.MINUTE, tzmin );
                }
            }
            return calendar;
        }
        catch( NumberFormatException ex ) {
            throw new InvalidDateException( isodate );
        }
    }

    public static Date get8601Date( String d ) throws ParseException {
        if( d == null ) {
            throw new ParseException( d, -1 );
        }
        d = d.trim();
        TimeZone tz = TimeZone.getTimeZone( "GMT" );//$NXL-I18N$

        SimpleDateFormat sdf = new SimpleDateFormat( nxlRB.getString("iso8601DatePatternNXL"),//$NXL-I18N$
                new Locale( "", "" ));//$NXL-I18N$

        sdf.setTimeZone( tz );
        ParsePosition pp = new ParsePosition(0);
        sdf.setLenient( false );

        Date result = sdf.parse( d, pp );

        if( pp.getIndex() == 0 ) {
            sdf.setLenient( true );

            result = sdf.parse( d, pp );
            if( result == null ) {
                throw new ParseException( "", pp.getErrorIndex() );
            }
        }
        return result;
    }

    public static String badGetGmtDateString( Date d ) {

        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat( nxlRB.getString("invariantGmtDatePatternNXL"),
            new Locale( "", "") );//$NXL-I18N$
        return sdf.format( d );
    }
    /**
     * Get all of the tz names for a particular tz offset.
     * @param rawoffset the timezone offset in wholehours from GMT
     * @return an array of Strings representing the available tz names.
     */

    public static String[] getTZNames( int rawoffset ) {
        if(( rawoffset > 25 ) || ( rawoffset < -25 )) {
            throw new IllegalArgumentException();
        }
        // TimeZone expects the offset in milliseconds.
        return TimeZone.getAvailableIDs( rawoffset * 60 * 60 * 1000 );
    }

    /*
     * Return a localized day name.
     * @param dayNumber 1 - 7, corresponding to the day of week.
     * @param loc the locale; null uses the default locale.
     */
    public static String getLocalDayName( int dayNumber, Locale loc ) {
        if( dayNumber < 1 || dayNumber > 7 ) {
            throw new IllegalArgumentException();
        }
        if( loc == null ) {
            loc = Locale.getDefault();
        }
        SimpleDateFormat sdf = new SimpleDateFormat( "EEEE", loc );
        Calendar c = GregorianCalendar.getInstance();
        c.setTime( new Date());
        while( c.get( Calendar.DAY_OF_WEEK ) != dayNumber ) {
            c.roll( Calendar.DAY_OF_MONTH, true );
        }
        return sdf.format( c.getTime());
    }

    public static String getLDMLDayName( int dayNumber ) {
        switch( dayNumber ) {
            case 1: return "Sun";
            case 2: return "Mon";
            case 3: return "Tue";
            case 4: return "Wed";
            case 5: return "Thu";
            case 6: return "Fri";
            case 7: return "Sat";
            default: throw new IllegalArgumentException();
        }
    }


    /**
     * getCalendarValues. This method returns information from a calendar that
     * is constructed from a "real" date. The date is given a field:
     * <br>
     * <B>field 0: -</B> year <br>
     * <B>field 1: -</B> month ( 1 - 12 ) <br>
     * <B>field 2: -</B> day of month ( 1 - 31 ) <br>
     * <B>field 3: -</B> hour ( 0 - 23 ) <br>
     * <B>field 4: -</B> min ( 0 - 59 ) <br>
     * <B>field 5: -</B> sec ( 0 - 59 ) <br>
     * <B>field 6: -</B> msec ( 0 - 999 ) <br>
     * <B>field 7: -</B> TZ offset ( in milliseconds ). As the calendar is
     * <br>
     * TZ sensitive, this value is relative to the time and day of the calendar.
     * <br>
     * <B>field 8: -</B> DST offset ( in milliseconds, will be 0 on non DST
     * days
     * ). As the calendar is TZ sensitive to the DST effect, this will be
     * different for days and times of the year. <br>
     * <B>field 9: -</B> day of week ( Sunday - Saturday will return as 1 - 7
     * ) <br>
     * <B>field 10: -</B> week of year int index. <br>
     * <B>field 11: -</B> day of year int index. <br>
     * <B>field 12: -</B> the julian day. <br>
     * <B>field 13: -</B> the era ( such as AD ).<br>
     * <B>field 14: -</B> the first day of week.<br>
     * 
     * If calendarID is not a valid calendar ID, an
     * IllegalArgumentException is thrown.
     * @param d is a date to get values from. May be null for the current date.
     * @param calendarID is a calendar system representation.
     * @param locale is desired locale to get the information from.
     * May be null for default.
     * @param tz is the TZ to obtain the information from.
     *  May be null for default.
     * @returns an array of ints corresponding to field attributes.
     */
    public static int[] getCalendarValues( Date d, String calendarID,
            Locale locale, TimeZone tz ) {
        if( d == null ) {
            d = new Date();
        }
        if( calendarID == null ) {
            calendarID = CalendarFactory.getDefaultCalendarID();
        }
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        if( tz == null ) {
            tz =  TimeZone.getDefault();
        }

        int[] values = new int[ 15 ];
        if( ! CalendarFactory.isValidID( calendarID )) {
            throw new IllegalArgumentException();
        }

        com.ibm.icu.util.Calendar c;
        try {
            c = CalendarFactory.getICUInstance( calendarID, locale, tz );
        } catch( InstantiationException ix ) {
            DEBUG.println( "InstantiationException" );//$NXL-I18N$
            // returns a calendar of default type and value.
            c = com.ibm.icu.util.GregorianCalendar.
                getInstance( com.ibm.icu.util.TimeZone.getDefault(), locale );
        }
        c.setTime( d );
        values[ 0 ] = c.get( c.YEAR ); //year 0
        values[ 1 ] = c.get( c.MONTH ) + 1; // 1 - 12, not 0 - 11.
        values[ 2 ] = c.get( c.DATE ); // day of month 2
        values[ 3 ] = c.get( c.HOUR_OF_DAY ); //hour 3
        values[ 4 ] = c.get( c.MINUTE ); //min 4
        values[ 5 ] = c.get( c.SECOND ); //sec 5
        values[ 6 ] = c.get( c.MILLISECOND ); //msec 6
        values[ 7 ] = c.get( c.ZONE_OFFSET ); //tz offset 7
        values[ 8 ] = c.get( c.DST_OFFSET ); //dst offset in ms 8
        values[ 9 ] = c.get( c.DAY_OF_WEEK ); // note, 1 thru 7. 9
        values[ 10 ] = c.get( c.WEEK_OF_YEAR );// note, 1 thru 52 or 53. 10
        values[ 11 ] = c.get( c.DAY_OF_YEAR ); // 11
        values[ 12 ] = c.get( c.JULIAN_DAY ); // julian day 12
        values[ 13 ] = c.get( c.ERA ); //13
        values[ 14 ] = c.getFirstDayOfWeek(); //14
        DEBUG.println( "getCalendarValues: type: " + c );//$NXL-I18N$
        return values;
    }
}
