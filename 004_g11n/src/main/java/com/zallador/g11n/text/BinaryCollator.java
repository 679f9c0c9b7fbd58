package com.zallador.g11n.text;

import com.zallador.g11n.util.wmResourceBundleLoader;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class BinaryCollator extends wmCollator {
	
	/**
	 * This version number is written into toString() output as the third field.
	 */
	private final int m_Version = 1;
	private final String m_ResName = "com.zallador.g11n.resources.BinaryCollatorDisplayNames";
	public static final String wmCASE = "case";
	public static final String wmINSENSITIVE = "insensitive";
	public static final String wmSENSITIVE = "sensitive";
	public static final String wmBINARYCOLLATORID = "binary";
	private static Hashtable<String, Vector<String>> m_AvailableProperties;
	/**
	 * The only supported property is "case", with the values "insensitive" and "sensitive".
	 * getDisplayName and getAvailableValues iterate this table.
	 */
	static
	{
		Vector<String> m_CaseValues = new Vector<String>();
		m_CaseValues.add("insensitive");
		m_CaseValues.add("sensitive");

		m_AvailableProperties = new Hashtable<String, Vector<String>>();
		m_AvailableProperties.put("case", m_CaseValues);

	}

	/**
		Represents whether the Collator instance is case-sensitive, that is, the alpha characters of the string are compared according to 
		their actual values.
		The m_CaseSensitive member will default to True,
		but can be changed by calling setProperty("case","insensitive").
	*/
	private boolean m_CaseSensitive = true;
	/**
	 * The locale is stored and returned but never used by compare, equals or getCollationKey.
	 */
	private Locale m_Locale = new Locale("",""); //never appreciate locale


	/**
	 *	@return a display name for this collator type suitable for the default locale.
	*/
	public String getIDDisplayName()
	{
		return getIDDisplayName(Locale.getDefault());
	}

	/**
	 *	@param p_Loc The locale for which a display name is needed.
	 *	@return a display name for this collator type suitable for the current locale.
	*/
	public String getIDDisplayName(Locale p_Loc)
	{
		ResourceBundle res = wmResourceBundleLoader.getBundle(m_ResName, p_Loc);
		return res.getString("DisplayName");
	}



	/**
	* Returns the version number for this class.
	* @return the version of the class
	*/
	public int getVersion()
	{
		return m_Version;
	}

	/**
	* Returns an enumeration of all properties (other than locale and version)
	* and their respective values that can be used to customize behavior supported by this
	* class.
	*
	* @return a Hashtable enumeration of the properties. If there are no
	* properties, the enumeration will have no elements.
	*/
	public Enumeration<String> getAvailableProperties()
	{
		return m_AvailableProperties.keys();
	}

	/**
	* Returns an enumeration of all values for a given property
	* @return a Vector enumeration of the values. If there are no
	* values, the enumeration will have no elements. null will be returned if the property is invalid.
	*/
	public Enumeration<String> getAvailableValues(String p_Property)
	{
		//each property has an associated Vector of values.
		Vector<String> valueSet = m_AvailableProperties.get(p_Property);
		if (valueSet != null)
			return valueSet.elements();
		else
			return null;
	}

	/**
	* Retrieves a localized display name for a property name or value.
	*
	* @param	p_PropOrVal the property name or value whose locale-specific (display)
	*           name is returned.
	* @param	p_Loc the locale for which the (display) name is requested.
	* @return	A `String`, which is the desired (display) name in
	*   the given Locale.
	*/
	public String getPropValueDisplayName(String p_PropOrVal, Locale p_Loc)
	{
		ResourceBundle res = wmResourceBundleLoader.getBundle(m_ResName, p_Loc);
		return res.getString(p_PropOrVal);
	}

	/**
	 *	Compares the two specified strings according to the case setting of this collation object.
	 *	Returns an integer less than 0 if source is less than than target.
	 *	Returns 0 if source and target are equal.
	 *	Returns an integer greater than 0 if source is greater than target.
	 *
	 *	@param source The String to be compared.
	 *	@param target The String to be compared with source.
	*/
	public int compare(String source, String target)
	{
		// The case-sensitive path compares UTF-16 code units. The insensitive path uses
		// compareToIgnoreCase, which folds per character.
		if (m_CaseSensitive)
			return source.compareTo(target);
		else
			return source.compareToIgnoreCase(target);

	}//compare

	/**
	 * Compares its two arguments for order. Returns a negative integer, zero, or a positive integer
	 * as the first argument is less than, equal to, 
	 * or greater than the second.
	 *
	 * @param o1 the first object to be compared.
	 * @param o2 the second object to be compared.
	 * @return a negative integer, zero, or a positive integer 
	 *	as the first argument is less than, equal to, or greater than the second.
	 * @see java.lang.Comparable
	 */

	public int compare(Object o1, Object o2)
	{
		// Both arguments must be non-null, because toString() is called on each.
		return compare(o1.toString() , o2.toString());
	}

	/**
	 * Compares the equality of two strings.
	 */
	public boolean equals(String source, String target)
	{
		if (!m_CaseSensitive)
			return source.equalsIgnoreCase(target);
		else
			return source.equals(target);
	}

	/**
	 * Compares the equality of two Objects.
	 */
	public boolean equals(Object o1, Object o2)
	{
		String s1 = o1.toString();
		String s2 = o2.toString();
		if (s1 == null || s2 == null)
			return false;
		else
		{
			if (!m_CaseSensitive)
				return s1.equalsIgnoreCase(s2);
			else
				return s1.equals(s2);
		}

	}

	/**
	 * Returns an instance of the  BinaryCollator .
	 */
	static public wmCollator getInstanceImpl(String id)
	{
		// With no ';', only the substring "insensitive" is checked, and case matters here.
		// "binary" or "INSENSITIVE" gives sensitive, while "binary insensitive" gives insensitive.
		BinaryCollator myColl = new BinaryCollator();
		//if there is no  ";" in the string, then just check for
		//"insensitive", and assume "sensitive"
		if (id.indexOf(";") < 0)
		{
			if (id.indexOf(wmINSENSITIVE)<0)
				myColl.setProperty(wmCASE,wmSENSITIVE);
			else
				myColl.setProperty(wmCASE,wmINSENSITIVE);
			return myColl;
		}
		//otherwise, we've been given a ';'-delimited string

		//lowercase it, so we can let it be any case (e.g. BINARY or Binary)
		StringTokenizer stk = new StringTokenizer(id.toLowerCase(), ";");
		int item = 0;
		while (stk.hasMoreTokens())
		{
			String value = stk.nextToken();
			// Field positions: 0 must equal "binary", 1 is always ignored, and 2 onward are
			// property=value. StringTokenizer drops empty fields. So toString()'s
			// "binary;;1;case=sensitive" yields "binary", "1" and "case=sensitive", and the
			// version lands in the ignored slot.
			switch(item++) {
			case 0:
				if (!value.equals(BinaryCollator.wmBINARYCOLLATORID)) throw new IllegalArgumentException();
				break;
			case 1:
				//the locale field is ignored
				break;
			default:
				//now we have indefinite properties, but no version right now: property=value
				int pos = value.indexOf("=");
				if (pos != -1)
				{
					// setProperty throws IllegalArgumentException for any unknown property or
					// value, so a bad field aborts the whole parse.
					myColl.setProperty(value.substring(0,pos), value.substring(pos+1));
				}
				else
					throw new IllegalArgumentException();
			}
		}
		return myColl;
	}

	public wmCollator getInstance() {
		return new BinaryCollator();
	}

	public wmCollator getInstance(Locale desiredlocale) {
		wmCollator c = new BinaryCollator();
		c.setLocale(desiredlocale);
		return c;
	}

	static public wmCollator getInstanceImpl(String id, String rfc3066) {
		wmCollator c = getInstance(id);
		c.setLocale(wmCollator.parseLocale(rfc3066));
		return c;
	}

	/**
		Gets the localized display name for the Collator.
		@return The localized display name for this collator-type in the specified locale.
	*/
	public String getDisplayName(Locale p_Locale)
	{
		ResourceBundle res = wmResourceBundleLoader.getBundle(m_ResName, p_Locale);

		StringBuffer sb = new StringBuffer();
		//utilize localized property values
		for (Enumeration g = getAvailableProperties(); g.hasMoreElements(); )
		{
			String prop = (String)g.nextElement(); //Enumeration returns an Object, not a String
			String value = this.getProperty(prop);
			// Localized values of every property are appended with no separator. With the single
			// "case" property, this is one value, such as the name for "insensitive".
			sb.append(getPropValueDisplayName(value, p_Locale));
		}
		Object[] myArgs = {getIDDisplayName(p_Locale), sb.toString()};
		return MessageFormat.format(res.getString("displayNamePattern"), myArgs);
	}

	/**
		Returns the collation as a "canonical" string.
		Does not include the locale info.
	*/
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(wmBINARYCOLLATORID);
		sb.append(";");
		// The locale field is always written empty, even after setLocale.
		sb.append("");
		sb.append(";");
		sb.append(m_Version);
		sb.append(";");
		sb.append(this.wmCASE);
		sb.append("=");
		sb.append(m_CaseSensitive?wmSENSITIVE:wmINSENSITIVE);
		return sb.toString();
	}

	/**
		Returns the collation as a "canonical" string without the Locale information.
	*/
	public String toStringNoLocale()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(wmBINARYCOLLATORID);
		sb.append(";");
		sb.append(this.wmCASE);
		sb.append("=");
		sb.append(m_CaseSensitive?wmSENSITIVE:wmINSENSITIVE);
		return sb.toString();
	}

	/**
	Returns the value for the given property ID.
	@param p_PropertyID The ID of the property whose associated value is requested. Valid wmBinaryCollator values are `case`.
	@return The value of the BinaryCollator property.
	*/
	public String getProperty(String p_PropertyID) throws IllegalArgumentException {
		if (p_PropertyID.equals(this.wmCASE))
				return m_CaseSensitive?wmSENSITIVE:wmINSENSITIVE;
		else
			throw new IllegalArgumentException();
	}

	/**
	Sets a property for this  BinaryCollator instance.
	@param p_PropertyID The ID of the property being set.
	@param p_Value The value assigned to the specified property. Valid values for `case` are `sensitive' and `insensitive`.
	*/
	public void setProperty(String p_PropertyID, String p_Value) throws IllegalArgumentException {
		//see if the property we're trying to set is in the list of supported properties for this type
		if (p_PropertyID.equals(wmCASE))
		{
			// and if we're trying to set the case
			// then try to set it the the given value
			if (p_Value.equalsIgnoreCase(wmSENSITIVE))
			{
				m_CaseSensitive = true;
				return;
			}
			else if ( p_Value.equalsIgnoreCase(wmINSENSITIVE))
			{
				m_CaseSensitive = false;
				return;
			}
		}//endif
		//else if they try to set something else, or try to set a wrong value this too will throw IllegalArgumentException
		throw new IllegalArgumentException();
	}

	public wmCollationKey getCollationKey(String source)
	{
		// Keys always use en_US rules with no decomposition, whatever m_Locale holds. Key order
		// can therefore differ from compare(), which uses raw code-unit order.
		Collator coll = Collator.getInstance(new Locale("en", "US"));
		coll.setDecomposition(Collator.NO_DECOMPOSITION);
		//case-insensitive keys ignore tertiary (case) differences
		if (m_CaseSensitive)
			coll.setStrength(Collator.IDENTICAL);
		else
			coll.setStrength(Collator.SECONDARY);
		return new wmCollationKey(coll.getCollationKey(source));


	}

	public boolean isLocaleSensitive()
	{
		return false;
	}

	public Locale getLocale() {
		return m_Locale;
	}


	public void setLocale(Locale p_Loc) {
		m_Locale = p_Loc ;
	}

	public String getType() {
		return wmBINARYCOLLATORID;
	}

	/**
	 * Returns only the case value, e.g. "sensitive", not the full "binary;..." string.
	 */
	public String getID() {
		return getProperty(BinaryCollator.wmCASE);
	}


}
