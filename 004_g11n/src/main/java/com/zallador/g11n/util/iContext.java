package com.zallador.g11n.util;

import com.ibm.icu.util.ULocale;
import com.zallador.g11n.text.CollatorFactory;
import com.zallador.g11n.text.wmCollator;
import com.zallador.g11n.ui.DEBUG;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Locale description kept in one map, INTERNAL_STORE, keyed by the k* field names. Simple fields
 * hold strings. The list-valued fields (extlang, variant, ext, collprops) hold a reference to the
 * matching m_ collection. The lazily built date and number format contexts are stored here as
 * well. The is*Set and has* methods test different things: some check a map key, others a
 * collection size. So every mutator must keep a key and its collection in step. An abstract
 * context ($user, $default, $null) keeps its key in the language field.
 */
public class iContext implements Cloneable, Serializable 
{
    
    /** Internal storage for all fields of this class. */
    private HashMap<String,Object> INTERNAL_STORE = new HashMap<String,Object>(8);
    
    /** This is a cache for date formatting objects */
    private HashMap<String,DateFormat> DATEFORMAT_STORE = new HashMap<String,DateFormat>(8);
    
    /** This is a cache for number formatting objects */
    private HashMap<String,NumberFormat> NUMBERFORMAT_STORE = new HashMap<String,NumberFormat>(8);
    
    /** This stores variants for several calls to getVariant. **/
    private HashMap<String,String> m_Variants = new HashMap<String,String>(2);
    
    /** This stores subtags for getSubLangs */
    private List<String> m_SubLangs = new ArrayList<String>();
    
    /** This stores extensions */
    private HashMap<String,String> m_Extensions = new HashMap<String,String>(5);
    
    /** This stores collation properties */
    private HashMap<String,String> m_CollationProps = new HashMap<String,String>(2);

    /** This is the list of currently supported locale codes */
    static List<String> m_supportedCodes = new ArrayList<String>();
    
	// for firing "property change" events
	private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    // collects the language codes of the available ICU locales
    static 
    {
        // Each available ICU locale contributes its language code, and duplicates are kept;
        // getDisplayName only asks whether a code is contained.
        ULocale[] locales = ULocale.getAvailableLocales();
        for (int i = 0; i < locales.length; i++) {
            m_supportedCodes.add(locales[i].getLanguage());
        }
    }
        

    /** Key for user level defaults -- "$user" */
    public static final String KEY_USER_DEFAULT =      "$user";
    /** Key for system level defaults -- "$default" */
    public static final String KEY_DEFAULT      =      "$default";
    /** Key for no defaults -- "$null"              */
    public static final String KEY_NEUTRAL_DEFAULT =   "$null";
    /** Internal key for locale with no symbolic name -- not for external use! -- "$concrete" */
    public static final String KEY_CONCRETE =          "$concrete";

    // private stuff for separators 
    private static final String SUBFIELD_SEPARATOR  = "_";
    /**
     * Joins the parts of the format cache keys built below.
     */
    private static final String FIELD_SEPARATOR = ":";
    
    // field names -- public for generic manipulations
    
    /** Name for Variant field */
    public static final String kVARIANT = "variant";
    /** Name for time zone field */
    public static final String kTZ  = "tz";
    /** Name for currency field */
    public static final String kCURRENCY = "currency";
    /** Name for encoding field */
    public static final String kENCODING = "encoding";
    /** Name for calendar field */
    public static final String kCALENDAR = "calendar";
    /** Name for collation field */
    public static final String kCOLLATOR = "collator";
    /** Name for language field */
    public static final String kLANGUAGE = "lang";
    /** Name for script field */
    public static final String kSCRIPT = "script";
    /** Name for region field */
    public static final String kREGION = "region";
    /** Name for extlang field */
    public static final String kEXTLANG = "extlang";
    /** Name for ext field */
    public static final String kEXTENSION = "ext";
    /** Name for collation properties field */
    public static final String kCOLLPROPS = "collprops";
    /** Name for date format field */
    public static final String kDateFormat = "dateformat";
    /** Name for number format field */
    public static final String kNumberFormat = "numberformat";
        
    /**
     * Creates an iContext for an unspecific user.
     */
    public iContext()
    {
        // The string constructor maps "$null" straight to the neutral abstract key.
        this(iContext.KEY_NEUTRAL_DEFAULT); // null-iContext...
    }
    
    /**
     * Creates an iContext from a Java Locale object.
     * @param p_Locale java.util.Locale
     */
    public iContext(java.util.Locale p_Locale) 
    {
        // Fields come from the JavaLocale conversion and then pass through copy(), which starts
        // from reset().
        copy(JavaLocale.toIContext(p_Locale));
    }
    
    /**
     * Copy constructor.
     */
    public iContext(iContext p_iContext)
    {
        // A null argument yields the neutral context, since copy() handles null.
        copy(p_iContext);
    }
    
    /**
     * Creates an iContext from language, script, region and variant identifiers.
     * Passing <code>null</code> for any field will result in removing the corresponding property.
     * 
     * @param p_lang  ISO language code
     * @param p_script  ISO script code
     * @param p_variant valide Java variant -- lower case
     * @param p_region  ISO country code
     */ 
    public iContext (String p_lang, String p_script, String p_variant, String p_region)
    {
        // Values are stored as given, bypassing the normalization and change events of
        // setLanguage, setRegion and setScript.
        reset();
        // null or neutral abstract key?
        if (p_lang==null && p_region == null && p_script == null && p_variant == null)
        {
            // All four null means the neutral abstract context; the ext entry below is still
            // added.
            INTERNAL_STORE.put(iContext.kLANGUAGE, KEY_NEUTRAL_DEFAULT);
        }
        if (p_lang !=null) 
        {
            INTERNAL_STORE.put(iContext.kLANGUAGE, p_lang);
        }
        if (p_region !=null) 
        {
            INTERNAL_STORE.put(iContext.kREGION, p_region);
        }
        if (p_script !=null) 
        {
            INTERNAL_STORE.put(iContext.kSCRIPT, p_script);
        }
        if (p_variant !=null) 
        {
            // The variant is kept as an extension whose key equals its value, not in m_Variants,
            // so hasVariants() stays false.
            m_Extensions.put(p_variant,p_variant);
        }
        // Stored unconditionally, so the ext key exists even when no variant was given and the map
        // is empty.
        INTERNAL_STORE.put(kEXTENSION, m_Extensions);
      
    }

    // reset fields
    private void reset()
    {
        // Every collection is replaced by a new object rather than cleared, so maps referenced
        // elsewhere are left untouched.
        INTERNAL_STORE = new HashMap<String,Object>(8);
        DATEFORMAT_STORE = new HashMap<String,DateFormat>(8);
        NUMBERFORMAT_STORE = new HashMap<String,NumberFormat>(8);
        m_Extensions = new HashMap<String,String> (2); 
        m_Variants = new HashMap<String,String>(2);
        m_SubLangs = new ArrayList<String>();
        m_CollationProps = new HashMap<String,String>(2);
	}
    
    // private internal copy routine...
    private void copy(iContext p_ic)
    {
        // Starts from empty fields, so nothing of the previous state survives the copy.
        reset(); 
        if (p_ic == null)
        {
             reset();
             // A null source yields the neutral abstract context.
             INTERNAL_STORE.put(iContext.kLANGUAGE, KEY_NEUTRAL_DEFAULT);
             return; 
        }
        // Copies the source's plain entries; the loops below re-add the contents of the
        // list-valued fields into this instance's own collections.
        INTERNAL_STORE.putAll(p_ic.INTERNAL_STORE);
        if (INTERNAL_STORE.containsKey(kEXTLANG)) INTERNAL_STORE.put(kEXTLANG, m_SubLangs);
        if (INTERNAL_STORE.containsKey(kVARIANT)) INTERNAL_STORE.put(kVARIANT, m_Variants);
        if (INTERNAL_STORE.containsKey(kEXTENSION)) INTERNAL_STORE.put(kEXTENSION, m_Extensions);
        if (INTERNAL_STORE.containsKey(kCOLLPROPS)) INTERNAL_STORE.put(kCOLLPROPS, m_CollationProps);
        // The format contexts are copied as well, so pattern changes on the copy stay off the source.
        if (p_ic.isDateFormatContextSet())
        {
            DateFormatContext d = (DateFormatContext) p_ic.INTERNAL_STORE.get(kDateFormat);
            DateFormatContext dc = DateFormatContext.getDateFormatContext(d.getLocale());
            for (int s = DateFormatContext.FULL; s <= DateFormatContext.SHORT; s++)
            {
                dc.setDatePattern(s, d.getDatePattern(s));
                dc.setTimePattern(s, d.getTimePattern(s));
            }
            dc.setDateTimeOrder(d.getDateTimeOrder());
            dc.setTimeZone(d.getTimeZone());
            INTERNAL_STORE.put(kDateFormat, dc);
        }
        if (p_ic.isNumberFormatContextSet())
        {
            NumberFormatContext n = (NumberFormatContext) p_ic.INTERNAL_STORE.get(kNumberFormat);
            NumberFormatContext nc = NumberFormatContext.getNumberFormatContext(n.getLocale());
            nc.setDecimalFormatSymbols((DecimalFormatSymbols) n.getDecimalFormatSymbols().clone());
            for (int s = NumberFormatContext.NUMBERSTYLE; s <= NumberFormatContext.PERCENTSTYLE; s++)
                nc.setPattern(s, n.getPattern(s));
            INTERNAL_STORE.put(kNumberFormat, nc);
        }
        if (p_ic.hasSubLangs()) 
        {
            Iterator sl = p_ic.getSubLangs(); 
            while (sl.hasNext())
            {
                this.setField(iContext.kEXTLANG, (String)sl.next());
            }
        }
        if (p_ic.hasVariants()) 
        {
            Iterator sl = p_ic.getVariants(); 
            while (sl.hasNext())
            {
                this.setField(iContext.kVARIANT, (String)sl.next()); 
            }
        }
        if (p_ic.hasExtensions()) 
        {
           Iterator sl = p_ic.getExtensions(); 
           while (sl.hasNext())
           {
               String aKey = (String) sl.next() ;
               this.addExtension(aKey, p_ic.getExtension(aKey)); 
           }
        }
        if (p_ic.hasCollationProperties()) 
        {
            Enumeration el = p_ic.getCollationProperties();
            while (el.hasMoreElements())
            {
		 		String key = (String)el.nextElement();
                this.addCollationProperty(key, p_ic.getCollationProperty(key));
            }
        }
    }
    
