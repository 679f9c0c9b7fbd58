package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.data.ianaNames;

import java.util.Iterator;
import java.util.Locale;

/*******************************************************************************
	RFC 3066 language tag support.
**/
public class rfc3066 {
	protected static String []ms_IanaNames = null;
	static{
		ms_IanaNames = ArrayUtils.prepare(ianaNames.getValidCodes());
	}

	public static iContext toIContext(String tag) {
		// Parsing is delegated to rfc3066bis, which returns null on a parse error.
		return rfc3066bis.toIContext(tag);

	}
	public static boolean isValid (String input) {
		return true;
	}
	public static String fromIContext(iContext p_ic) {
		return fromIContext(p_ic, false);
	}


	public static String fromIContext(iContext p_ic, boolean requireValid)	{
		StringBuffer result = new StringBuffer();

		// Neutral and user-default contexts give "". A server default is replaced by the JVM
		// default locale.
		if (p_ic.isAbstract())
		{
			if (p_ic.isNeutral()) //language neutral settings
			{
				return "";
			}
			if (p_ic.isServerDefault())
				p_ic = new iContext(Locale.getDefault());
			else
				if (p_ic.isUserDefault())
					return "";
		}

		// With no language, only extensions are emitted. Key and value are joined without a
		// separator: key "k1" with value "v1" gives "x-k1v1".
		if (!p_ic.isLanguageSet())
		{
			if(p_ic.hasExtensions())
			{
				Iterator iter = p_ic.getExtensions();
				while(iter.hasNext())
				{
					String key = (String)iter.next(); 
					String value = p_ic.getExtension(key);
					result.append("-");
					result.append(key);
					result.append(value);
			 	}
				return "x"+result.toString();
			}
			return "";
		}

		// We have a valid language.
		result.append(normalizePrimaryTag(p_ic.getLanguage()));
		DEBUG.println("rfc3066: fromIContext: lang=" + result.toString(), 10);
		if (result.length() == 0)
			return "";

		// Region.
		if (p_ic.isRegionSet ())
		{
				// A region failing iso3166.exists is dropped. A known three-letter region becomes
				// its upper-case two-letter form.
				if(iso3166.exists(p_ic.getRegion()))
				{
					result.append('-');
				  result.append(iso3166.normalize (p_ic.getRegion()));
				}
		}
		// Locale variant.
		if (p_ic.isVariantSet())
		{
			// A variant failing normalizeSubtag is dropped.
			String variant = normalizeSubtag(p_ic.getVariant());
			if (variant != null)
			{
				result.append ('-');
				result.append(variant);
			}
		}
		else if (p_ic.isCurrencyEuro() && !requireValid) {
			// no variant is appended for the euro currency
		}

		return result.toString();
	} // fromIContext (Locale, boolean)

	//returns lowercase primary tag mapped through 639, IANA names, or as an 'x-' private tag; empty if not valid
	//can most often be called to obtain Java equivalents.
	public static String normalizePrimaryTag(String p_languageCode)
	{
			if(p_languageCode == null)
				return "";
			// use 639 function to try to handle ('i', 'x', zh, yue, zn ...)
			String result = iso639.normalize(p_languageCode);
			//check for language negation tags
			if (result.startsWith("i-") || result.startsWith("x-"))
				result = result.substring(2);

			//return if it is a valid ISO639 code
			if (iso639.exists(result))
				return result;

			//ianaNames is a superset for codes iso639 does not know.
			if (ArrayUtils.contains(ms_IanaNames,"i-" +  result))
				return "i-" + result;
			if (ArrayUtils.contains(ms_IanaNames,result))
			{
				return result;
			}
			// The value must be 2-8 ASCII lowercase letters; otherwise the result is "".
			if (!internal_validate(result))
				return "";
			//it is an unknown but compliant rfc3066 value, so convert to valid 'x-' value
			return "x-"+result;
	}//normalizePrimaryTag

	private static boolean internal_validate(String input)
	{
		if (input == null)
			return false;
		if (input.length() < 2)
			return false;

		// else, get by with obvious checks
		if (input.startsWith("i-") || input.startsWith("x-"))
			input = input.substring(2);

		// Length is checked after stripping the prefix, so "x-abcdefgh" passes.
		if (input.length() > 8)
			return false;

		for (int i = 0; i < input.length(); i++)
		{
			if( (input.charAt(i) < 'a') || (input.charAt(i) > 'z'))
			{
				DEBUG.println("rfc3066: internal_validate: false " + input.charAt(i), 10);
				return false;
			}
		}
		return true;
	}

	public static String normalizeSubtag(String p_Tag)
		{
			if (null == p_Tag)
				return null;
			// Length must be 1-8. Together, the two checks below admit only ASCII letters and
			// digits, in either case. The tag is returned unchanged.
			if (p_Tag.length() < 1
				|| p_Tag.length() > 8)
			{
				return null;
			}
			for (int i = 0; i < p_Tag.length(); i++)
			{
				char c = p_Tag.charAt(i);
				if (!Character.isLetterOrDigit(c))
					return null;
				// Must be between 'a' and 'z', or between '0' and '9'.
				if (c > 'z' || c < '0')
					return null;

				// Not valid between ':' and '@' or between '[' and '`' in
				// the ASCII table.
			}
			// Nice one, valid.
			return p_Tag;
		}

	/**
	*returns whether this tag is one of the IANA registered names
	*@param code  input tag
	*/
	public static boolean isIanaSpecial(String code)
	{
		if (code == null)
			return false;
		if (code.equals(""))
			return false;
		return ArrayUtils.contains(ms_IanaNames, code);
	}
} // end rfc3066
