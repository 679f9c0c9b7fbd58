package com.zallador.g11n.util.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;

/**
 * Resource bundle containing all data that are related to Java locales: "moved elsewhere"
 * table, set of available locales, a matching table that makes sure we can resolve e.g.
 * "he_IL" and say it should be considered to be the same as "iw_IL", etc.
 */
public class javaLocales extends ListResourceBundle {

	/** Java-to-3066 locale map (legacy Java codes to current codes). */
	static final Object[][] specialMappingsJavaTo3066 = new Object[][] {
		// Only translate specials, not basic languages (e.g. "en" -> "en", not "en_US")
        { new Locale("iw", ""), "he" },
        { new Locale("iw", "IL"), "he_IL" },
        { new Locale("no", "NO"), "nb_NO" },
        { new Locale("no", "NO", "NY"), "nn_NO" },
        { new Locale("in", ""), "id" },
        { new Locale("in", "ID"), "id_ID" },
    };

	/** 3066-to-Java locale map (current codes to legacy Java codes). */
	static final Object[][] specialMappings3066toJava = new Object[][] {
		{ "he", new Locale("iw", "") },
		{ "he_IL", new Locale("iw", "IL") },
		{ "nb_NO", new Locale("no", "NO") },
		{ "nn_NO", new Locale("no", "NO", "NY") },
		{ "id", new Locale("in", "") },
		{ "id_ID", new Locale("in", "ID") },
	};

	/** List of supported Java tostring()s. Use Arrays.binarySearch(supportedLocales, "string") */
	static final String[] supportedLocales = init();
	
	/**
	 * Index 0 holds the root locale "" and the rest hold the available locales, so the array is
	 * one longer than the locale list. If the available list already includes root, "" appears
	 * twice, and binarySearch still finds it.
	 */
	private static String[] init() {
		Locale[] locales = Locale.getAvailableLocales();
		String[] translatedSupportedLocales = new String[locales.length + 1];
		// Generate my own list of supported Java locales, adding root, and sorting.
		translatedSupportedLocales[0] = "";
		for (int x = 0; x < locales.length; x++) {
			translatedSupportedLocales[x+1] = locales[x].toString();
		}
		// The sort is required because lookups use Arrays.binarySearch. The empty string sorts
		// first.
		Arrays.sort(translatedSupportedLocales);
		return translatedSupportedLocales;
	}
	
	/** Nested lookup table: language | country | variant | Locale */
	@SuppressWarnings("unchecked")
	static final HashMap<String, HashMap<String, HashMap<String, Locale>>> localeTable = init2();
	
	/**
	 * On a miss, this creates and stores an empty map, so a lookup chain never returns null.
	 */
	private static HashMap retrieve(HashMap src, String key) {
		if (src.containsKey(key)) {
			return (HashMap)src.get(key);
		} else {
			HashMap v = new HashMap();
			src.put(key, v);
			return v;
		}
	}

	/**
	 * Placing the same language, country and variant again overwrites the earlier Locale.
	 */
	private static void placeLocale(HashMap<String, HashMap<String, HashMap<String, Locale>>> l, String lang, String country, String variant, Locale loc) {
		HashMap<String, HashMap<String, Locale>> step1 = retrieve(l, lang);
		HashMap<String, Locale> step2 = retrieve(step1, country);
		step2.put(variant, loc);
	}

	/**
	 * Builds the locale table from the available locales plus fixed special entries.
	 */
	private static HashMap<String, HashMap<String, HashMap<String, Locale>>> init2() {
		HashMap<String, HashMap<String, HashMap<String, Locale>>> l = new HashMap<String, HashMap<String, HashMap<String, Locale>>>();
		
		// These Hindi entries are overwritten if the available locales contain the same keys.
		placeLocale(l, "hi", "", "", new Locale("hi", ""));
		placeLocale(l, "hi", "IN", "", new Locale("hi", "IN"));
		Locale[] locales = Locale.getAvailableLocales();
		for (int x = 0; x < locales.length; x++) {
			// Locales with a script or extensions render with "#". Skipping them keeps them from
			// overwriting the plain entry with the same language, country and variant.
			if (locales[x].toString().contains("#")) {
				// skip locales with script or extensions
			} else {
				placeLocale(l, locales[x].getLanguage(), locales[x].getCountry(), locales[x].getVariant(), locales[x]);
			}
		}
		placeLocale(l, "", "", "", new Locale("", "", ""));
		// These entries come after the loop so they win. Each maps current codes to a legacy Java
		// Locale.
		placeLocale(l, "he", "", "", new Locale("iw", ""));
		placeLocale(l, "he", "IL", "", new Locale("iw", "IL"));
		placeLocale(l, "yi", "", "", new Locale("ji"));
		placeLocale(l, "yi", "001", "", new Locale("ji", "001"));
		placeLocale(l, "nb", "NO", "", new Locale("no", "NO"));
		placeLocale(l, "nn", "NO", "", new Locale("no", "NO", "NY"));
		placeLocale(l, "id", "", "", new Locale("in", ""));
		placeLocale(l, "id", "ID", "", new Locale("in", "ID"));
		
		return l;
	}

	/** The actual contents */
	static final Object[][] contents = {
	         { "supportedLocales", supportedLocales },
	         { "specialMappingsJavaTo3066", specialMappingsJavaTo3066 },
	         { "specialMappings3066toJava", specialMappings3066toJava },
	         { "localeTable", localeTable }
	};

	/* (non-Javadoc)
	 * @see java.util.ListResourceBundle#getContents()
	 */
	@Override
	protected Object[][] getContents() {
		return contents;
	}

}
