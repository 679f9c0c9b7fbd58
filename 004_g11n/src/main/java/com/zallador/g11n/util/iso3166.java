package com.zallador.g11n.util;

import com.ibm.icu.util.ULocale;
import com.zallador.g11n.ui.DEBUG;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

/*******************************************************************************
	Represents ISO 3166 Country codes.
*******************************************************************************/
public class iso3166
{

/**
 * Row tables loaded from the bundle. In codes_3, column 1 holds the two-letter form; in codes_2,
 * column 1 holds the three-letter form. An empty column 1 means there is no counterpart. Both
 * tables stay null if loading fails.
 */
static String ms_Code3[][];
static String ms_Code2[][];
/**
 * Language codes of the ICU available locales. Many locales share a language, so entries repeat;
 * the list is only used with contains().
 */
static List<String> m_supportedCodes = new Vector<String>();
static
{
	ULocale[] supportedLocales = ULocale.getAvailableLocales();
	for (int i = 0; i < supportedLocales.length; i++)
		m_supportedCodes.add(supportedLocales[i].getLanguage());

	try
	{
		// Requests the root locale, so the base bundle is loaded rather than one chosen by the
		// default locale.
		ResourceBundle res = ResourceBundle.getBundle("com.zallador.g11n.util.data.iso3166", new Locale("", ""));
		ms_Code3 = (String[][]) res.getObject("codes_3");
		ms_Code2 = (String[][]) res.getObject("codes_2");
	}
	catch (Exception e)
	{
		// On failure the class still initializes, with both tables null.
		DEBUG.println("[GLX.001.0001] Resource Not Found. The resource bundle for iso 3166 was not loaded.");
	}
}

	/* Maps a known three letter code to its two letter form, otherwise converts to upper case.*/
	public static String normalize(String p_sCode)
	{
		if (p_sCode == null)
			return "";

		String code = p_sCode;
		// Only three-letter codes are mapped. Anything else, including a three-letter code with no
		// two-letter form, is only upper-cased.
		if(code.length() == 3)
		{
			int index = ArrayUtils.getIndex(ms_Code3, code);
			if (index != -1)
			{
				String res = ms_Code3[index][1];
				if (res.length() > 0)
			  		return res;
			}
		}

		// No validation happens here: "de" becomes "DE", and an unknown "abcd" becomes "ABCD".
		return code.toUpperCase();
	}

	/**
	*This method should be used prior to calling getDisplayName
	*@param p_sCode ISO 3166 Country Code to be examined
	*@return The String  normalized version of p_sCode, if p_sCode is valid as defined by com.zallador.g11n.util.iso3166,
	otherwise empty String ""
	**/
	public static String normalizeStrict(String p_sCode)
	{
  		// Validity is checked on the raw input (case-insensitively) before normalizing, so invalid
  		// codes give "" instead of upper-cased input.
  		return (exists(p_sCode) ? normalize(p_sCode) : "");
	}

	//Normalizes and if code is valid as defined by iSO-3166 or is private use then the normalized upper case code is returned
	//otherwise empty String is returned
	public static String getCode(String p_sCountryCode)
	{
		String code = normalize(p_sCountryCode);

		if (ArrayUtils.contains(ms_Code2, code))
			return code;
		if (isPrivateUse(code))
			return code;

		return "";
	}

	/**
	 * Reserved ranges are AA, ZZ and QM-QZ for two letters, and AAA-AAZ, QMA-QZZ, XAA-XZZ and
	 * ZZA-ZZZ for three. Unlike exists(), two-letter X codes are not treated as private here.
	 */
	public static boolean isPrivateUse(String code)
	{
		if (code == null) return false;
		// The bounds are lowercase, so input is lowered first; "QM" and "qm" match alike.
		code = code.toLowerCase();
		if (code.length() == 2)
		{
			if (code.equals("aa")) return true;
			if (code.equals("zz")) return true;
			if ((code.startsWith("q")) && (code.compareTo("ql") > 0)) return true;
		}
		else if (code.length() == 3)
		{
			if ((code.compareTo("aaa") >= 0) && (code.compareTo("aaz") <= 0)) return true;
			if ((code.compareTo("qma") >= 0) && (code.compareTo("qzz") <= 0)) return true;
			if ((code.compareTo("xaa") >= 0) && (code.compareTo("xzz") <= 0)) return true;
			if ((code.compareTo("zza") >= 0) && (code.compareTo("zzz") <= 0)) return true;
		}
		return false;
	}

	public static String getCode3(String p_sCountryCode)
	{
		String code = normalize(p_sCountryCode);

		// A known two-letter code is widened through codes_2. An unknown one falls through to the
		// codes_3 check below.
		if(code.length() == 2)
		{
			int index = ArrayUtils.getIndex(ms_Code2, code);
			if (index != -1)
			{
				String res = ms_Code2[index][1];
				if (res.length() > 0)
					return res;
			}
		}
		// Also accepts input that is already a known three-letter code.
		if (ArrayUtils.contains(ms_Code3, code))
			return code;
		return "";
	}