    /**
     * Tries to construct a locale from an RFC3066/CultureInfo/POSIX  string p_LocaleString,
     * or an abstract key, if p_LocaleString is one of iContext.KEY_USER_DEFAULT, 
     * iContext.KEY_DEFAULT, and iContext.KEY_NEUTRAL_DEFAULT. 
     * If p_LocaleString represents an RFC3066 string or an abstract key, a new iContext instance will be
     * created. Otherwise a POSIX interpretation of parameter p_LocaleString is tried.
     * If language is completely neutral, the field will be set to a neutral default. 
     * @param p_LocaleString POSIX/RFC 3066/abstract key/CultureInfo ID string
     * @see #iContext(String, String, String, String)
     * @see #iContext(Locale)
     * @see #iContext()
     * @see  #getRfc3066()
     * @see  #getPosix()
     */
    public iContext (String p_LocaleString)
    {
        reset();
        // null is read as the neutral key.
        if (p_LocaleString==null) p_LocaleString = KEY_NEUTRAL_DEFAULT;
        // The three abstract keys are matched exactly and leave every other field unset.
        if (p_LocaleString.equals(KEY_USER_DEFAULT))
        {
            INTERNAL_STORE.put(kLANGUAGE, KEY_USER_DEFAULT);
            return;
        }
        if (p_LocaleString.equals(KEY_NEUTRAL_DEFAULT))
        {
            INTERNAL_STORE.put(kLANGUAGE, KEY_NEUTRAL_DEFAULT);
            return;
        }
        if (p_LocaleString.equals(KEY_DEFAULT))
        {
            INTERNAL_STORE.put(kLANGUAGE, KEY_DEFAULT);
            return;
        }
         
        // is this our URN format?
        if (p_LocaleString.toLowerCase().startsWith("urn:icontext") )
        {
            // Formats are tried in a fixed order: URN (prefix checked ignoring case), CultureInfo,
            // POSIX, then language tag. Because CultureInfo comes first, a string it accepts is
            // never read as POSIX even if it contains '_' or '.'. An invalid calendar value in a
            // URN makes setCalendarID throw IllegalArgumentException out of this constructor.
            copy(parseURN(p_LocaleString));
        }
        // is this CultureInfo?
		else if ( wmCultureInfo.isMicrosoftSpecific(p_LocaleString)) 
		{
			this.copy(wmCultureInfo.toIContext(p_LocaleString));
            DEBUG.println("iContext: constructor: CultureInfo", 10);
		}
        // is this (most likely) POSIX?
        else if (( p_LocaleString.indexOf(SUBFIELD_SEPARATOR) != -1) 
                 ||
                 (p_LocaleString.indexOf(".") != -1))
        {
            copy(wmPosix.toIContext(p_LocaleString));
            DEBUG.println("iContext: constructor: POSIX", 10);
        }  
        else
        {
            try
            {
                LanguageTag tag = new LanguageTag(p_LocaleString);
                this.copy(tag.toIContext());
                DEBUG.println("iContext: (constructor): LanguageTag");
            }
            catch (ParseException pe)
            {
                // Unparsable input does not throw; it becomes the neutral context.
                INTERNAL_STORE.put(iContext.kLANGUAGE, KEY_NEUTRAL_DEFAULT); 
                // p_LocaleString is just garbage...  
            }
        }
    }

    /**
     * Creates a copy of this Object.
     * @see Object#clone()
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen while the class implements Cloneable; the catch only satisfies the
            // checked exception.
            Error er = new InternalError("But we are cloneable!");
            er.fillInStackTrace(); 
            throw er;
        }
        
    }
    
    /**
     * Returns location information for the default locale.
     * @see java.util.Locale#getDefault()
     * @return default iContext
     */
    public static iContext getDefault()
    {
        // Follows the JVM default locale at the time of the call.
        return new iContext(java.util.Locale.getDefault());
    }
    
    /**
     * Returns location information for a completely neutral Locale.
     * @return neutral iContext
     */
    public static iContext getNeutral()
    {
        return new iContext();
    }
        
    /**
     * Returns the value for a given field.
     * @param field name of field (e.g., region), see iContext.k* constants.
     * @return the corresponding value 
     */
    public String getField(String field) 
    {
        // A null field gives null; an unknown field gives "" after a debug line.
        if (field==null) return null;
        if (field.equals(iContext.kLANGUAGE)) return this.getLanguage();
        if (field.equals(iContext.kEXTLANG))
        {
            // Each sub-language is followed by ';', e.g. "a" and "b" give "a;b;", and none gives
            // "".
            StringBuffer sb = new StringBuffer();
            Iterator iter = getSubLangs();
            while (iter.hasNext())
            {
                sb.append((String)iter.next()); 
                sb.append(";"); 
            }
            return sb.toString();
        }
            
        if (field.equals(iContext.kSCRIPT)) return this.getScript(); 
        if (field.equals(iContext.kREGION)) return this.getRegion();
        if (field.equals(iContext.kVARIANT)) return this.getVariant();
        if (field.equals(iContext.kEXTENSION))
        { 
            // Extensions work differently: the keys are listed
            StringBuffer sb = new StringBuffer(); 
            // Only the extension keys are listed, each followed by ';'; values are read with
            // getExtension.
            Iterator iter  = getExtensions();
            while (iter.hasNext())
            {
                sb.append((String)iter.next()); 
                sb.append(";");
            }

            return sb.toString();
        }
        // For an unset time zone or currency these return derived defaults, not "".
        if (field.equals(iContext.kTZ)) return this.getTimeZoneID();
        if (field.equals(iContext.kCURRENCY)) return this.getCurrency();
        if (field.equals(iContext.kCOLLATOR)) return this.getCollatorID();

        if (field.equals(iContext.kENCODING)) return this.getEncoding();
        if (field.equals(iContext.kCALENDAR)) return this.getCalendarID();
		DEBUG.println(field);
        return "";
    }
    /**
     * Adds property change listener for changes in language, region, variant,
     * timezone, encoding and currency.
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        changes.addPropertyChangeListener(l);
    }
    /**
     * Removes property change listener for changes in language, region, variant,
     * timezone, encoding and currency.
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        changes.removePropertyChangeListener(l);
    }

    /**
     * Sets the value for a given field.
     * @param field name of field (e.g., region), see iContext.k* constants.
     * @param value corresponding value 
     */
    public void setField(String field, String value)
    {
        // A null field is ignored; an unknown field only produces a debug line.
        if (field == null) return;
        if (field.equals(iContext.kLANGUAGE)) 
        {
            this.setLanguage(value); 
        }
        else if (field.equals(iContext.kEXTLANG))
        {
            // extlang and variant append rather than replace, so repeated calls accumulate.
            this.addSubLang(value); 
        }
        else if (field.equals(iContext.kSCRIPT))
        {
            this.setScript(value); 
        }
        else if (field.equals(iContext.kREGION))
        {
            this.setRegion(value); 
        }
        else if (field.equals(iContext.kVARIANT))
        {
            this.addVariant(value); 
        }
        else if (field.equals(iContext.kEXTENSION))
        {
            // An extension set through this path uses the value as both key and value.
            this.addExtension(value,value); 
        }
        else if (field.equals(iContext.kTZ))
        { 
            this.setTimeZone(value);
        }
        else if (field.equals(iContext.kCURRENCY))
        {
            this.setCurrency(value); 
        }
        else if (field.equals(iContext.kCOLLATOR)) this.setCollatorID(value);
        else if (field.equals(iContext.kENCODING))
        {
            this.setEncoding(value); 
        }
        else if (field.equals(iContext.kCALENDAR))
        {
            this.setCalendarID(value); 
        }
        else 
        {
			DEBUG.println("%%%%" + field + " " + value);
        }
        return;
    }
    
    //****************************************************************

    /**
     * Sets the region for this iContext instance - either as ISO 3166 code,
     * UN M49 code, or as free string, which is automatically converted into the ISO
     * format, it its content matches one of the ISO Strings.
     * If region code is <code>null</code> or the empty string "",
     * the region field is deleted.
     * @param p_sRegion region code
     */
    public void setRegion(String p_sRegion) 
    {
        // The old value is "" when unset. PropertyChangeSupport fires nothing when old and new are
        // equal and non-null, so setting the same region again is silent.
        String old = this.getRegion(); 
        if (p_sRegion == null || p_sRegion.equals(""))
        {
            INTERNAL_STORE.remove(kREGION);
            changes.firePropertyChange(iContext.kREGION,old,""); 
            return;
        }
        // A code the ISO 3166 normalizer recognizes is first mapped through UNM49.getCorrectCode
        // and normalized again. Anything else, valid UN M49 or not, is stored unchanged.
        if ((iso3166.normalize(p_sRegion) != null) &&
                (iso3166.normalize(p_sRegion).length()>0))
        {
            p_sRegion = UNM49.getCorrectCode(p_sRegion);
            p_sRegion = iso3166.normalize(p_sRegion);
            INTERNAL_STORE.put(iContext.kREGION, iso3166.normalize(p_sRegion));
        }
        else if (UNM49.valid(p_sRegion))
        {
            INTERNAL_STORE.put(iContext.kREGION, p_sRegion);
        }
        else INTERNAL_STORE.put(iContext.kREGION, p_sRegion);
        changes.firePropertyChange(iContext.kREGION,old,this.getRegion()); 
        return;
    }
    
    
    
    /** Returns the region code for this locale. If the region code is
    * not set, the empty string "" is returned.
    * @return the country/region code. The default setting <code>isRegionSet()</code>
    *         tells whether an explicit region has been set. 
    */
    public String getRegion() 
    { 
        String region = (String) INTERNAL_STORE.get(iContext.kREGION);
        return region!=null ? region : "";
	 }
    
    /** Returns the ISO 3166 two letter country code for this Locale, if this iContext object was created 
	 * by a valid country specification of this kind (e.g., <code>new iContext("fr", "ca")</code>. 
	 * In all other cases, the empty string "" is returned.
	 * 
     * @see iso3166#getCode(String)
     *
     * @return ISO 3166 country code or an empty String, if there is no country specification of this kind. 
     */  
    public String getISOCountry() {
        return iso3166.getCode(getRegion());
    }

    /**
     * Returns the ISO 3166 three letter country code for this Locale. Returns the empty String "" if field is not set.
     * @see iso3166#getCode(String)
     * @return ISO 3166 country code or an empty String, if there is no country specification of this kind. 
     */
    public String getISOCountry3() {
        return iso3166.getCode3(getRegion());
    }
  
