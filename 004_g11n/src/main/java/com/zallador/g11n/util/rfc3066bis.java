/*
 * Converts between language tag strings and iContext objects by handing parsing and formatting to
 * LanguageTag, and answers IANA registry questions by scanning the ianaNames lists without regard
 * to case. A parse failure makes toIContext return null, and isValid relies on that null.
 * getRfc3066bis and normalizeLangTag build on fromIContext and on rfc3066.normalizePrimaryTag.
 */
package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.data.ianaNames;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Properties;

/*******************************************************************************
	RFC 3066bis language tag support, based on the LanguageTag parser.
**/
public class rfc3066bis {
		
	public final static String keyTZ = "TZ";
	public final static String keyCURRENCY = "CUR";
	public final static String keyENCODING = "ENC";
	public final static String keyCALENDAR = "CAL";
	public final static String keyCOLLATOR = "COL";
	// Generic keyword for definitions not yet published in the registry.
	public final static String keyEXTENSION = "EXT";
	// Collation Properties. 
	public final static String keyCOLPROP = "WMCOL";
	public final static String keyIANA = "IANA";
	
	
	
	private static Properties registry;
	static
	{
		try
		{
			// A missing resource gives a null stream rather than an exception, so registry then
			// stays null.
			InputStream inStream = ClassLoader.getSystemResourceAsStream("com/zallador/g11n/util/data/ianareg.properties");
			if (inStream != null)
			{
				registry = new Properties();
				registry.load(inStream);
				inStream.close();
			}
		}
		catch (IOException iox)
		{
			DEBUG.println("rfc3066bis: (static): cannot load registry resources");
		}
	}

	protected static iContext getGrandfather(String tag)
	{
		return ianaNames.mapGrandfatheredTag(tag);
	}
	
	public static boolean isGrandfatheredTag(String tag)
	{
		if (tag == null) return false;
		return ianaNames.grandfatherTag(tag);
	}

	public static boolean isIanaRegisteredTag(String tag) {
		if (tag == null) return false;

		// A linear scan over every registered code, ignoring case.
		Iterator iter = ianaNames.getValidCodeIterator();
		while(iter.hasNext())
		{
			if (tag.compareToIgnoreCase((String)iter.next()) == 0)
				return true;
		}
		return false;

	}

	public static boolean isIanaSubLang(String subtag) 
	{
		// An absent sublanguage, null or empty, counts as acceptable rather than as a failed
		// lookup.
		if (subtag == null) return true;
		if (subtag.equals("")) return true;

		Iterator iter = ianaNames.getIanaSublangsIterator();
		while(iter.hasNext())
		{
			if (subtag.compareToIgnoreCase((String)iter.next()) == 0)
				return true;
		}

		return false;
	}

	public static boolean isIanaVariant(String subtag) 
	{
		if (subtag == null) return true;
		
		// Private variants skip the lookup once they are longer than four characters, so "xabcd"
		// is accepted and "xabc" must be in the list.
		if (subtag.toLowerCase().startsWith("x") && subtag.length() > 4)
			return true;

		Iterator iter = ianaNames.getIanaVariantIterator();
		while(iter.hasNext())
		{
			if (subtag.compareToIgnoreCase((String)iter.next()) == 0)
				return true;
		}
		return false;
	}



	// Interface with the parser 
	protected static iContext parse(String tag)
		throws ParseException
	{
		LanguageTag lt = new LanguageTag(tag);
		return lt.toIContext();
	}

	public static iContext toIContext(String tag) 
	{
		try
		{
			return parse(tag);
		}
		catch (ParseException pe)
		{
			// The parser's message and error offset are logged, and null is returned as the
			// failure signal.
			DEBUG.println(pe.getMessage());
			DEBUG.println("@" + pe.getErrorOffset());
			return null;
		}
	}

	public static boolean isValid (String input)
	{
		// Null input is reported valid before any parse is tried.
		if (input == null) return true;
		return (toIContext(input) != null);
	} 

	public static String fromIContext(iContext p_ic) 
	{
		return fromIContext(p_ic, false);
	}

	public static String fromIContext(iContext p_ic, boolean requireValid)
	{
		LanguageTag result = LanguageTag.fromIContext(p_ic);		

		return result.toString();
	}

	//returns the tag, without the "-x" private part unless includeExtensions is set
	public static String getRfc3066bis(iContext ic, boolean includeExtensions)
	{
		if (includeExtensions)
			return fromIContext(ic, false);

		String tag = fromIContext(ic, false);
		// Cuts at the first "-x-": "en-US-x-abc" gives "en-US".
		int privateUseStart = tag.indexOf("-x-");

		// The test is "> 0" rather than ">= 0", so the cut only applies when a language precedes
		// the private part, and an all-private tag such as "x-abc" contains no "-x-" and is
		// returned whole.
		if(privateUseStart > 0)
		  return tag.substring(0,privateUseStart);
		else
		  return tag;
	}

	public static String normalizeLangTag(String p_languageCode)
	{
		// Grandfathered tags are returned unchanged, bypassing primary tag normalization.
		if(ianaNames.grandfatherTag(p_languageCode))
			return p_languageCode;
			
		String res = rfc3066.normalizePrimaryTag(p_languageCode);
		// An empty result means the code was rejected, so the raw input, with its original case,
		// is wrapped as a private "x-" tag.
		if(res.length() == 0)
			return "x-"+p_languageCode;
		
		return res;
	}

} /* rfc3066bis */