	/**
	*Determines whether this country code is defined according to ISO 3166.
	*@param p_sCountryCode ISO-3166 Country Code, 2 or 3 letter. No normalization necessary.
	*@return true if p_sCountryCode is valid, otherwise false
	**/
	public static boolean exists(String p_sCountryCode)
	{
		// Accepts the same reserved ranges as isPrivateUse, plus any two-letter code starting with
		// "x".
		if(p_sCountryCode == null)
			return false;

		p_sCountryCode = p_sCountryCode.toLowerCase();
  		switch (p_sCountryCode.length())
		{
			case 2 :
  			{
				if (p_sCountryCode.equals("aa")) return true; //reserved
				if (p_sCountryCode.startsWith("x")) return true; //Reserved for custom specifications
				if (p_sCountryCode.equals("zz")) return true;
				if ((p_sCountryCode.startsWith("q")) && (p_sCountryCode.compareTo("ql") > 0)) return true;
				// The table lookup uses the lowercased code.
				return ArrayUtils.contains(ms_Code2, p_sCountryCode);
			}
			case 3 :
			{
				//first check that it is not one of the reserved strings
				if ((p_sCountryCode.compareTo("aaa") >= 0) && (p_sCountryCode.compareTo("aaz") <= 0)
					|| (p_sCountryCode.compareTo("qma") >= 0) && (p_sCountryCode.compareTo("qzz") <= 0)
					|| (p_sCountryCode.compareTo("xaa") >= 0) && (p_sCountryCode.compareTo("xzz") <= 0)
					|| (p_sCountryCode.compareTo("zza") >= 0) && (p_sCountryCode.compareTo("zzz") <= 0))
					return true;
	   			return ArrayUtils.contains(ms_Code3, p_sCountryCode);
			}
			default:
			{
				return false;
			}
		}
	}

	/**
	*Returns the Java standard display name for p_sCountryCode in the default locale.
	*
	*Calls getJavaDisplayName(p_sCountryCode, default java locale)
	@return the name, or the code itself if no name exists.
	@param p_sCountryCode  ISO 3166 Country Code
	**/ 
	public static String getJavaDisplayName(String p_sCountryCode)
	{
		return getJavaDisplayName(p_sCountryCode, Locale.getDefault());
	}

	/**
	*Returns the Java display name representing iso 3166 country code valued p_sCountryCode.
	*Unsupported display languages fall back to US English.
	*@return the name, or the code itself if no name exists.
	@param p_sCountryCode ISO 3166 Country Code
	@param p_loc Java locale to use for the display
	**/
	public static String getJavaDisplayName(String p_sCountryCode, Locale p_loc)
	{
		if (p_sCountryCode == null)
			p_sCountryCode = "";
			
		//Gracefully accept a null locale
		if (p_loc == null)
			p_loc = new Locale("", "", "");	

		// A display language outside the ICU list falls back to Locale.US. An empty language, as
		// from a null locale, is kept.
		if (p_loc.getLanguage().length() > 0)
		  if (!m_supportedCodes.contains(p_loc.getLanguage()))
		    p_loc = Locale.US;
		    
		// The code goes in the country slot, so getDisplayCountry names it.
		ULocale uCodeLoc = new ULocale("", p_sCountryCode, "");
		ULocale uLocale = new ULocale(p_loc.getLanguage(), p_loc.getCountry(), p_loc.getVariant());
			
		String name = uCodeLoc.getDisplayCountry(uLocale);
		// When ICU has no name, it echoes the code, so this retries with US English.
		if (p_sCountryCode.equalsIgnoreCase(name))
		  name = uCodeLoc.getDisplayCountry(ULocale.US);

		return name.trim();
	}

	/**
	*Returns display name representing iso 3166 country code valued p_code, taken from the
	*iso3166DisplayNames resources or from Java.
	*
	@param p_code ISO-3166 Country Code for which a display name is required, 2 or 3 letter
	@param p_loc Java locale to use for the display
	**/
	public static String getDisplayName(String p_code, Locale p_loc)
	{
	  if (p_code == null)
		 return "";

	  if (p_code.equals(""))
		return "";

	  String rbData = null;
	  // The key is the normalized code: a three-letter code is mapped to two letters, otherwise it
	  // is upper-cased.
	  String key = normalize(p_code);
	  // first, check the Java iso3166DisplayNames.properties..
	  try
	  {
         ResourceBundle res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.iso3166DisplayNames", p_loc);
         rbData = res.getString(key); 
         // The bundle text is returned only when the bundle's language equals the requested one.
         // Otherwise rbData, if found, is kept as a later fallback. Any exception, such as a
         // missing key, falls through.
         Locale loc = res.getLocale();
           //if we get the requested language return data found, such table does not contain variants
		  if (loc.getLanguage().equals(p_loc.getLanguage())) 
		    return rbData;
      }
       catch(Exception e)
       {
      	 // here if resource does not exist
       }
       // A real Java name wins over bundle text in another language. Bundle text is used only when
       // Java just echoes the key.
       String javaData = getJavaDisplayName(key, p_loc);
       //if javaData is valid (not the same as normalized code, not null) revert to that
       if ( (javaData != null) && (!javaData.equalsIgnoreCase(key)) )
       {
         return javaData;
       }
       if ( (rbData != null) && (rbData.length() > 0) )
         return rbData;
       //just return the java-provided data -- it may have defaulted to the normalized form
       return javaData;
	}

	//return a read-only Iterator ordered by the two letter iso 3166 codes
	public static Iterator getAvailable()
	{
	    // The TreeSet sorts and drops duplicates. It is a fresh copy, so removal through the
	    // iterator never touches ms_Code2.
	    TreeSet<String> codes = new TreeSet<String>();
	    for (int i = 0; i < ms_Code2.length; i++)
	    {
			codes.add(ms_Code2[i][0]);
	    }
		return codes.iterator();
	}

} // End iso3166 class
