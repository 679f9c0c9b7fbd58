package com.zallador.g11n.util;

import com.ibm.icu.util.ULocale;
import com.zallador.g11n.ui.DEBUG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

/*******************************************************************************
	Represents ISO 639 Language codes.
*******************************************************************************/

public class iso639
{
	static String ms_Code3[][];
	static String ms_Code2[][];
	/**
	 * Rows map a deprecated code (column 0) to its replacement (column 1).
	 */
	static String ms_Deprecated[][];
	static List<String> m_supportedCodes = new ArrayList<String>();
	/**
	 * This is initialized before the static block and outside any try. A missing DefaultRegion
	 * bundle makes class initialization fail.
	 */
	final static ResourceBundle m_defaultRegion = ResourceBundle
			.getBundle("com.zallador.g11n.util.data.DefaultRegion");
	static
	{
		ULocale[] supportedLocales = ULocale.getAvailableLocales();
		for (int i = 0; i < supportedLocales.length; i++)
			m_supportedCodes.add(supportedLocales[i].getLanguage());

		try
		{
			ResourceBundle res = ResourceBundle.getBundle("com.zallador.g11n.util.data.iso639");
			ms_Code3 = (String[][]) res.getObject("codes_3");
			ms_Code2 = (String[][]) res.getObject("codes_2");
			ms_Deprecated = (String[][]) res.getObject("deprecationData");
		}
		catch (Exception e)
		{
			DEBUG.println("The resource bundle for iso 639 was not loaded...");
		}
	}

	/**
	*Returns the normalized lower case code, preferring the two letter form, or an empty String if the code is not valid.
	*@param p_sLanguageCode input ISO 639 code to be investigated
	**/
	public static String normalizeStrict(String p_sLanguageCode)
	{
		//Input ISO 639 language codes should be processed as lower case.
		if(p_sLanguageCode != null)
			p_sLanguageCode = p_sLanguageCode.toLowerCase(); 
		String code = p_sLanguageCode;

		// Private-use codes qaa-qtz and qa-qt pass here without a table entry and are returned as
		// they are.
		if (!exists(p_sLanguageCode))
			return "";

		//to handle deprecated codes, revert to the new codes, iw, etc are converted to their new equivalents
		int index = ArrayUtils.getIndex(ms_Deprecated, p_sLanguageCode);
		// Replacement happens before shortening, so a deprecated three-letter code can still end
		// as a two-letter one.
		if(index != -1)
			code = ms_Deprecated[index][1];

		 // A three-letter code with a two-letter form is shortened; one without it is kept.
		 if(code.length() == 3)
		 {
			index = ArrayUtils.getIndex(ms_Code3, code);
			if (index != -1)
			{
				String res = ms_Code3[index][1];
				if (res.length() > 0)
			  		return res;
			}
         }
   		return code;
	}
	
	//returns a normalized form of passed in code. if input is not a valid code returns the input lower-cased
	//can most often be called to obtain Java equivalents.
	public static String normalize(String p_sLanguageCode)
	{
		//Input ISO 639 language codes should be processed as lower case.
		if (p_sLanguageCode != null) 
		  p_sLanguageCode = p_sLanguageCode.toLowerCase(); 
		String code = normalizeStrict(p_sLanguageCode);
		// A null code reaches toLowerCase() here and throws NullPointerException.
		return (code.length() == 0 ? p_sLanguageCode.toLowerCase() : code);
	}


	//Normalizes p_sLanguageCode, and if it is a two letter code which is found in code table then the lower-case code is returned.else returns empty String ""
	//can most often be called to obtain Java equivalents.
	public static String getCode(String p_sLanguageCode)
	{
		String code = normalize(p_sLanguageCode);
		// Only two-letter table codes pass. A language with only a three-letter code, or a
		// private-use code, yields "".
		if (ArrayUtils.contains(ms_Code2, code ))
			return code;
		else
		  return "";
	}

	//Returns a sorted iterator over 'normalized' ISO 639 codes (the two letter code where one exists).
	public static Iterator getAvailable()
	{
	    TreeSet<String> codes = new TreeSet<String>();
		// Each codes_3 row gives exactly one entry, so only languages listed in codes_3 appear.
		for(int i=0; i<ms_Code3.length; i++)
	      //choose the shorter as a normalized form
		  if (ms_Code3[i][1].length() > 0)
		  	codes.add(ms_Code3[i][1]);
		  else
			codes.add(ms_Code3[i][0]);

		return codes.iterator();
	}

	//Returns an iterator over 'normalized' ISO 639 codes with the two letter codes first.
	public static Iterator getAvailableShortestFirst()
	{
	    Vector<String> v = new Vector<String>();
		Vector<String> w = new Vector<String>();
		for(int i=0; i<ms_Code3.length; i++)
		  if (ms_Code3[i][1].length() > 0)
		  	v.add(ms_Code3[i][1]);
		  else
			w.add(ms_Code3[i][0]);

		int term = v.size();
		// Inserting at index size() appends. Both groups keep table order and are not sorted.
		v.addAll(term,w);

		return v.iterator();
	}


	//Lower cases p_sLanguageCode, and if is a valid iso 639 code then the three letter, lower-case code is returned else returns empty String ("")
	//can most often be called to obtain Java equivalents.
	public static String getCode3(String p_sLanguageCode)
	{
		//Input ISO 639 language codes should be processed as lower case.
		String code =  p_sLanguageCode.toLowerCase();

		//to handle deprecated codes revert to the new codes, iw, etc are converted to their new equivalents
		int index = ArrayUtils.getIndex(ms_Deprecated, code);
		if(index != -1)
			code = ms_Deprecated[index][1];
			
	
		// An unknown two-letter code, including private-use "qa", returns "" at once.
		if (code.length() == 2)
		{
			index = ArrayUtils.getIndex(ms_Code2, code );
			if (index != -1)
				code = ms_Code2[index][1];
			else
				return ("");
		}
		if (ArrayUtils.contains(ms_Code3, code ))
	   	  return code;

		return "";
	}

