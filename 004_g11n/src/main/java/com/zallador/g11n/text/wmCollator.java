package com.zallador.g11n.text;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

/** <p>An abstract class that can perform locale-sensitive String comparison for the purposes of sorting and searching.
  *
  * <p>To obtain a wmCollator for sorting and searching according to a locale, you use the static getInstance method,
  * and pass an wmCollator ID. If you want to perform sorting using the default locale for the specified wmCollator type,
  * you can pass the wmCollator ID only by using the alternative option of getInstace. The return result of getInstance is a
  * wmCollator variable.
  *
  * <p>Once you have a wmCollator, you can use it to compare two String object by passing the object to be compared.
  *
  * <p>You can set the strength of a wmCollator. Differences in strength can affect the result of wmCollation key comparison.
  *
  * <p>You can also create a wmCollationKey, which can be used for locale-sensitive compare using byte-by-byte compare.
  * 
  * <p><b>Note:</b> An IGNORE_CASE property is used to ignore case when the options string is specified.
  * Example:
  * {@sample.xml code.separators code wmCollator.getInstance("java;language=de;strength=tertiary;ignore_case=on")}
  * $
  * 
  * @see com.zallador.g11n.text.wmCollationKey
  * </p>

  */
public abstract class wmCollator {
	
	//***************************************************************************
	// Field variables
	//***************************************************************************
	
	public static final String SEPARATOR = ";";
	

	/**
	 * Compares two strings according to this wmCollator.
	 * 
	 * @param source the first string
	 * @param target the second string
	 * @return a negative value, zero or a positive value if source is less than,
	 *         equal to or greater than target
	 */
	public abstract int compare(String source, String target);

	/**
	 * Compares two objects according to this wmCollator.
	 * 
	 * @param source the first object
	 * @param target the second object
	 * @return a negative value, zero or a positive value if source is less than,
	 *         equal to or greater than target
	 */
	public abstract int compare(Object source, Object target);

	/**
	 * Returns whether two strings are equal according to this wmCollator.
	 * 
	 * @param source the first string
	 * @param target the second string
	 * @return true if both strings are equal according to this wmCollator
	 */
	public abstract boolean equals(String source, String target);

	//***************************************************************************
	// Constructors/Creators
	//***************************************************************************
	/**
	 * Creates a copy of this wmCollator.
	 * 
	 * @see java.lang.Object
	 */
	public abstract wmCollator getInstance();

	/**
	 * Creates a copy of this wmCollator using the given locale.
	 * 
	 * @param locale locale that will be set to the new wmCollator
	 * @return new wmCollator object
	 * @see java.lang.Object
	 */
	public abstract wmCollator getInstance(Locale locale);
	
	/**
	 * This static function creates a wmCollator according to the given options.
	 * The default values of the wmCollator (depending on the wmCollator chosen)
	 * are used if the options string carries a zero length or empty string.<p>
	 * Here is the preferred format of the options string that can be passed
	 * to the 'getInstance' function:<p>
	 * "wmcollator_type[language=XX[_territory[_variant]]];strength=XX;decomposition=XX;alternate=XX;case_first=XX;case_level=XX;norm=XX;ignore_case=XX"
	 * <br>where :<br>
	 * <p>
	 * <ul>
	 * <li>wmcollator_type : java binary uca <br>
	 * <li>language, country, language variant respect the standard i18n names (ISO-639 and ISO-3166)
	 * <li>strength: primary | secondary | tertiary | identical.
	 * <li>decomposition: no_decomposition | canonical_decomposition | full_decomposition
	 * <li>norm: on | off
	 * <li>alternate: non-ignorable | shifted
	 * <li>case_level: true | false | on | off
	 * <li>case_first: lower_first | upper_first | off
	 * <li>ignore_case: true | false | on | off
	 * </ul>
	 * 
	 * <p>A zero length string object also means that the default values
	 * of this wmCollator instance is requested.
	 * 
	 * @param	String	collator ID. e.g. "java;language=de"
	 * @return	A valid instance of a wmCollator. A "java" wmCollator is returned
	 *          for a null, empty or unknown type.
	 */
	public static wmCollator getInstance(String id) {
		// A null or empty id falls back to the "java" type, so the lookup below always has a type
		// to work from.
		if (id == null || id.equals(""))
			id = "java";
			
		// The id is split on SEPARATOR, and only its first token picks the implementation. An id
		// made only of separators, such as ";;", yields no tokens at all.
		StringTokenizer stk = new StringTokenizer(id, SEPARATOR);
		String token;
		int count = stk.countTokens();
		if (count == 0)
			token = "java";
		else
			token = stk.nextToken();
		// The type is matched case-insensitively. The full id, type token included, is passed on
		// to the implementation. Any other first token, including an option such as "language=de"
		// with no type before it, ends up with the JavaCollator.
		if (token.equalsIgnoreCase("binary"))
			return BinaryCollator.getInstanceImpl(id);                 // Binary wmCollator
		else if (token.equalsIgnoreCase("uca"))
			return UCACollator.getInstanceImpl(id);                    // UCA wmCollator
				
		// By default the JavaCollator is used.
		return JavaCollator.getInstanceImpl(id);
	}
	