    /** 
     * Returns the name of this locale's country, localized to inLocale. Returns 
     * the empty String "" if field is not set.
     * @see #getDisplayLanguage
     * @see #getDisplayName
     * @see iso3166#getDisplayName(String, Locale)
     */
    public String getDisplayCountry(Locale inLocale) {
	    return iso3166.getDisplayName(getRegion(), inLocale);
    }
    /**
     * Returns the name of this locale's language, localized to inLocale. If language is not set, the empty String is returned.
     * @see #getDisplayCountry
     * @see #getDisplayName
     * @see iso639#getDisplayName(String, Locale)
     */
    public String getDisplayLanguage(Locale inLocale) {
        return iso639.getDisplayName(getLanguage(), inLocale);
    }
    /**
     * Returns a name for the locale that is appropriate for display to the
     * user. For example, if "en_US" is locale, this method will
     * return "English (United States)" if  inLocale is Locale.US, and 
     * "Englisch (Vereinigte Staaten von Amerika" if inLocale is Locale.GERMANY. 
     * The displayed name will try to identify the language, country and possible
     * variant of this locale in the following order: language (country,variant).
     * If the display language of  the inLocale Object is unknown, also US English (U.S.A.) will be used. 
    */
    public String getDisplayName(Locale inLocale)
    {


        // A display locale whose language is not among the ICU codes falls back to Locale.US; an
        // empty language passes through unchanged.
        if ((inLocale.getLanguage().length() > 0)
        && !m_supportedCodes.contains(inLocale.getLanguage())) 
        {
            inLocale = Locale.US;
        }
        // Abstract contexts report "" as language, so their display name is built from region and
        // variant only.
        ULocale locale = new ULocale(getLanguage(), getRegion(), getVariant());
        return locale.getDisplayName(ULocale.forLocale(inLocale)).trim();
    }

    /** Returns the display name of the variant, localized to inLocale. See getDisplayName(Locale). */
    protected String getDisplayVariant(Locale inLocale)
    {
        // "en" is a placeholder language so that the ULocale has one; only the variant's display
        // name is read.
        ULocale locale = new ULocale("en",  "",  getVariant());
        return locale.getDisplayVariant(ULocale.forLocale(inLocale));
    }
    
    /**
     * Returns <code>true</code> if this locale does not contain a (non-empty string) region code, <code>false</code>
     * otherwise.
     * @return <code>true</code>, iff no (non-empty string) country code has been set
	 * @see #isRegionSet()
     */
    public boolean isCountryNeutral() {
        return !isRegionSet();
    }
    
    /**
     * Returns <code>true</code>, iff a region entry exists.
     * @see #setRegion(String)
     */
    public boolean isRegionSet() {
        return INTERNAL_STORE.containsKey(kREGION) ;
    }

    //****************************************************************
   
    /**
     * Sets the language for this iContext instance. It is expected to already be in ISO format - but you can also pass strings,
     * which can be partially matched into valid ISO codes. Unknown strings will not be changed.
     * If language code is <code>null</code> or the empty string, the language field will be removed.
     * 
     * @param p_sLanguage language code
     */ 
    public void setLanguage(String p_sLanguage)
    {
        // Read through getLanguage, so the old value is "" for abstract contexts.
        String old = this.getLanguage(); 
        if (p_sLanguage == null || p_sLanguage.length() == 0)
        {
            INTERNAL_STORE.remove(kLANGUAGE);              
            changes.firePropertyChange(iContext.kLANGUAGE,old,this.getLanguage()); 
            return;
        }
        // Abstract keys are matched ignoring case here and stored as passed, while isAbstract()
        // recognizes them only in their exact lower-case spelling.
        if (isAbstractKey(p_sLanguage))
        {
            INTERNAL_STORE.put(kLANGUAGE, p_sLanguage);
            changes.firePropertyChange(iContext.kLANGUAGE,old,this.getLanguage()); 
            return; 
        }
        // Unrecognized strings are kept verbatim rather than rejected.
        if (iso639.normalize(p_sLanguage) != null)
        {
            INTERNAL_STORE.put(iContext.kLANGUAGE, iso639.normalize(p_sLanguage));
        }
        else
        {
          INTERNAL_STORE.put(iContext.kLANGUAGE, p_sLanguage);  
        }
        changes.firePropertyChange(iContext.kLANGUAGE,old,this.getLanguage()); 
        return;
   }
   
    /** Returns the language code for this iContext. Note that this is
    * never null. If the field is not set, an empty string is returned.
    * If set to an abstract key (neutral, user, server-default), the empty String is returned. 
    * @return the language code, or an empty string, if unset or an
    * abstract key was manually set (e.g., by iContext(KEY_USER_DEFAULT)). 
    */
    
    public String getLanguage() 
    {
        String sLanguage = (String) INTERNAL_STORE.get(kLANGUAGE); 
        // The abstract key lives in the language field but is hidden here, so abstract and unset
        // both read as "".
        if (isAbstract() || sLanguage == null) return "";
        return sLanguage;
    }
    
    /**
    * Gets the two letter language code for this locale. 
    * If field is empty or an abstract key was set , this will return the empty String "".
    * @see iso639#getCode
    * @return the 2-letter language code. 
    */
    public String getISOLanguage()
    {
        if (isAbstract()) return "";
        return iso639.getCode(getLanguage()); 
    }
    
    /**
    * Gets the three letter language code for this locale. If field is
    * empty or an abstract key was set , this will return the empty
    * String "". 
    * @see iso639#getCode3
    * @return the 3-letter language code. 
    */
    public String getISOLanguage3()
    {
        if (isAbstract()) return "";
        return iso639.getCode3(getLanguage()); 
    }
    
    /**
     * Returns a boolean signalling if a language is present.
     * @return <code>true</code>, iff a well-defined language member was set.
     */
    public boolean isLanguageSet()
    {
        return  !getLanguage().equals("");
    }

    /**
     * Checks, if there are sublanguage (3066: extlang) entries
     * @return true, if there are extlang entries, false otherwise. 
     */
    public boolean hasSubLangs() 
    {
        return m_SubLangs.size()!=0;
    }
    
    /**
     * Returns the sub language codes for this iContext.
     * @return extlang iterator
     */
    public Iterator<String> getSubLangs()
    {
        return this.m_SubLangs.iterator();
    }

    /**
     * Adds an extlang field to the iContext.
     * @param extlang extlang
     */ 
    public void addSubLang(String  extlang)
    {
        // Duplicates are kept, unlike variants. The store key is added only once because it
        // references this same list.
        this.m_SubLangs.add(extlang); 
        if (!INTERNAL_STORE.containsKey(kEXTLANG))
        {
           INTERNAL_STORE.put(kEXTLANG, m_SubLangs);
        }
        return;
    }
    
    /**
     * Remove additional sub language codes
     * @param p_ExtLang
     * @return <code>true</code>, iff the sub language was present
     */
    public boolean removeSubLang(String p_ExtLang)
    {
        // List.remove drops only the first occurrence, so a duplicated sub-language is still
        // present after one call.
        if (m_SubLangs.contains(p_ExtLang))
        {
            m_SubLangs.remove(p_ExtLang);
            if ((m_SubLangs.size() == 0) && INTERNAL_STORE.containsKey(iContext.kEXTLANG))
            {
                INTERNAL_STORE.remove(iContext.kEXTLANG); 
            }
            return true;
        }
        return false; 
    }
    
    /**
     * Completely remove additional sub languages.
     */
    public void clearSubLangs()
    {
        // Replaces the list instead of clearing it.
        this.m_SubLangs = new ArrayList<String>();
        if (INTERNAL_STORE.containsKey(iContext.kEXTLANG))
            INTERNAL_STORE.remove(iContext.kEXTLANG);
    }

    //****************************************************************
   
    /**
     * Sets the Script for this iContext. Valid ISO 15924 script names are normalized.
     * If script code passed is <code>null</code> or the empty string, the field is removed.
     * @param p_sScript script code
     */ 
    public void setScript(String p_sScript)
    {
        String old = this.getScript(); 
        if (p_sScript == null || p_sScript.length() == 0)
        {
            INTERNAL_STORE.remove(iContext.kSCRIPT);              
            changes.firePropertyChange(iContext.kSCRIPT,old,this.getScript()); 
            return;
        }
        // Names that are not valid ISO 15924 are stored unchanged; getISOScript then reports "".
        if (iso15924.isValid(p_sScript))
            INTERNAL_STORE.put(iContext.kSCRIPT, iso15924.normalize(p_sScript));
        else INTERNAL_STORE.put(iContext.kSCRIPT, p_sScript);
        changes.firePropertyChange(iContext.kSCRIPT,old,this.getScript()); 
        return;
   }
      
    /**
     * Returns the script for this iContext.
     * @return the ISO name of the current script field set (or an empty String, "")
     */

    public String getScript()
    {
        if (INTERNAL_STORE.containsKey(iContext.kSCRIPT)) return (String)INTERNAL_STORE.get(iContext.kSCRIPT);
        return ""; 
    }
    
    /**
     * Checks, if the script field is set.
     * @return <code>true</code>, iff script is set
     */
    public boolean isScriptSet()
    {
        return INTERNAL_STORE.containsKey(kSCRIPT);  
    }
    
    /**
     * Gets the valid ISO 15924 script code for this locale or, if not set or non-valid, "".
     * @return the ISO 15924 script code. 
     */
    public String getISOScript()
    {
        if (iso15924.isValid(getScript())) return getScript();
        return "";
    }

    //****************************************************************
     
    /**
     * Removes all variants from this iContext.
     */
    public void clearVariants()
    { 
        m_Variants.clear();
        if (INTERNAL_STORE.containsKey(kVARIANT)) 
           INTERNAL_STORE.remove(kVARIANT); 
        return;
    }
    
    /**
     * Adds a variant string to this iContext. <code>null</code> or the empty
     * string are ignored.
     * @param p_sVariant variant
     */
    public void setVariant(String p_sVariant)
    {
        // Unlike addVariant, null and "" are ignored here.
        if (p_sVariant == null || p_sVariant.length() == 0)
        { 
            return; 
        }
        m_Variants.put(p_sVariant,p_sVariant);
        INTERNAL_STORE.put(kVARIANT, m_Variants); 
        return;
    }
    
    /**
     * Appends a further variant to this iContext. 
     * @param p_sVariant variant
     */
    public void  addVariant(String p_sVariant)
    {
        // Duplicates are ignored because each variant is keyed by itself.
        if (m_Variants.containsKey(p_sVariant)) return; 

         m_Variants.put(p_sVariant,p_sVariant); 
        INTERNAL_STORE.put(kVARIANT, m_Variants);
    }
    
    
    /** 
     * Returns the first variant for this iContext. To access more
     * than one variant, use getVariants().
     *
     * @see #hasVariants()
     * @see #getVariants()
     
     * @return If more than one variant is available, returns the first variant. 
     */

