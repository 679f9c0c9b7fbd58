package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
	Conversions to/from Microsoft Culture Info IDs.
 */
public class wmCultureInfo {
   /* Fields set from bundle data */
   static String[] ms_SupportedLocales;
   static String[][] ms_SpecialMappingsCultureInfoTo3066;
   static String[][] ms_SpecialMappings3066toCultureInfo;

   static {
	   // ms_SupportedLocales must be sorted ascending and in lowercase, because lookups run
	   // Arrays.binarySearch on a lowercased ID. The mapping tables need lowercase keys too. If
	   // loading fails, all three fields stay null and later lookups throw NullPointerException.
	   try {
		   ResourceBundle res = wmResourceBundle.getBundle("com.zallador.g11n.util.data.cultureInfoData");
		   ms_SupportedLocales = (String[])res.getObject("supportedLocales");
		   ms_SpecialMappingsCultureInfoTo3066 = (String[][])res.getObject("specialMappingsCultureInfoTo3066");
		   ms_SpecialMappings3066toCultureInfo = (String[][])res.getObject("specialMappings3066toCultureInfo");
	   }
	   catch (Exception e) {
		   DEBUG.println("The resource bundle for culture info was not loaded...");
		   e.printStackTrace();
	   }
   }

	/** Tells whether a Culture Info ID is supported by Microsoft. */
	public static boolean isMicrosoftSupported(String p_localeID) {
		return (Arrays.binarySearch(ms_SupportedLocales, p_localeID.toLowerCase())) >= 0;
	}

	/** Returns a value given the key */
	protected static String getString(String[][] p_map, String p_key) {
		if (p_key == null) return null;

		for (int i = 0; i < p_map.length; i++) {
			// Keys are compared case-sensitively and the first matching row wins, so later rows
			// with the same key are never read.
			if (p_key.compareTo(p_map[i][0]) == 0) {
				return p_map[i][1];
			}
		}

		return null;
	}

	/**
		Converts a Culture Info ID to an iContext. Unsupported IDs give
		an empty iContext.
	 */
	public static iContext toIContext(String p_cultureInfoID) {
		if ((p_cultureInfoID == null) || (p_cultureInfoID.length() == 0)) {
			return new iContext("");
		}

		if (!isMicrosoftSupported(p_cultureInfoID)) {
			return new iContext("");
		}

		// Microsoft specific IDs are first mapped to an RFC3066bis ID
		String mapping = getString(ms_SpecialMappingsCultureInfoTo3066,
						   p_cultureInfoID.toLowerCase());

		// Only a mapped value is rewritten; an unmapped ID goes to rfc3066bis with its original
		// case.
		if (mapping != null) {
			DEBUG.println("wmCultureInfo: Mapping from " + p_cultureInfoID + " to " + mapping);
			return rfc3066bis.toIContext(mapping);
		}

		return rfc3066bis.toIContext(p_cultureInfoID);
	}

	/** Tells whether it is a Microsoft specific Culture Info ID */
	public static boolean isMicrosoftSpecific(String toTest) {
		String mapping = getString(ms_SpecialMappingsCultureInfoTo3066,
						   toTest.toLowerCase());
		return (mapping != null);
	}

	public static String[] getAvailable() {
		return ms_SupportedLocales;
	}

	/**
	 * The first subtag is lowercased and subtags under four characters are uppercased. Longer ones
	 * are lowercased with a capital initial. Example: "ZH-HANT-tw" gives "zh-Hant-TW", and
	 * "es-419" stays "es-419". Null or empty input gives "".
	 */
	public static String capitalize(String id) {
		if (id == null) return "";
		if (id.equals("")) return "";

		StringTokenizer stk = new StringTokenizer(id, "-");
		int count = 0;
		StringBuffer buf = new StringBuffer();

		while (stk.hasMoreTokens()) {
			String tk = stk.nextToken();

			if (tk.length() == 0) continue;

			if (count == 0) {
				buf.append(tk.toLowerCase());
			}
			else {
				buf.append('-');
				if (tk.length() < 4) {
					// Region
					buf.append(tk.toUpperCase());
				}
				else {
					// Script or variant
					buf.append(tk.toLowerCase());
					// Overwrites the first character of the token just appended with its uppercase
					// form.
					buf.replace(buf.length() - tk.length(),
						    buf.length() - tk.length() + 1,
							tk.substring(0, 1).toUpperCase());
				}
			}
			count++;
		}
		return buf.toString();
	}

	/**
	 * Returns Microsoft Culture Info ID that best matches the given 
	 * language information, or null if no match is found. The returned 
	 * value contains the language, script, region and variants. 
	 */
	public static String fromIContext(iContext p_ic) {
		// A null context or a missing language gives "", but null is returned when no trimmed form
		// matches.
		if (p_ic == null) return "";

		StringBuffer buf = new StringBuffer();

		if (!p_ic.isLanguageSet()) {
			return "";
		}

		buf.append(p_ic.getLanguage());
		if (p_ic.isScriptSet()) {
			buf.append('-');
			buf.append(p_ic.getScript());
		}
		if (p_ic.isRegionSet()) {
			buf.append('-');
			buf.append(p_ic.getRegion());
		}
		if (p_ic.hasVariants()) {
			buf.append('-');				
			buf.append(p_ic.getVariant());
		}

		// Try the full ID, then drop trailing subtags until a match is found
		String potential_ci = buf.toString();

		DEBUG.println("wmCultureInfo: fromIContext: will test: " + potential_ci);

		// Example: "en-Latn-US" is tried, then "en-Latn", then "en". At each length the special
		// mapping is checked before the supported list.
		while (potential_ci.length() > 0) {
			String mapping = getString(ms_SpecialMappings3066toCultureInfo,
						   potential_ci.toLowerCase());
			if (mapping != null) {
				return capitalize(mapping);
			}					
			else if (isMicrosoftSupported(potential_ci)) {
				return capitalize(potential_ci);
			}
			else {
				int lastPart = potential_ci.lastIndexOf("-");
				if (lastPart != -1) {
					potential_ci = potential_ci.substring
						(0, lastPart);
				}
				else {
					potential_ci = "";
				}
				DEBUG.println("wmCultureInfo: trim " + potential_ci);
			}
		}
		
		return null;
	}
}
