package com.zallador.g11n.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Adds support for determining which locales are supported by creating a list 
 * of ResourceBundles based on ALL available java Locales.
 *
 *
 */
public class wmResourceBundleLoaderUtil extends wmResourceBundleLoader {
	/**
	 * isLocaleSupported Determines if a given Java Locale is supported by 
	 * wmResourceBundleLoader ie if it can generate a supported bundle.
	 *
	 * Returns:
	 *  -1 if the locale is not supported
	 *   0 if only the base bundle matches
	 *   1 if language is supported
	 *   2 if country is supported
	 *   3 if variant is supported
	 *
	 *  This method does not test for languages or countries only.
	 */
	public static int isLocaleSupported(String p_sBaseName, Locale p_Locale) {
		try {
			ResourceBundle myTSRB = wmResourceBundleLoader.getBundle(p_sBaseName, p_Locale);
			if(myTSRB == null) {
				return -1;
			}
			int score = 0;
			Locale loc = myTSRB.getLocale();
			// The score compares the requested locale with the locale of the bundle actually
			// loaded, which may be a fallback. Example: asking for fr_CA when only the fr bundle
			// exists scores 1. Empty parts compare equal, so asking for plain fr with an fr bundle
			// scores 3.
			if(p_Locale.getLanguage().equalsIgnoreCase(loc.getLanguage())) {
				score++;
			} 
			else {
				return score;
			}
			if(p_Locale.getCountry().equalsIgnoreCase(loc.getCountry())) {
				score++;
			}
			else {
				return score;
			}
			if(p_Locale.getVariant().equalsIgnoreCase(loc.getVariant())) {
				score++;
			}
			return score;
		}
		catch (MissingResourceException e) {
			return -1;
		}
	}

	/**
	 * getSupportedLocales.
	 *
	 * WARNING!!!  This is very time consuming!!!  and should not be called synchronously
	 *
	 * @param  p_sBaseName is base name.
	 * @param  defaultLoc will be included as the first element in the results if not null
	 * @return Vector containing only Locales whose bundle matches language, country and variant
	 */
	public static Vector getSupportedLocales(String p_sBaseName, Locale defaultLoc) {
		Vector v = new Vector();
		/* 
		 * Add each locale that generates a supported bundle 
		 * 
		 */
		Locale[] locs = Locale.getAvailableLocales();
		for(int i = 0; i < locs.length; i++) {
			int test = isLocaleSupported(p_sBaseName, locs[i]);
			if(test == -1) {
				// A -1 for any locale ends the scan and returns the locales gathered so far.
				return v;
			}
			// defaultLoc is added once, ahead of every matched locale.
			if(i == 0 && defaultLoc != null) {
				v.add(defaultLoc);
			}
			if(test == 3) {
				v.add(locs[i]);
			}
		}
		return v;
	}
}