    public String getVariant()
    {
        // "First" means first in HashMap iteration order, not insertion order, so with several
        // variants the result is not tied to the order they were added.
        if (INTERNAL_STORE.containsKey(kVARIANT)) return m_Variants.get(m_Variants.keySet().iterator().next());
        return ""; 
    }
    
    /**
     * Returns an iterator over all variants, or, if the variant field
     * does not exist, <code>null</code>.
     * @return String iterator
     */
    public Iterator<String> getVariants()
    {
        // Returns null rather than an empty iterator; callers in this class check hasVariants()
        // first.
        if (!INTERNAL_STORE.containsKey(kVARIANT)) return null; 
        if (m_Variants.size()==0) return null;
        return m_Variants.values().iterator();
    }

    /**
     * Returns <code>true</code>, iff a variant field is set.
     */
    public boolean isVariantSet()
    {
        return m_Variants.size()!=0; 
    }
    
    /**
     * Checks, if there are variant entries
     * @return <code>true</code> if variants are present, otherwise <code>false</code>.
     */
    public boolean hasVariants() 
    {
        return m_Variants.size()!=0;
    }
    
    //****************************************************************
    
    /**
     * Sets the encoding for this iContext.
     * @param p_sEncoding encoding
     */
    public void setEncoding(String p_sEncoding)
    {
        String old = this.getEncoding();
        if (p_sEncoding == null || p_sEncoding.length() == 0)
        {
            // Removing the encoding fires no property change event, unlike setting one.
            INTERNAL_STORE.remove(kENCODING);
            return; 
        }
        INTERNAL_STORE.put(kENCODING, p_sEncoding);
        changes.firePropertyChange(iContext.kENCODING,old,this.getEncoding());
        return; 
   }
    
    /**
     * Returns the encoding for this iContext. If not set, returns the empty String, "".
     * @see #isEncodingSet 
     * @return the encoding.
     */
    public String getEncoding()
    {
        String encoding =  (String) INTERNAL_STORE.get(kENCODING);
        if (encoding == null)
            return "";
        return encoding; 
    }
    
    /**
     * Returns <code>true</code>, iff an encoding field is set
     */
    public boolean isEncodingSet()
    {
        return INTERNAL_STORE.containsKey(kENCODING); 
    }
    
    //****************************************************************
    
    /**
     * Sets the currency for this iContext.
     * Setting the empty String ("") will remove the field.
     * @param p_sCurrency currency
     */
    public void setCurrency(String p_sCurrency)
    {
        // The old value is read with region guessing and the new one without, so listeners may see
        // a region-derived currency as the old value.
        String old = this.getCurrency();
        if (p_sCurrency == null || p_sCurrency.length() == 0) 
        { 
            INTERNAL_STORE.remove(iContext.kCURRENCY); 
            changes.firePropertyChange(iContext.kCURRENCY,old,this.getCurrency(false));
            return;  
        }
        INTERNAL_STORE.put(kCURRENCY, p_sCurrency); 
        changes.firePropertyChange(iContext.kCURRENCY,old,this.getCurrency(false));
        return;
    }
    
    /**
     * Returns a boolean signalling if a currency is present.
     * @return <code>true</code>, iff a currency value exists.
     */
    public boolean isCurrencySet()
    {
        return INTERNAL_STORE.containsKey(kCURRENCY); 
    }
    
    /**
     * Returns the unmodified currency string of this iContext.
     * If not set, the default currency of the region will be returned.
     * @return the currency for this locale.
     */
    public String getCurrency()
    {
        return getCurrency (true);
    }

    
    /**
     * Returns the ISO 4217 currency code for this locale or "", if field was not set or non-ISO.
     */
    public String getISOCurrency()
    {
        // Only an explicitly stored currency counts; a region-derived one gives "".
        if (!isCurrencySet()) return ""; 
        if (iso4217.exists(getCurrency(false))) return getCurrency(false);
        return ""; 
    }   
    
    /**
     * Checks, if the currency for this locale is Euro. 
     * @return <code>true</code> if the currency is set to be EUR.
     */
    public boolean isCurrencyEuro()
    {
        if (!isCurrencySet()) return false; 
        return iso4217.isCurrencyEuro(getCurrency());
    }

    
    /**
     * Returns the currency of this locale. If the field is not set and
     * <code>p_bAllowGuessing</code> is true, the currency of the region is returned;
     * if the field is not set and guessing is not allowed, the empty string "" will be returned.
     * @see #getCurrency()
     * @return the currency string (possibly the empty String, "").
     */
    public String getCurrency(boolean p_bAllowGuessing)
    {
        // With guessing, an unset currency is derived from the region via iso4217; this is what
        // getCurrency() returns.
        if ( !isCurrencySet() && p_bAllowGuessing)
        {
            return iso4217.getCountryCurrency(this.getRegion()); 
        }
        if (INTERNAL_STORE.containsKey(iContext.kCURRENCY))
            return (String)INTERNAL_STORE.get(iContext.kCURRENCY);
        return ""; 
    }

    //****************************************************************
    
    /**
     * Clears all extensions.
     */
    public void clearExtensions()
    
    { 
        m_Extensions.clear();
        if (INTERNAL_STORE.containsKey(kEXTENSION)) 
            INTERNAL_STORE.remove(kEXTENSION);
    }
    
    /**
     * Adds an extension string to the iContext.
     * @param p_sKey extension string
     * @param p_sValue extension string value
     */
    public void  addExtension(String p_sKey, String p_sValue)
    {
        // A null key or value is dropped without an error.
        if (p_sKey == null || p_sValue == null) return;  // silently ignore
        DEBUG.println("iContext: addExtension: " + p_sKey + p_sValue); 
        m_Extensions.put(p_sKey, p_sValue);
        // The key is put once; later additions land in the same referenced map.
        if (!INTERNAL_STORE.containsKey(kEXTENSION))
            INTERNAL_STORE.put(kEXTENSION, m_Extensions);
    }
    
    
    /**
     * Get an extension given a particular key string.
     * @param p_key extension string
     * @return string  value or <code>null</code> if nonexisting
     */

    public String getExtension (String p_key)
    {
        if (m_Extensions.containsKey(p_key)) return  m_Extensions.get(p_key); 
        return null;
    }
    
    /**
     * Returns an Iterator of the extension keys.
     * @return Iterator over keys.
     * @see #getExtension(String)
     */
    public Iterator<String> getExtensions()
    {
        return m_Extensions.keySet().iterator(); 
    }

    /**
     * Returns true, if there are extensions
     * @return true, if there are extensions.
     */
    public boolean hasExtensions()
    {
        if (m_Extensions.size() > 0) return true; 
        return false; 
    }
    
    //****************************************************************
   
    /** 
     * Returns the string representation of the collator set for this iContext,
     * or "" if no collator has been set.
     */
    public String getCollatorID()
    {
        if (! isCollatorSet()) return "";
        // Builds a full collator instance on every call and uses its toString as the ID.
        return getCollatorInstance().toString(); 
    }
    
    /** 
     * Returns the set type of collator, otherwise "".
     */
    public String getCollatorType()
    {
        if (! isCollatorSet()) return "";
        return (String) INTERNAL_STORE.get(kCOLLATOR); 
    }
    
    /** 
     * Checks for an existing collation type.
	 * @see #isCollatorIDSet()
     * @return true, if a collation type has been set, otherwise false.
     */
    public boolean isCollatorSet()
    {
        return INTERNAL_STORE.containsKey(kCOLLATOR);
    } 

    /**
     * Checks, if there is an entry for collation properties
     * @return true, if there are collation properties set, otherwise false. 
     */
    public boolean hasCollationProperties()
    {
        return this.m_CollationProps.size()!=0;
    }
    
    /**
     * Gets an Enumeration of the collation property keys.
     *
     * @return an Enumeration of the keys in String form.
     *
     * @see #getCollationProperty( String ) 
     */
    public Enumeration<String> getCollationProperties() 
    { 
       return CollectionUtil.getEnumeration(m_CollationProps.keySet());
    }
    
	/** 
     * Return a specific property value.  Returns null if property is not set.
     *
     * @param p_key the property key in String form.
     * @return the property value in String form,null if not yet set.
     *
     * @see #getCollationProperties()
     * @see #addCollationProperty( String , String )
     */
    public String getCollationProperty( String p_key )
    {
        return m_CollationProps.get(p_key);
    }
    
    /**
     *	Sets a particular property or attribute. 
     *
     * @param key the property key in string form.
     * @param value the property value in string form.
     *
     * @see #getCollationProperties()
     * @see #getCollationProperty( String )
     **/
    public void addCollationProperty( String key, String value ) 
    {
        // Null or empty keys are ignored; a null value is stored as "".
        if (key==null || key.equals("")) return; 
        if (value==null) value=""; 
        m_CollationProps.put(key, value);
        if (!INTERNAL_STORE.containsKey(iContext.kCOLLPROPS))
            INTERNAL_STORE.put(iContext.kCOLLPROPS,m_CollationProps);
        return;
    }

    /**
     * Returns true, if the collation type has been set
     */

    public boolean isCollatorIDSet()
    {
        return isCollatorSet();
    }

    /**
     * Removes a particular property. Noop, if property not available
     * 
     **/
    public void removeCollationProperty( String key )
    {
        if (key==null || key.equals("")) return; 
        if (m_CollationProps.containsKey(key)) 
            m_CollationProps.remove(key);
        // The collprops key is dropped with the last property, so the store holds no empty entry.
        if (m_CollationProps.size()==0 && INTERNAL_STORE.containsKey(iContext.kCOLLPROPS))
            INTERNAL_STORE.remove(iContext.kCOLLPROPS);        
        return;
    }

    /**
     * Returns <code>true</code>, iff a well-formed key has already been set
     */
    public boolean containsCollationProperty(String property)
    {
        return m_CollationProps.containsKey(property); 
    }
    