	//Determines whether this language code is defined according to  ISO 639
	//Input ISO 639 language code, false or true is returned 
	//depending on its status as a valid ISO 639 Language Code.
	public static boolean exists(String p_sLanguageCode)
	{
		if (p_sLanguageCode == null)
			return false;

		// Deprecated codes count as valid. Table lookups use the caller's case, while the
		// private-use ranges ignore case.
		if (ArrayUtils.contains(ms_Deprecated, p_sLanguageCode))
			return true;

		if (p_sLanguageCode.length() == 3)
		{
			if ((p_sLanguageCode.compareToIgnoreCase("qaa") >= 0) && (p_sLanguageCode.compareToIgnoreCase("qtz") <= 0))
		  		return true;
			return ArrayUtils.contains(ms_Code3, p_sLanguageCode);
		}
		else if (p_sLanguageCode.length() == 2)
		{
			if ((p_sLanguageCode.compareToIgnoreCase("qa") >= 0) && (p_sLanguageCode.compareToIgnoreCase("qt") <= 0))
			  return true;
			return ArrayUtils.contains(ms_Code2, p_sLanguageCode );
		}
		else
			return false;
	}

	//Calls getJavaDisplayName(p_sLanguageCode, Locale.getDefault)
	public static String getJavaDisplayName(String p_sLanguageCode)
	{
		return getJavaDisplayName(p_sLanguageCode, Locale.getDefault());
	}

	//Java display name for the normalized p_sLanguageCode in the context of Java locale loc; unsupported display languages fall back to US English
	public static String getJavaDisplayName(String code, Locale loc)
	{
		if (code == null)
			code = "";
			if (loc == null)
				loc = new Locale("", "", "");
		code=normalize(code);
		if (loc.getLanguage().length() > 0)
		  if (!m_supportedCodes.contains(loc.getLanguage()))
		    loc = Locale.US;
		// The code goes in the language slot, unlike iso3166 which uses the country slot.
		ULocale uCodeLoc = new ULocale(code, "", "");
		ULocale uLocale = ULocale.forLocale(loc);
		String name = uCodeLoc.getDisplayLanguage(uLocale);
		// ICU echoes the code when it has no name, so this retries with US English.
		if (code.equalsIgnoreCase(name))
		  name = uCodeLoc.getDisplayLanguage(ULocale.US);
		return name.trim();
	}

	/**
	*Always returns false.
	*@param code  input language code
	**/
	private static boolean isSupported(String code)
	{
		return false;
	}

	/**
	* Returns display name for langcode from the iso639DisplayNames resources if available for the requested language,
	* otherwise returns Java display name, 
	* (calls getJavaDisplayName(String p_sLanguageCode, Locale p_loc))
	@param langcode ISO 639 code, upper or lower case
	@param p_loc Java locale to use
	**/
	public static String getDisplayName(String langcode, Locale p_loc)
	{
		if (langcode == null || langcode.equals(""))
			return "";

		String rbData = null;

		// first, check the Java iso639DisplayNames.properties..
		try
		{
			ResourceBundle res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.iso639DisplayNames", p_loc);
			Locale loc = res.getLocale();

			// The resource is keyed by the three-letter code.
			String key = getCode3(langcode);
			rbData = res.getString(key);
			//if we get the requested language or are set up for en and route to default ISO names, return data found, such table does not contain variants
			if (loc.getLanguage().equals(p_loc.getLanguage()) || ((loc.getLanguage().equals(""))&& (p_loc.getLanguage().equals("en"))))
				return rbData;
		}
		catch (Exception e)
        {
			// here if resource does not exist
        }

		// next, let Java try to format the data
		String javaData = getJavaDisplayName(langcode, p_loc);

		//if java information exists and does not look like an invalid normalized form we found something
		if ((javaData != null) && (!javaData.equalsIgnoreCase(normalize(langcode))))
			return javaData;

		// drop back to the data found in the resource file
		if ( (rbData != null) && (rbData.length() > 0))
			return rbData;

		// ... or if really nothing to show, the Java formatted name
		return javaData;
	}

	//calls getDisplayName(String p_sLanguageCode, Locale p_loc) with the default locale
	public static String getDisplayName(String langcode)
	{
		return getDisplayName(langcode, Locale.getDefault());
	}


	//display name of loc in displayLoc, falling back to the root-locale name, then the default-locale name.
	public static String requestLocale(Locale loc, Locale displayLoc)
	{
		// Compares the name in displayLoc with the default-locale name. When they are equal and
		// displayLoc is not the default, the root-locale name (usName) is returned.
		String requested = loc.getDisplayName(displayLoc);
		String dftName = loc.getDisplayName();
		String usName = loc.getDisplayName(new Locale("", ""));

		if (requested.compareTo(dftName) != 0)
		 return requested;

		if (requested.compareTo(dftName) == 0 && (!displayLoc.equals(Locale.getDefault())))
			  return usName;
	
		return dftName;
	}

	//returns the default region for the language, or empty String if none is known
	public static String getDefaultRegion(String p_sLanguageCode)
	{
		// A null code throws NullPointerException. Only languages with a two-letter code can match
		// a key.
		String langCode = getCode(p_sLanguageCode.toLowerCase());
		String regionCode= null;
		try
		{
			regionCode = m_defaultRegion.getString(langCode.toLowerCase());
		}
		catch(MissingResourceException e)
		{
			// A missing key gives "".
			regionCode="";
		}

		return regionCode;
	}

} // end iso639 class
