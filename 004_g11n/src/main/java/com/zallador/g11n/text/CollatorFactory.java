package com.zallador.g11n.text;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.iContext;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 *	CollatorFactory provides convenience methods for instantiating Collators.
 *
 **/

public class CollatorFactory {

	/**
	 * Loaded once at class initialization. A missing bundle makes the class unusable. Keys are
	 * collator type IDs, and values are the class names instantiated in getDisplayName.
	 */
	private static ResourceBundle m_res = ResourceBundle.getBundle("com.zallador.g11n.resources.CollatorFactoryData");

	/**
		 *
		 * @return Returns the IDs (wmCollator types) e.g. (wmBinaryCollator.type) that are available.
	*/
	public static Enumeration getAvailableIDs(){
		return m_res.getKeys();
	}

	/**
		 *
		 * @param collatorTypeID
		 * @return a (localized) display name for the given collator type (ID), or the collatorTypeID itself if it cannot be resolved.
	*/
	public static String getDisplayName(String collatorTypeID, Locale p_Loc){
		//is this a valid ID?
		try
		{
			String className = m_res.getString(collatorTypeID);
			Class myClass = Class.forName(className);
			//have to create an instance of the proper wmCollator
			wmCollator collator = (wmCollator)myClass.newInstance();
			return collator.getIDDisplayName(p_Loc);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return collatorTypeID;
		}
	}
	
	/**
	 * Gets a collator for the given collator ID, or null if none can be created.
	*/
	public static wmCollator getInstance(String collatorID){
		// Null, empty or unparseable IDs all give null. The cause is printed only when DEBUG is
		// on.
		if ((collatorID == null) || (collatorID.length() == 0)) return null;
		try
		{
			return wmCollator.getInstance(collatorID);
		}
		catch (Exception e)
		{
			if (DEBUG.VALUE())
				e.printStackTrace();
			return null;
		}
	}

	/**
		Gets an instance of a collator with an iContext/Locale that is equal to the collator.
		@param collatorTypeID ID of a registered (wmCollator)
		@param p_CollationString in the form of  category=value;category=value,...,category=value.
		@param rfc3066 locale of the Collator
		@return a full wmCollator instance, or null if none able to be created.
	*/
	public static wmCollator getInstance(String collatorTypeID, String p_CollationString, String rfc3066){
		try
		{
			//argument parameter checking
			if ((collatorTypeID == null) || (collatorTypeID.length()==0)) return null;
			if (p_CollationString == null) p_CollationString = "";
			// Only null falls back to the default locale. An empty string is passed on as given.
			if ((rfc3066 == null )) rfc3066 = iContext.getDefault().getRfc3066();

			//STEP1: Create the collator's static components.
			wmCollator collator = wmCollator.getInstance(collatorTypeID, rfc3066);

			//STEP2: Create the collator's dynamic (variable) components
			collator.setLocale(new iContext(rfc3066).getJavaLocale(true));
			Properties props = getCollatorPropsFromString(p_CollationString);
			for (Enumeration names = props.propertyNames(); names.hasMoreElements(); ) {
				String name = (String) names.nextElement();
				collator.setProperty(name, props.getProperty(name));
			}
			return collator;
		} catch (Exception e) {
			if (DEBUG.VALUE()) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
		@return just the collator type portion (e.g., "binary") of the full collator definition.
	*/
	static public String getCollatorType(String p_CollationString){
		//just return the first field in a ';' delimited list.
		int pos = p_CollationString.indexOf(";");
		// "binary;;1;case=sensitive" gives "binary". A string with no ';' is returned whole. A
		// null argument throws NullPointerException.
		return (pos !=-1) ?  p_CollationString.substring(0, pos): p_CollationString;
	}

	/**
		@param type: A collator type string, such as "binary".
		@param CollationString: A collation string.
		@return true if the CollationString is a valid collation string of the given type.
	*/
	public static boolean isValid(String type, String p_CollationString){
		try
		{
			// Checked with an empty locale tag. The result is true whenever getInstance returns a
			// collator for the type.
			return (CollatorFactory.getInstance(type, p_CollationString, "") != null);
		} catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * @return true if a collator can be created for the given ID.
	*/
	public static boolean isValid(String id){
		if ((id == null) || (id.length() == 0)) {return false;}
		try
		{
			return (CollatorFactory.getInstance(id) != null);
		} catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Given a collator ID string, return a Properties object with the attribute values
	 * @param id
	 * @return a Properties object with the values
	 **/
	public static Properties getCollatorPropsFromString(String id) {
		Properties p = new Properties();
		StringTokenizer stk = new StringTokenizer(id, ";");
		int count = stk.countTokens();
		
		if (count == 0) {
			return p;
		} else {
			boolean firstToken = true;
			
			while (stk.hasMoreElements()) {
				String token = stk.nextToken();
				// The first token is skipped only when it is a registered type. Every other token
				// without '=' is ignored. "binary;case=insensitive" gives {case=insensitive}.
				if ((!firstToken) || (!isValidType(token))) {
					StringTokenizer ts = new StringTokenizer(token, "=");
					if (ts.countTokens() >= 2) {
						// Only the first two '='-separated parts are kept: "a=b=c" stores a=b. A
						// repeated property keeps its last value.
						p.put(ts.nextToken(), ts.nextToken());
					}
				}
				firstToken = false;
			}
			return p;
		}
	}
	
	
	/**
	 * Checks to see if a given collator type is one of the valid values
	 * in the CollatorFactoryData resource
	 * 
	 * @param type
	 * @return true if it's in the list of types; false if it is not, or is empty/null
	 */
	public static boolean isValidType(String type) {
		if ((type == null) || (type.equals(""))) return false;
		Enumeration _enum = m_res.getKeys();
		while (_enum.hasMoreElements()) {
			// The type is matched against the bundle keys ignoring case, so "BINARY" matches a
			// "binary" key.
			if (type.equalsIgnoreCase((String)_enum.nextElement())) {
				return true;
			}
		}
		return false;
	}
}