	/**
	 * Creates a valid wmCollator according to the given RFC3066 language code
	 * 
	 * @param String 	locale id string in the RFC3066/ISO-639/ISO-3166 form
	 *                  e.g. de:            A locale for German language
	 *                       de_AT:        Add a country name:
	 *                       de_AT_blaVar: Add a language variant
	 * @return	A valid instance of a wmCollator
	 */
	public static wmCollator getInstance(String collatorID, String rfc3066) {
		// Same defaulting as getInstance(String): a null or empty collatorID becomes "java".
		if (collatorID == null || collatorID.equals(""))
			collatorID = "java";
		// A null locale string becomes "", so the implementations never receive null for rfc3066.
		if (rfc3066 == null)
			rfc3066 = "";
		
		StringTokenizer stk = new StringTokenizer(collatorID, wmCollator.SEPARATOR);
		int count = stk.countTokens();
		String token;
		if (count == 0)
			token = "java";
		else
			token  = stk.nextToken();
			
		// The first token picks the type, compared case-insensitively. Unknown types fall through
		// to the JavaCollator.
		if (token.equalsIgnoreCase("binary"))
			return BinaryCollator.getInstanceImpl(collatorID, rfc3066);       // Binary wmCollator 
		else if (token.equalsIgnoreCase("uca"))
			return UCACollator.getInstanceImpl(collatorID, rfc3066);           // UCA wmCollator
		
		// By default the JavaCollator is used.
		return JavaCollator.getInstanceImpl(collatorID,rfc3066);
	}

	/**
	 * Returns the version of this wmCollator.
	 * 
	 * @return the version number of this wmCollator.
	 */
	public abstract int getVersion();
	
	/**
	 * Returns a string which contains the representation of this object. A wmCollator option
	 * string that can be used as an argument to the static function 'getInstance' is returned.
	 * 
	 * @return A string that contains the representation of this wmCollator
	 */
	public abstract String toString();

	/** 
	 * Returns a string which contains the representation of this object without
	 * the locale part.
	 * 
	 * @return A string that contains the representation of this wmCollator
	 */
	public abstract String toStringNoLocale();

	/** 
	 * Returns a displayable name of the ID of this wmCollator object. The locale of the
	 * wmCollator determines the localized name of the ID. 
	 * @return			A string of the display name.
	 * @see     java.util.Locale
	 * @see     #getIDDisplayName(Locale)
	 */
	public abstract String getIDDisplayName();

	/** 
	 * Returns a displayable name of the ID of this wmCollator object. Localized names are
	 * returned according to the passed locale.
	 * 
	 * @param locale	the Locale to retrieve the display name for
	 * @return			A string of the display name for the given locale.
	 * @see     java.util.Locale
	 */
	public abstract String getIDDisplayName(Locale locale);

	/** 
	 * Returns a displayable name of the specified property/value, localized
	 * according to the given locale.
	 *
	 * @param name          the string that contains the property or value name, e.g. "strength"
	 * @param locale        the Locale to retrieve the display name for
	 * @return				display name of the property or value
	 */
    public abstract String getPropValueDisplayName(String name, Locale locale);

	/** 
	 * Returns a list of modifiable properties.
	 * 
	 * @return A list of modifiable properties.
	 * @see com.zallador.g11n.text.wmCollator#getAvailableValues(String)
	 */
	public abstract Enumeration getAvailableProperties();

