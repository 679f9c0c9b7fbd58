package com.zallador.g11n.text;

import com.zallador.g11n.util.iContext;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Simple class that provides access to a Locale or iContext object for an
 * Accept-Language HTTP header.
 * 
 */
public class AcceptLanguage {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private AcceptLanguage() {

    }

    /**
     * Gets the first language out of a list of Accept-Language header values.
     * 
     * @param acceptLang
     *            the language string to parse
     * @return the first language out of an ordered list of values
     */
    public static iContext getIContext(String acceptLang) {
	return new iContext(getLanguage(acceptLang));
    }

    /**
     * Gets the first language out of a list of Accept-Language header values.
     * 
     * @param acceptLang
     *            the language string to parse
     * @return the first language out of an ordered list of values in rfc3066
     *         string format
     */
    public static String getLanguage(String acceptLang) {
	TreeMap t = processAcceptLanguage(acceptLang);
	// Null or empty input always yields one "i-default" entry. Input made only of commas yields an
	// empty map, and firstKey() then throws NoSuchElementException.
	return (String) t.get(t.firstKey());
    }

    /**
     * Gets an ordered list of languages out of a list of Accept-Language header
     * values.
     * 
     * @param acceptLang
     *            the language string to parse
     * @return the ordered list of languages in rfc3066 string format
     */
    public static String[] getLanguages(String acceptLang) {
	Vector v = new Vector();
	TreeMap t = processAcceptLanguage(acceptLang);
	Iterator i = t.keySet().iterator();
	while (i.hasNext()) {
	    v.add((String) t.get(i.next()));
	}
	return (String[]) v.toArray(new String[v.size()]);
    }

    /**
     * Gets the first language out of a list of Accept-Language header values.
     * 
     * @param acceptLang
     *            the language string to parse
     * @return the first language out of an ordered list of values
     */
    public static Locale getLocale(String acceptLang) {
	TreeMap t = processAcceptLanguage(acceptLang);
	iContext ic = new iContext((String) t.get(t.firstKey()));
	return ic.getJavaLocale(true);
    }

    /**
     * Gets an ordered list of languages out of a list of Accept-Language header
     * values.
     * 
     * @param acceptLang
     *            the language string to parse
     * @return the ordered list of languages in Locale format
     */
    public static Locale[] getLocales(String acceptLang) {
	Vector v = new Vector();
	TreeMap t = processAcceptLanguage(acceptLang);
	Iterator i = t.keySet().iterator();
	while (i.hasNext()) {
	    iContext ic = new iContext((String) t.get(i.next()));
	    v.add(ic.getJavaLocale(true));
	}
	return (Locale[]) v.toArray(new Locale[v.size()]);
    }

    /**
     * Processes the acceptLang parameter to return a TreeMap of locales ranked
     * in order of descending preference.
     * 
     * @param acceptLang
     *            the language string to parse
     * @return TreeMap of preferred locales, through weighting factor
     */
    private static TreeMap processAcceptLanguage(String acceptLang) {
	/* setup */
	TreeMap userLocale = new TreeMap(new reverseStringComparator());
	String LocaleName = new String();
	String LocaleWeight = new String();
	if (acceptLang == null)
	    acceptLang = "i-default;q=0.0";
	if (acceptLang.equals(""))
	    acceptLang = "i-default;q=0.0";

	/* tokenize the Accept-Language string */
	StringTokenizer stk = new StringTokenizer(acceptLang, ",");
	if (stk.countTokens() > 0) {
	    // This adjustment accumulates across the whole header, so each later duplicate weight
	    // drops further below its stated value.
	    double weight_adj = 0.0;

	    /* add each "token" to the TreeMap */
	    while (stk.hasMoreTokens()) {
		/* chop off any white space */
		String f = stk.nextToken().trim();

		/* check if there's a semicolon */
		int position = f.indexOf(";");
		// A token starting with ";" (position 0) takes the else branch: the whole token becomes
		// the name, with weight 1.0.
		if (position > 0) {
		    /* grab the locale part. e.g. "en-us" or "en" or "x-klingon" */
		    LocaleName = f.substring(0, position).trim();

		    /*
		     * grab the weight part. e.g. "1.0" or "0.8" or "0" (no 'q')
		     */
		    int q = f.indexOf("q", position);
		    int eq = f.indexOf("=");
		    // A weight is read only when the first '=' in the token directly follows the first
		    // 'q' after the ';'. Otherwise the weight defaults to 1.0.
		    if ((q < 0) || (eq != q + 1)) {
			/*
			 * there was no 'q=' in the list, so assume 1.0. e.g.
			 * "en-us;1.0"
			 */
			LocaleWeight = "1.0";
		    } else {
			/* grab just the digits right after the 'q='. e.g. "0.8" */
			LocaleWeight = f.substring(eq + 1).trim();
		    }

		} else {
		    /* there was no semicolon, we're just a locale name */
		    LocaleName = f;
		    /* by definition, one has a 1.0 unless specified otherwise */
		    LocaleWeight = "1.0";
		}

		/*
		 * check if that weight is already in there; if it is, adjust
		 * this one down
		 */
		if (userLocale.containsKey(LocaleWeight)) {
		    // With "en,fr,de", all three weigh "1.0". fr becomes 1.0-0.01 = "0.99" and de becomes
		    // 1.0-0.02 = "0.98", so header order survives in the map. A repeated non-numeric
		    // weight makes Double.valueOf throw NumberFormatException.
		    double weight = Double.valueOf(LocaleWeight).doubleValue();
		    do {
			weight_adj += 0.01;
			LocaleWeight = Double.toString(weight - weight_adj);
		    } while (userLocale.containsKey(LocaleWeight));
		}

		/* add the weight and locale to the treemap */
		userLocale.put(LocaleWeight, LocaleName);

	    }

	}
	return userLocale;
    }

    /**
     * Makes a sorted List of Strings automatically reverse order, so that
     * highest ASCII values come first.
     */
    private static class reverseStringComparator implements Comparator<String> {

	public reverseStringComparator() {
	}

	public int compare(String first, String second) {
	    // This reverses String.compareTo, so the larger string comes first.
	    int i = first.compareTo(second);
	    if ((first.compareTo(second)) == 0) {
		return 0;
	    } else {
		if (i < 0)
		    return 1;
		else
		    return -1;
	    }
	}

	public boolean equals(Object obj) {
	    // All instances order the same way, so any two are equal.
	    return obj instanceof reverseStringComparator;
	}
    }

}