    /**
     * Sets the collator for this iContext.
     * Unlike java.text.Collator objects, wmCollators can change the string comparison mechanism, so iContext can
     * store collation set-up for String comparison locally.
     * Note: If active collator is set or collation properties are set, these are removed beforehand.
     * @param p_coll collation descriptor object
     */
    public void setCollator(wmCollator p_coll) 
    {
        // Clears the type and all properties first, so a null collator leaves no collation setting
        // at all.
        if (this.isCollatorSet()) setCollatorID(null);

        this.m_CollationProps.clear();

        if (p_coll==null) return; 
        
        // setCollatorID may add properties parsed from the type string; those read from the
        // collator below overwrite equal keys.
        this.setCollatorID(p_coll.getType());
        Enumeration e = p_coll.getAvailableProperties();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            m_CollationProps.put(key, p_coll.getProperty(key));
        }
        if (!INTERNAL_STORE.containsKey(iContext.kCOLLPROPS))
            INTERNAL_STORE.put(iContext.kCOLLPROPS, m_CollationProps);
    }

    
    /**
     * Set collation type and properties from a string.
     */
    public void setCollatorID(String coll)
    {
        // Null or "" removes only the type; collation properties stay.
        if (coll == null || coll.equals(""))
        { 
            if (INTERNAL_STORE.containsKey(iContext.kCOLLATOR))
                INTERNAL_STORE.remove(iContext.kCOLLATOR); 
            return; 
        }
        String type = CollatorFactory.getCollatorType(coll); 
        
        // The type is stored only when the factory derives a non-empty one. Properties from the
        // string are merged into the existing ones, not replacing them.
        if (type !=null && !type.equals("")) INTERNAL_STORE.put(iContext.kCOLLATOR,type);

        Properties p = CollatorFactory.getCollatorPropsFromString(coll); 
        if (p == null) return; 
        Enumeration e = p.keys();
        if (e == null) return; 
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            this.addCollationProperty(key, (String)p.get(key)); 
        }
    }
    
    /** 
     * Returns a wmCollator for use to this iContext or null, if no collation
     * has been set.
     * @return wmCollator instance or null
     * @see #setCollator(wmCollator)
     * @see com.zallador.g11n.text.wmCollator
     */
    public wmCollator getCollatorInstance() 
    {

        if (!isCollatorSet()) return null; 
        wmCollator result;
        String type = getCollatorType(); 
        result = CollatorFactory.getInstance(type, null, null);
        
        Iterator<String> keys = m_CollationProps.keySet().iterator();
        while (keys.hasNext())
        {
            // A property the collator rejects with any exception is skipped, so the instance may
            // carry fewer properties than are stored.
            try {
               String prop = keys.next();
               result.setProperty(prop, m_CollationProps.get(prop));
            }
            catch (Exception e)
            {
                // properties rejected by the collator are skipped
            }
        }
        // The locale is set last, from the Java locale without best-match reduction.
        result.setLocale(JavaLocale.fromIContext(this, false));
        return result; 
    }

    //****************************************************************

    /**
     * Returns <code>true</code> if a general time zone setting has been made, or <code>false</code>
     * if the field is unset. 
     *
     * @see #getTimeZone() 
     * @return <code>true</code>, iff a time zone setting has been made.
     */
    public boolean isTimeZoneSet()
    {
        return INTERNAL_STORE.containsKey(kTZ); 
    }

    /**
     * Sets the time zone for this iContext.
     * @param p_sTimeZone TimeZone ID by wmTimeZoneID#isValid(ID).
     * @see com.zallador.g11n.util.wmTimeZoneID
     */
    public void setTimeZone(String /*wmTimeZoneID*/ p_sTimeZone)
    {
        String old = this.getTimeZoneID();
        if (p_sTimeZone == null || p_sTimeZone.length() == 0)
        {
            INTERNAL_STORE.remove(kTZ); 
            changes.firePropertyChange(iContext.kTZ,old,this.getTimeZoneID());
            return; 
        }
        // An invalid ID leaves the field unchanged, with no exception and no event.
        if (wmTimeZoneID.isValid(p_sTimeZone)) 
        {
            INTERNAL_STORE.put(kTZ, p_sTimeZone); 
            changes.firePropertyChange(iContext.kTZ,old,this.getTimeZoneID());
            return;
        }
		DEBUG.println("iContext: setTimeZone: invalid ID: " + p_sTimeZone);
        // silently fail, do not process...
    }

    /**
     * Returns the valid ID of this iContext's time zone settings, or 
     *  the value of wmTimeZoneID.getDefault() if field has not yet been set.
     * 
     * @return the wmTimeZoneID ID
     * @see wmTimeZoneID
     */
    public String getTimeZoneID()
    {
        // When unset, this reports wmTimeZoneID.getDefault(), whereas getTimeZone() uses "GMT" for
        // the same state; getDateFormatContext compares against this ID.
        if (isTimeZoneSet()) return (String) INTERNAL_STORE.get(kTZ); 
        return wmTimeZoneID.getDefault(); 
    }

    /**
     * Returns a java.util.TimeZone object for this iContext. If field
     * not set, the GMT time zone is returned.
     * 
     * 
     * @return the strict value TimeZone object for this iContext
     * @see wmTimeZoneID
     */
    public TimeZone getTimeZone()
    {
        String sTZ  = (String) INTERNAL_STORE.get(kTZ); 
        // This "GMT" differs from the default reported by getTimeZoneID() for the same unset
        // state.
        if (sTZ==null) sTZ = "GMT"; 
        return wmTimeZoneID.getJavaTimeZone(sTZ);
    }
    
    //****************************************************************

    /**
     * Sets the calendar ID. <code>null</code> or the empty string remove the field.
     * @param p_sCalendarID the calendar's ID
     * @throws IllegalArgumentException if the ID contains invalid characters
     */
    public void setCalendarID(String p_sCalendarID) 
        
    {
        // null or "" removes the field without validation.
        if (p_sCalendarID == null || p_sCalendarID.length() == 0)
        {
            INTERNAL_STORE.remove(iContext.kCALENDAR); 
            return; 
        }
        // Only '_', '-', ASCII letters of either case and digits pass, so "islamic-civil" is
        // stored while "islamic civil" throws.
        if (!this.validate(p_sCalendarID, false)) 
		{
			throw new IllegalArgumentException(p_sCalendarID);
		}
        INTERNAL_STORE.put(iContext.kCALENDAR, p_sCalendarID);
        return; 
    }
   
    /* **** Calendar stuff **** */

    /**
     * Get the set field for calendars, or "" if nothing has been set.
     * @return calendar ID or ""
     */
    public String getCalendarID()
    {
		if (INTERNAL_STORE.containsKey(iContext.kCALENDAR))
        	return (String) INTERNAL_STORE.get(iContext.kCALENDAR);
		else
			return "";
    }
   
    /**
     * Checks if a calendar field entry exists
     * @return <code>true</code> if a calendar field exists, otherwise <code>false</code>. 
     */
    public boolean isCalendarIDSet()
    {
        return INTERNAL_STORE.containsKey(iContext.kCALENDAR); 
    }
    
    /**
     * Returns a java.util.Calendar instance for the set calendar ID,
     * or for the default calendar ID if none is set.
     */   
    public Calendar getCalendar() 
    {
        // Unlike getICUCalendar, exceptions from the factory propagate here.
        if (this.isCalendarIDSet()) return CalendarFactory.getInstance(getCalendarID());
        return CalendarFactory.getInstance(CalendarFactory.getDefaultCalendarID());
    }

    /**
     * Returns an ICU calendar for the set calendar ID, or for the default
     * calendar ID if none is set.
     * @return com.ibm.icu.util.Calendar instance
     */   
    public com.ibm.icu.util.Calendar getICUCalendar() {
        try {
            if (this.isCalendarIDSet())
                return CalendarFactory.getICUInstance(getCalendarID());
            else
                return CalendarFactory.getICUInstance(
                    CalendarFactory.getDefaultCalendarID());
        } //falls back to the default ICU calendar if an exception is thrown
        catch (Exception ix) {
            // Any failure, including an unknown calendar ID, falls back to ICU's calendar for the
            // default time zone and locale.
            return com.ibm.icu.util.Calendar.getInstance();
        }
    }

    /**
     * Sets the DateFormatContext for the locale
     *
     * @see DateFormatContext
     */
    private void setDateFormatContext() {
        // Created once from the best-match Java locale and getTimeZone(), then kept in the store,
        // so later pattern edits persist on this object.
        if (!this.isDateFormatContextSet()) {
            DateFormatContext context =
                DateFormatContext.getDateFormatContext(getJavaLocale(true));
            context.setTimeZone(getTimeZone());

            //set into internal store
            INTERNAL_STORE.put(iContext.kDateFormat,context);
        }       
    }

    
    /**
     * Sets a DateFormatContext for this locale
     * @param context
     */
    public void setDateFormatContext(DateFormatContext context) {

        if(context == null){
           INTERNAL_STORE.remove(iContext.kDateFormat);
            return; 
        }

        //set into internal store
        INTERNAL_STORE.put(iContext.kDateFormat,context);       
    }

    /**
     * Returns the DateFormatContext.
     * When the Locale changes, the DateFormatContext will be updated accordingly
     * @return DateFormatContext for this locale
     */
    public DateFormatContext getDateFormatContext() {
        // Each call re-syncs the stored context with the current locale and time zone, so fields
        // changed after creation are picked up lazily.
        if (!this.isDateFormatContextSet()) setDateFormatContext();
            
        // The locale check below compares toString forms ignoring case, so "de_CH" and "de_ch"
        // count as unchanged.
        DateFormatContext context =
            (DateFormatContext) INTERNAL_STORE.get(iContext.kDateFormat);
        
        //check if the DateFormatContext is updated 
        boolean updated = false;
        
        //check if the locale is updated
        if(!getJavaLocale(true).toString().equalsIgnoreCase(context.getLocale().toString())){
            updated = true;
            context.setLocale(getJavaLocale(true));
        }
        
        //check if the TimeZone in DateFormatContext is updated
        if(!getTimeZoneID().equalsIgnoreCase(context.getTimeZone().getID())){
            // While no time zone is set, the ID compared above is wmTimeZoneID.getDefault(), but
            // the value applied here is getTimeZone(), which is GMT.
            updated = true;
            context.setTimeZone(getTimeZone());
        }

        //reset the DateFormatContext
        if(updated)
            this.setDateFormatContext(context);

        return context;
    }

    /**
     * Checks if a DateFormatContext has been set for this instance of iContext 
     * @return true if a DateFormatContext has been set for this instance of iContext, false otherwise
     */
    public boolean isDateFormatContextSet() {

        if(INTERNAL_STORE.containsKey(iContext.kDateFormat))
            return true;
        else
            return false;
    }

    /**
     * Sets a Date Pattern for this locale.
     * The pattern is for a Date Pattern assuming a style of short.
     * The pattern will be used by any method creating a date format
     * @param pattern
     */
    public void setDatePattern(String pattern){
        // The stored context object is changed in place. Cached formatters are bypassed only if
        // the context's cache key reflects the new pattern.
        DateFormatContext context = getDateFormatContext();
        context.setDatePattern(DateFormat.SHORT,pattern); 
    }

    /**
     * Gets the short date pattern being used to format dates for this locale
     * @return the short date pattern being used to format dates for this 
     * locale. 
     */
    public String getDatePattern(){
        DateFormatContext context = getDateFormatContext();
        return context.getDatePattern(DateFormat.SHORT); 
    }

    /**
     * Sets a Time Pattern for this locale.
     * The pattern is for a Time Pattern assuming a style of short.
     * The pattern will be used by any method creating a date format
     * @param pattern
     */
    public void setTimePattern(String pattern){
        DateFormatContext context = getDateFormatContext();
        context.setTimePattern(DateFormat.SHORT,pattern); 
    }

    /**
     * Gets the short time pattern being used to format times for this locale
     * @return the short time pattern being used to format times for this
     * locale.
     */
    public String getTimePattern(){
        DateFormatContext context = getDateFormatContext();
        return context.getTimePattern(DateFormat.SHORT); 
    }
    
    /**
     * Returns a date/time formatter with short date style and time style, and
     * customizable time precision.
     *
     * @param timePrecision time precision
     * @see DateFormat
     * @return DateFormat
     */
    public DateFormat getDateFormatDateTimeInstance(int timePrecision){
        return getDateFormatInstance(DateFormat.SHORT,DateFormat.SHORT, 
            timePrecision);   
    }
    
    /**
     * Returns a time formatter with no date style, short time style,
     * and customizable time precision.
     *
     * @param timePrecision time precision
     * @see DateFormat
     * @return DateFormat
     */
    public DateFormat getDateFormatTimeInstance(int timePrecision){
        // -1 as date style means no date part.
        return getDateFormatInstance(-1,DateFormat.SHORT,
            timePrecision);        
    }

    /**
     * Returns a date formatter with short date style and no time format.
     * @see DateFormat
     * @return DateFormat
     */
    public DateFormat getDateFormatDateInstance(){
        return getDateFormatInstance(DateFormat.SHORT,-1,-1);
    }

    /**
     * Returns a date/time formatter with a configurable datestyle and time
     * style. The time precision is <code>-1</code>.
     *
     * @param dateStyle - an int = <code>-1</code> (none) or a <code>DateFormat</code> style
     * @param timeStyle - an int = <code>-1</code> (none) or a <code>DateFormat</code> style
     * @see DateFormat
     * @return DateFormat
     */
    public DateFormat getDateFormatInstance(int dateStyle, int timeStyle){
        return getDateFormatInstance(dateStyle, timeStyle, -1);
    }

    /**
     * Returns a date/time formatter with a configurable datestyle, time
     * style and time precision, without time zone.
     *
     * @param dateStyle - an int = <code>-1</code> (none) or a <code>DateFormat</code> style
     * @param timeStyle - an int = <code>-1</code> (none) or a <code>DateFormat</code> style
     * @param timePrecision - the time precision, <code>-1</code> for the default
     * @see DateFormat
     * @return DateFormat
     */
    public DateFormat getDateFormatInstance(int dateStyle, int timeStyle,
                          int timePrecision){

        return getDateFormatInstance(dateStyle, timeStyle, timePrecision, false);
    }

    /**
     * Returns a date/time formatter with a configurable datestyle, time
     * style and time precision.
     *
     * @param dateStyle - an int = <code>-1</code> (none) or a <code>DateFormat</code> style
     * @param timeStyle - an int = <code>-1</code> (none) or a <code>DateFormat</code> style
     * @param timePrecision - the time precision, <code>-1</code> for the default
     * @param withTz - true if the timezone is included
     * @see DateFormat
     * @return DateFormat
     */
    public DateFormat getDateFormatInstance(int dateStyle, int timeStyle,
                          int timePrecision, boolean withTz){
    
        String key = null;
        DateFormat format = null;
        DateFormatUtil formatUtil = null;
        
        //try to retrieve from DateFormatStore
        //if it's not there create a new DateFormat object
        //and store it in DateFormatStore
        key = getDateFormatCacheKey(getDateFormatContext(),dateStyle,
                        timeStyle,timePrecision,withTz);
        
        // A cached formatter is handed out as the same instance to every caller; DateFormat is not
        // thread-safe, and a caller's changes to it affect later lookups with the same key.
        if(DATEFORMAT_STORE.containsKey(key))
            return DATEFORMAT_STORE.get(key);
        
        //create a new DateFormat Object
        formatUtil = new DateFormatUtil();
        // Fetched again; this is the same stored object the cache key was computed from.
        formatUtil.setDateFormatContext(getDateFormatContext());
        format = formatUtil.getDateFormat(dateStyle, timeStyle, 
                            timePrecision, withTz);

        //put the object into DateFormatStore
        DATEFORMAT_STORE.put(key,format);        
        return format;
    }

    /**
     * Get the cache key for a DateFormat determined by the DateFormatContext
     * along with dateStyle, timeStyle, timePrecision, and withTz 
     * @param context the DateFormatContext for this DateFormat
     * @param dateStyle the style to format the date 
     * @param timeStyle the style to format the time 
     * @param timePrecision the timePrecision to format the time
     * @param withTz
	 * @see DateFormatUtil
	 * @return String key, that uniquely identifies this DateFormat
     */
    private String getDateFormatCacheKey(DateFormatContext context, int dateStyle,
        int timeStyle, int timePrecision, boolean withTz)

    {
        // Example key for a short date without time and time zone: "<context key>:3:-1:-1:false",
        // with DateFormat.SHORT being 3.
        StringBuffer key = new StringBuffer();
        String del = iContext.FIELD_SEPARATOR;

        key.append(context.generateCacheKey());
        key.append(del);
        key.append(dateStyle);
        key.append(del);
        key.append(timeStyle);
        key.append(del);
        key.append(timePrecision);
        key.append(del);
        key.append(withTz);

        return key.toString();
    }

    /*
     * Creates the default NumberFormatContext of the locale, if none is set
     */
    private void setNumberFormatContext(){
        if(!this.isNumberFormatContextSet()){
            NumberFormatContext context =
                NumberFormatContext.getNumberFormatContext(getJavaLocale(true));
            // getCurrency() allows guessing, so an unset currency is first looked up from the
            // region.
            String currencyCode = getCurrency();
            Currency currency = null;
            Locale curLocale = getJavaLocale(true);
            

            //try to get a currency
            //if not found, fall back to default
            try{
                // Fallback chain: the currency code, then the currency of the Java locale, then
                // that of the language's default region when the locale has no country, finally
                // USD. Currency.getInstance throws IllegalArgumentException for unknown codes or
                // unsupported countries, which moves each step on.
                currency = Currency.getInstance(currencyCode);
            }catch(IllegalArgumentException e){
                try{
                    currency = Currency.getInstance(curLocale); 
                }catch(IllegalArgumentException e2){
                    String defaultRegion = "";
                    if(curLocale.getCountry() == null ||
                        "".equals(curLocale.getCountry().trim()))
                        defaultRegion = 
                            iso639.getDefaultRegion(curLocale.getLanguage());

                    curLocale = new Locale(curLocale.getLanguage(),defaultRegion);
                    try{                    
                        currency = Currency.getInstance(curLocale);                    
                    }catch(IllegalArgumentException e3){
                        currency = Currency.getInstance("USD");               
                    }
                }  
            }
            context.setCurrency(currency);
            
            //put into internal store
            INTERNAL_STORE.put(iContext.kNumberFormat,context);
        }
    }

    /**
     * Checks if a NumberFormatContext has been set for this instance of iContext 
     * @return true if a NumberFormatContext has been set for this instance of iContext, false otherwise
     */
    public boolean isNumberFormatContextSet() {
        return INTERNAL_STORE.containsKey(iContext.kNumberFormat);
    }
    
    /**
     * Sets a NumberFormatContext for this locale
     * @param context
     */
    public void setNumberFormatContext(NumberFormatContext context) {

        if(context == null){
           INTERNAL_STORE.remove(iContext.kNumberFormat);
            return; 
        }

        //set into internal store
        INTERNAL_STORE.put(iContext.kNumberFormat,context);        
    }

    /**
     * Retrieve the NumberFormatContext associated with this instance of iContext
     * If the NumberFormatContext hasn't been set the default NumberFormatContext
     * for the locale will be returned.
     * @return NumberFormatContext associated with this instance of iContext 
     */
    public NumberFormatContext getNumberFormatContext(){
        // Same lazy creation and re-sync as the date format context.
        if(!isNumberFormatContextSet()) setNumberFormatContext();

        NumberFormatContext context = 
            (NumberFormatContext)INTERNAL_STORE.get(iContext.kNumberFormat);
        
        boolean updated = false;
        //check if the locale is updated
        if(!getJavaLocale(true).toString().
            equalsIgnoreCase(context.getLocale().toString())){
            updated = true;
            context.setLocale(getJavaLocale(true));
        }

        //check if the currency is updated
        if(!context.getCurrencyCode().equalsIgnoreCase(getCurrency())){
            // Compared against the guessed currency, so a region change also updates an unset
            // currency.
            updated = true;
            Currency currency = null;
        
            //try to get a currency
            //if not found, return the context unchanged
            try{
                currency = Currency.getInstance(getCurrency());
            }catch(IllegalArgumentException e){
                // An unknown currency code ends the sync early; the locale update above was
                // already applied to the same object.
                return context;
            }            
            context.setCurrency(currency); 
        }
        
        //reset the NumberFormatContext
        if(updated)
            this.setNumberFormatContext(context);

        return context;    
    }

    /**
     * Sets the grouping separator for the NumberFormatContext
     * @param separator the grouping separator
     */
    public void setNumberGroupingSeparator(char separator){
        NumberFormatContext context = getNumberFormatContext();
        context.setGroupingSeparator(separator);
        // Puts back the same object, which was changed in place.
        this.setNumberFormatContext(context);
    }

    /**
     * Get the grouping separator for the NumberFormatContext
     * @return grouping separator
     */
    public char getNumberGroupingSeparator(){
        NumberFormatContext context = getNumberFormatContext();
        return context.getGroupingSeparator();
    }

    /**
     * Sets the decimal separator for the NumberFormatContext
     * @param separator the decimal separator
     */
    public void setNumberDecimalSeparator(char separator){
        NumberFormatContext context = getNumberFormatContext();
        context.setDecimalSeparator(separator);
        this.setNumberFormatContext(context);
    }

    /**
     * Get the decimal separator for the NumberFormatContext
     * @return decimal separator
     */
    public char getNumberDecimalSeparator(){
        NumberFormatContext context = getNumberFormatContext();
        return context.getDecimalSeparator();
    }

    /**
     * Sets the minus sign for the NumberFormatContext
     * @param sign the minus sign
     */
    public void setNumberMinusSign(char sign){
        NumberFormatContext context = getNumberFormatContext();
        DecimalFormatSymbols symbols = context.getDecimalFormatSymbols();
        symbols.setMinusSign(sign);
        // Writing the symbols back makes the change take effect even if getDecimalFormatSymbols
        // hands out a copy.
        context.setDecimalFormatSymbols(symbols);
        this.setNumberFormatContext(context);
    }

    /**
     * Get the minus sign for the NumberFormatContext
     * @return minus sign 
     */
    public char getNumberMinusSign(){
        NumberFormatContext context = getNumberFormatContext();
        return context.getMinusSign();
    }

    /**
     * Get the NumberFormat instance with given style.
     * @param style
     * @return NumberFormat for the style
     */
    public NumberFormat getNumberFormatInstance(int style){
        
        String key = null;
        NumberFormat format = null;
        NumberFormatUtil formatUtil = null;
        
        //try to retrieve from NumberFormatStore
        //if it's not there create a new NumberFormat object
        //and store it in NumberFormatStore
        key = getNumberFormatCacheKey(getNumberFormatContext(),style);
        
        // Same sharing rule as the date format cache: callers receive one shared instance per key.
        if(NUMBERFORMAT_STORE.containsKey(key))
            return NUMBERFORMAT_STORE.get(key);
        
        //create a new NumberFormat Object
        formatUtil = new NumberFormatUtil();
        formatUtil.setNumberFormatContext(getNumberFormatContext());
        format = formatUtil.getNumberFormat(style);

        //put the object into NumberFormatStore
        NUMBERFORMAT_STORE.put(key,format);        
        return format;
    }   

    /**
     * Get the cache key for a NumberFormat determined by the NumberFormatContext
     * along with the given style
     * @param context the NumberFormatContext for this NumberFormat
     * @param style the style for this NumberFormat
	 * @see NumberFormatUtil
     * @return String key that uniquely identifies this NumberFormat
     */
    private String getNumberFormatCacheKey(NumberFormatContext context, int style) {

        // Example: context key "K" and style 0 give "K:0".
        StringBuffer key = new StringBuffer();
        String del = iContext.FIELD_SEPARATOR;

        key.append(context.generateCacheKey());
        key.append(del);
        key.append(style);
    
        return key.toString();        
    }

    /**
     * Returns an iContext object that is identical to the current object but differs form the current
     * object only by one dismantled property or language member, respectively. (A Java variant, if set,
     * a region entry, if set, a script entry, if set, or the language entry - in exact the order mentioned).
     * In case the language field is unset or only an abstract key (neutral, user, server-default) is present, <code>null</code>
     * is returned.
     *
     * Useful for iterative fall-backs in resource bundle lookups.
     */

    public iContext parent()
    {
        iContext ic = new iContext(this);

        // Drops one field per call, most specific first: variant, then region, script, language.
        // Returns null when none of them is set; abstract contexts count as having no language.
        if (ic.isVariantSet()) ic.clearVariants();
        else if (ic.isRegionSet()) ic.INTERNAL_STORE.remove(iContext.kREGION);
        else if (ic.isScriptSet()) ic.INTERNAL_STORE.remove(iContext.kSCRIPT);
        else if (ic.isLanguageSet()) ic.INTERNAL_STORE.remove(iContext.kLANGUAGE);
        else return null; 
        return ic;
    }

    /**
     * Returns a symbolic String, describing this iContext object (<code>$user</code>, <code>$default</code> or
     * <code>$null</code>).
     *
     * In case The iContext is of non-abstract type, this function returns <code>$concrete</code>.
     */
    public String getAbstractKey()
    {
        // Abstract contexts return the stored key itself, e.g. "$user".
        if (isAbstract()) return (String) INTERNAL_STORE.get(kLANGUAGE);
        return KEY_CONCRETE; 
    }
    
    /**
     * Compares another iContext object with the same contents. Returns true, if and only if all
     * internal properties of one iContext are matched by the other iContext.
     *
     * @see #matches(iContext)
     **/
    
    public boolean equals(iContext p_IContext)
    {
        // This overloads rather than overrides Object.equals, and hashCode is not redefined, so
        // collections calling equals(Object) compare by identity.
        if (p_IContext == null) return false;

        // Abstract contexts are equal only to the same abstract key; no other field is compared.
        if (isAbstract())
        {
            if (getAbstractKey().equals(p_IContext.getAbstractKey())) return true;
            return false;        
        }
        else
        {
            if (p_IContext.isAbstract()) return false;
        }
        Set<String> enumThis = INTERNAL_STORE.keySet(); 
        Set<String> enumThat = p_IContext.INTERNAL_STORE.keySet();

        // Together with the per-key comparison below, which fails when the other side lacks a key,
        // this requires both key sets to be identical. The date and number format contexts are
        // keys too, so fetching a formatter from one instance can make it differ from an otherwise
        // identical one.
        if (!enumThis.containsAll(enumThat))
        {
            return false; 
        }
        Iterator iter = enumThis.iterator();
        while (iter.hasNext())
        {
            String key = (String)iter.next();  
            // Values use their own equals, so strings compare case-sensitively and sub-language
            // lists compare by content and order.
            if (!INTERNAL_STORE.get(key).equals(p_IContext.INTERNAL_STORE.get(key)))
            {
                return false; 
            }
         }
        // compare extensions
        Iterator extens = getExtensions();
        // Reached only after all stored values matched; extension values are compared again,
        // ignoring case.
        while (extens.hasNext())
        {
            String key = (String)extens.next();
            String val = getExtension(key);
            String pival = p_IContext.getExtension(key); 
            if (pival == null) return false; 
            if (!val.equalsIgnoreCase(pival)) return false; 
        }   
        
        return true;
    }
    
    
    /**
     * Compares for equality with a locale that is explicitly set by a POSIX-string
     * or a java.util.Locale object.
     *
     * @param p_sLocale POSIX or RFC3066/ CultureInfo String, or ISO language name e.g., english or english-us
     * @return <code>true</code>, iff this iContext represents the same information as parameter p_sLocale
     * @see #equals(iContext)
     * @see #iContext(String)
     **/
    public boolean equals(String p_sLocale)
    {
        // The string is parsed by the String constructor, so an unparsable string compares as the
        // neutral context.
        return this.equals(new iContext(p_sLocale));
    }
    
    /**
    * compares two X-Bridge iContext objects. Those must have exactly the same language,
    * region, script and variant information. */
    public boolean matches(iContext p_IContext)
    {
        // Only language, script, region and the first variant count, compared ignoring case.
        // Abstract contexts report "" for all four, so they match each other and any concrete
        // context with those fields empty.
        boolean bLang, bCountry, bVar, bScript;
       
        bScript = this.getScript().equalsIgnoreCase(p_IContext.getScript());
        bVar = this.getVariant().equalsIgnoreCase(p_IContext.getVariant());
        bCountry = this.getRegion().equalsIgnoreCase(p_IContext.getRegion());
        bLang = this.getLanguage().equalsIgnoreCase(p_IContext.getLanguage());
        return (bLang && bScript && bCountry && bVar);
    }
    
    /**
     * Compares for equality with a locale that is explicitly set by a POSIX-string
     * or a java.util.Locale object.
     *
     * @see java.util.Locale
     **/
    public boolean matches(String p_sLocale)
    {
        return this.matches(new iContext(p_sLocale));
    }

    /**
	 * Returns <code>true</code> iff this Locale object is neutral (<code>KEY_NEUTRAL_DEFAULT</code>)
	 */
    public boolean isNeutral()
    {
        if (!isAbstract()) return false; 
        return getAbstractKey().equals(iContext.KEY_NEUTRAL_DEFAULT);        
    }

	/**
	 * Returns <code>true</code> iff this Locale object is user-default
	 */
    public boolean isUserDefault()
    {
        if (!isAbstract()) return false; 
        return getAbstractKey().equals(iContext.KEY_USER_DEFAULT);
    }

	/**
	 * Returns <code>true</code> iff this Locale object is server-default
	 */
    public boolean isServerDefault()
    {        
        if (!isAbstract()) return false; 
        return getAbstractKey().equals(iContext.KEY_DEFAULT);
    }
    
    /**
     * Ignores case, unlike isAbstract(), and throws NullPointerException for null; setLanguage
     * rules out null before calling it.
     */
    protected static boolean isAbstractKey(String p_value)
    {
        if (p_value.equalsIgnoreCase(iContext.KEY_DEFAULT) ||
                p_value.equalsIgnoreCase(iContext.KEY_USER_DEFAULT) ||
                p_value.equalsIgnoreCase(iContext.KEY_NEUTRAL_DEFAULT))
            return true; 
        return false; 
        
    }
    public boolean isAbstract()
    {
        // Exact, case-sensitive match of the stored language against the three keys.
        if( INTERNAL_STORE.containsKey(kLANGUAGE))
        {
            String sLang = (String)INTERNAL_STORE.get(kLANGUAGE); 
            if (sLang.equals(iContext.KEY_DEFAULT) ||
                sLang.equals(iContext.KEY_NEUTRAL_DEFAULT) ||
                    sLang.equals(iContext.KEY_USER_DEFAULT))
                    {
                    return true; 
                    }       
        }
        return false; 
    }

	/**
	 * A root locale is a neutral or root locale definition. An abstract locale 
	 * (such as $user) can never be a root locale, a non-set language field must yield a <code>true</code> return code, 
	 * a set language value will depend on the non-empty RFC3066 equivalent of the locale.
	 */
    public boolean isRoot() 
    {
        // Checked first because isLanguageSet is false for abstract contexts and would otherwise
        // make them root.
        if (isAbstract()) return false; 
        if ( ! isLanguageSet()) return true; 
        // A set language whose RFC 3066 form is empty still counts as root.
        if (getRfc3066().equals("")) return true;
        return false;   
    }

    /**
     * Returns the abstract key (<code>$default</code>, <code>$user</code> or <code>$null</code>), if set,
     * otherwise the language tag representation of this object.
     * @see #toUrnString()
     * @see #getRfc3066()
     * @see #getPosix(String)
     */
    public String toString()
    {
        if (isAbstract()) 
        {
            return this.getAbstractKey();
        }

        LanguageTag lt = LanguageTag.fromIContext(this);
        return lt.toString(); 
    }
	 
	 /**
	  * Returns a URN representation ("urn:icontext:...") of this object.
      * @see #toString()
	  */
    public String toUrnString() 
    {
        StringBuffer urn = new StringBuffer();
        // Layout: "urn:icontext:" followed by either the abstract key alone, e.g.
        // "urn:icontext:$user", or "webMethods" and ":name=value" parts in fixed order, e.g.
        // "urn:icontext:webMethods:lang=de:region=CH". parseURN reads these names back and ignores
        // the "webMethods" token.
        urn.append("urn:icontext:");
        if (this.isAbstract())
        {
            urn.append(this.getAbstractKey());
            return urn.toString(); 
        }
        urn.append("webMethods");
        if (this.isLanguageSet())
        {
            urn.append(":lang=");
            urn.append(this.getLanguage()); 
        }
        // Multi-valued parts are joined with '-', which parseURN splits again.
        if (this.hasSubLangs())
        { 
            urn.append(":sublang=");
            Iterator iter = this.getSubLangs(); 
            while (iter.hasNext())
            {
                urn.append((String)iter.next()); 
                if (iter.hasNext()) urn.append("-");
            }
        }
        if (this.isScriptSet())
        {
            urn.append(":script=");
            urn.append(this.getScript()); 
        }
        if (this.isRegionSet())
        {
            urn.append(":region=");
            urn.append(this.getRegion()); 
        }
        
        if (this.isCurrencySet())
        {
            urn.append(":currency=");
            // Written only when set, so this is the stored currency, never a guessed one.
            urn.append(this.getCurrency()); 
        }

        if (this.hasVariants())
        {
            urn.append(":variant=");
            Iterator iter = this.getVariants();
            while (iter.hasNext())
            {
                urn.append(iter.next());
                if (iter.hasNext()) urn.append("-");      
            }
        }
        if (this.isCalendarIDSet())
        {
            urn.append(":calendar=");
            urn.append(this.getCalendarID());
        }
        if (this.isCollatorIDSet())
        {
            urn.append(":collation=");
            urn.append(this.getCollatorID());
        }
        if (this.isEncodingSet())
        {
            urn.append(":encoding=");
            urn.append(this.getEncoding());
        }
        if (this.isTimeZoneSet())
        {
            urn.append(":timezone=");
            urn.append(this.getTimeZoneID());
        }
        // Extensions keyed "JAVA" (any case) are written as key plus value under a further
        // ":variant=" part, e.g. key "JAVA" and value "EURO" give "JAVAEURO". parseURN strips only
        // an upper-case "JAVA" prefix and reads them back as variants, not extensions.
        if (this.hasExtensions())
        {
            List<String> javaVariants = new ArrayList<String>();
            List<String> extVariants = new ArrayList<String>();
            Iterator iter = this.getExtensions();
            while (iter.hasNext())
            {
                String extKey = (String)iter.next();
                String extVal = m_Extensions.get(extKey); 
                if (extKey.equalsIgnoreCase("JAVA"))
                {
                    javaVariants.add(extKey + extVal);    
                }
                else
                {
                    // Other extensions write the key alone when it equals its value, otherwise key
                    // and value concatenated without a separator.
                    if (extKey.equals(extVal))
                    {
                        extVariants.add(extKey); 
                    }
                    else 
                    {
                        extVariants.add(extKey + extVal); 
                    }
                }
                
            }
            if (extVariants.size() > 0) 
            {
                urn.append(":extension=");
                Iterator xiter = extVariants.iterator();
                while (xiter.hasNext())
                { 
                    urn.append(xiter.next()); 
                    if (xiter.hasNext()) urn.append('-');   
                }
            }
        
            if (javaVariants.size() > 0) 
            {
                urn.append(":variant="); 
                Iterator jiter = javaVariants.iterator(); 
                while (jiter.hasNext())
                {
                    urn.append(jiter.next());
                    if (jiter.hasNext()) urn.append('-');   
                }
            }
        }
        return urn.toString(); 
    }
    /**
     * Returns the corresponding Java locale to this iContext instance.
     * If the p_bBestMatch parameter is set to <code>true</code>, the returning locale will
     * contain only the meaningful ISO fields for Java, e.g., without calendar settings or other
     * informations lossly converted into Java variants.
     * @param p_bBestMatch uses highest level of matching java locale.
     */
    public java.util.Locale getJavaLocale(boolean p_bBestMatch) 
    {
        return JavaLocale.fromIContext(this, p_bBestMatch); 
    }
    
    /**
     * Returns an rfc3066 representation of this locale
     * in the form of a string. 
     */
    public String /* Rfc3066 */ getRfc3066()
    {
        return rfc3066.fromIContext(this);
    }
    
    /**
     * Returns a CultureInfo compatible representation of this object.
     */
    public String getCultureInfo()
    {
        return wmCultureInfo.fromIContext(this);
    }
    
    /**
     * Returns a POSIX representation of this object.
     * @see #getPosix(String)
     */
    public String getPosix()
    {
        return wmPosix.fromIContext(this);
    }

    /** Returns a POSIX representation of this object; the encoding parameter is not used.
     * @see #getPosix()
     */

    public String getPosix(String encoding) 
    {
        return wmPosix.fromIContext(this);
    }
    
    
    /**
     * Converts an urn into the equivalent iContext. 
     * @return null, if urn is not identified as a valid URN starting with "urn:icontext"
     */
    private iContext parseURN (String urn)
    {
        // null yields neutral. A string without the prefix yields null, which copy() also turns
        // into neutral.
        if (urn == null) return new iContext(); 
        // Only the prefix is checked ignoring case; values keep their case.
        String urn2 = urn.toLowerCase();
        if ( ! urn2.startsWith("urn:icontext")) return null; 
        urn = urn.substring(11); 
        iContext ic = new iContext();
        ic.reset();
        // The rest is split on ':' into "name=value" tokens. Names are matched ignoring case, and
        // unknown names are ignored.
        StringTokenizer st = new StringTokenizer (urn, ":"); 
        String val = "";
        while (st.hasMoreTokens())
        {
            String tok = st.nextToken(); 
            String key;  
            int loc = tok.indexOf('='); 
            // A token without '=' that is an abstract key ends parsing with only the language set,
            // e.g. "urn:icontext:$user".
            if (loc < 0)
            {
                key = tok; 
                if (isAbstractKey(key))
                {
                    ic.setLanguage(key); 
                    return ic; 
                }
            }
            else
            {                
                key = tok.substring(0,loc); 
                if (tok.length() > loc+1)
                { 
                    val = tok.substring(loc+1);
                }
                else val = ""; 
            }
            if (key.equalsIgnoreCase("lang"))
            {
                ic.setLanguage(val); continue; 
            }
            if (key.equalsIgnoreCase("region"))
            {
                ic.setRegion(val); continue; 
            }
            if (key.equalsIgnoreCase("script"))
            {
                ic.setScript(val); continue; 
            }
            if (key.equalsIgnoreCase("collation"))
            {
                ic.setCollatorID(val); continue; 
            }
            if (key.equalsIgnoreCase("calendar"))
            {
                // Throws IllegalArgumentException for an invalid calendar ID, which propagates to
                // the String constructor.
                ic.setCalendarID(val); continue; 
            }
            if (key.equalsIgnoreCase("encoding"))
            {
                ic.setEncoding(val); continue; 
            }
            if (key.equalsIgnoreCase("timezone"))
            {
                // An invalid time zone is dropped silently by setTimeZone.
                ic.setTimeZone(val); continue; 
            }
            if (key.equalsIgnoreCase("currency"))
            {
                ic.setCurrency(val); continue; 
            }
            // Both "variation" and "variant" add variants; only "variant" strips a "JAVA" prefix.
            if (key.equalsIgnoreCase("variation"))
            {
                // Values containing '-' are split, e.g. "a-b" adds "a" and "b", so breakList is
                // only reached with non-empty input.
                if (val.indexOf("-") < 0) 
                {         
                    ic.addVariant(val); continue; 
                }
                else 
                {
                    for (Iterator list = breakList(val); list.hasNext();)
                    {
                        ic.addVariant((String)list.next());
                    }
                }
                continue;         
            }
            if (key.equalsIgnoreCase("extension"))
            {
                if (val.indexOf("-") < 0) 
                {         
                    ic.addExtension(val, val); continue; 
                }
                else 
                {
                    for (Iterator list = breakList(val); list.hasNext();)
                    {
                        String f = (String) list.next(); 
                        ic.addExtension(f,f);
                    }
                }
                continue;
            }
            if (key.equalsIgnoreCase("variant"))
            {
                
                if (val.indexOf("-") < 0)
                {         
                    // The prefix test is case-sensitive, so a lower-case "java" prefix is kept.
                    if (val.startsWith("JAVA")) val = val.substring(4); 
                    ic.addVariant(val); continue; 
                }
                else 
                {
                    for (Iterator list = breakList(val); list.hasNext();)
                    {
                        String f = (String)list.next(); 
                        if (f.startsWith("JAVA")) f = f.substring(4);
                        ic.addVariant(f);
                    }
                }
                continue;
            }
            if (key.equalsIgnoreCase("sublang"))
            {
                if (val.indexOf("-") < 0)
                {         
                    ic.addSubLang(val); continue; 
                }
                else 
                {
                    for (Iterator list = breakList(val); list.hasNext();)
                    {
                        ic.addSubLang((String)list.next()); 
                    }
                }
            }
        }
        return ic; 
    }
    
    /** Breaks a string representation to a list of values, delimited by '-' */
    private Iterator breakList (String p_value)
    {
        // Returns null for null or "", not an empty iterator.
        if ((p_value == null)||(p_value .equals("")))
            return null; 
        // StringTokenizer skips empty tokens, so "a--b" gives "a" and "b".
        StringTokenizer s = new StringTokenizer(p_value, "-");
        List<String> v = new ArrayList<String>(); 
        while (s.hasMoreTokens())
        {
            v.add(s.nextToken()); 
        }
        return v.iterator(); 
    }

    

    /** Does a validity test of a string identificator */
    private boolean validate (String p_value, boolean p_slashok)
    {
        // null and "" count as valid.
        if (p_value == null)
            return true; 
        if (p_value.length() == 0)
            return true;
        // Lower-casing first lets upper-case ASCII letters pass; non-ASCII letters fall outside
        // 'a'..'z' and fail.
        String val= p_value.toLowerCase();    
        for (int i = 0; i< val.length(); i++)
        {
            if ((val.charAt(i) == iContext.SUBFIELD_SEPARATOR.charAt(0)) ||
            (val.charAt(i) == '-') ||
            (( val.charAt(i) >='a') && (val.charAt(i) <= 'z')) ||
            (( val.charAt(i) >='0') && (val.charAt(i) <= '9')) ||
            (val.charAt(i) == '-') || (p_slashok && (val.charAt(i) < '/')))
            {}
            else return false; 
        }
        return true; 
    }
    
}