	/** 
	 * Returns a list of values that a property can take.  A property value returned from this method can be used
     * as a value argument for the setProperty method.
     *
	 * @param property      the string that contains the property name which is equivalent to "strength".
     * @return              a list of property values that can be used by the property named.
     *
     * @see com.zallador.g11n.text.wmCollator#setProperty(String,String)
	 */
    public abstract Enumeration getAvailableValues(String property);

	/**
	 * Returns whether locale has an impact on the results that this wmCollator produces.
	 *
	 * @return  <tt>boolean</tt> true if locale can have an impact on this wmCollator's results,
	 *          <tt>boolean</tt> false otherwise.

	 */
	public abstract boolean isLocaleSensitive();
	
	/**
	 * Retrieves the value of the property specified.
	 *
	 * @param propName The string representing the name of a property whose value 
	 *                 is to be retrieved
	 * @return        The value of the property that was found
	 * @exception	  IllegalArgumentException if the property given is not known
	 * @see           #setProperty
	 */
    public abstract String getProperty(String propName) throws IllegalArgumentException;

	/**
	 * Sets the value of the property specified.
	 * <br>e.g.:
	 * <br>    myWMCollator.setProperty("strength", "primary");
	 *
	 * @param propName	The String representing the name of the property whose value
	 *                  is to be set
	 * @param propValue	The String representing the new value of the property
	 * @exception  IllegalArgumentException if the property or property value is not defined.
	 * @see        #getProperty
	 */
    public abstract void setProperty(String propName, String propValue) throws IllegalArgumentException;

	/** 
	 * Creates a wmCollationKey object which can be compared bit by bit against other String objects.
	 * 
	 * @param source				The source string to create the wmCollationKey from.
	 * @return						A wmCollationKey within the context of this wmCollator representing the string.
	 */
	public abstract wmCollationKey getCollationKey(String source);
	
	/**
	 * Returns a locale that is used for getting locale-sensitive behavior from
	 * the wmCollator.
	 *  @return the current locale setting of the collator.
	 */
	public abstract Locale getLocale();
	
	/** 
	 * Sets locale to a wmCollator. This new locale setting is used for the
	 * properties relative to the language value of the locale or for other variations
	 * related with the locale value.
	 * 
	 * @param locale The new locale that wmCollator will use to produce its
	 *               results.
	 */
	public abstract void setLocale(Locale locale);
	
	/**
	 * Returns the type of this collator, for example, "java", "uca", "binary"  
	 * @return the type string
	 */
	public abstract String getType();
	
	/**
	 * Returns the id part of the option string 
	 * @return id part string
	 */
	public abstract String getID();
	
	/** 
	 * Returns a displayable name of this wmCollator object. Localized names are
	 * returned according to the passed locale.
	 * @param locale	the Locale to retrieve the display name for
	 * @return			A string of the display name for the given locale.
	 * @see     java.util.Locale
	 */
	public abstract String getDisplayName(Locale locale);

	/**
	 * Convert specified String to Locale instance.
	 * String should be in this form: language_country_variant, such as de_DE_PREEURO.
	 * 
	 * @param p_Locale specified String to Locale instance.
	 * @return A new, non-null, Locale initialized with given locale String. A
	 *         null or empty String gives a Locale with empty values.
	 */
	public static Locale parseLocale(String p_Locale) {
		String language = "";
		String region = "";
		String variant = "";
		// A null or empty input gives a Locale with empty language and country, never null.
		if (p_Locale == null || p_Locale.equals(""))
			return new Locale("", "");
		// Separators are returned as tokens so that empty fields keep their position. For example,
		// "de__X" gives language "de", an empty country and variant "X", and "_DE" gives an empty
		// language with country "DE".
		StringTokenizer stk = new StringTokenizer(p_Locale, "_", true);
		String token;
		int index = 0;
		String value = null;
		while (stk.hasMoreTokens()) {
			token = stk.nextToken();
			// value changes only on a non-separator token, and index counts the separators seen so
			// far. index 0 is the language, 1 the country, and 2 or more the variant.
			if (!"_".equals(token))
				value = token;
			else
				index++; //new token
			if ("_".equals(token))
				continue;
			switch (index) {
				case 0 : //language
					language = value;
					break;
				case 1 : //country
					region = value;
					break;
				default : //variant
					// Every segment after the second is joined back with "_". For example,
					// "de_AT_a_b" gives language "de", country "AT" and variant "a_b".
					variant += (variant.length() == 0 ? "" : "_") + value;
			}
		}
		return new Locale(language, region, variant);
	}
}
