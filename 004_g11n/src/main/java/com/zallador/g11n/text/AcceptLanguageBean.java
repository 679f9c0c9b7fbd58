package com.zallador.g11n.text;

import com.zallador.g11n.util.iContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * 
 * JavaBean that provides access to a Locale or iContext object for an
 * Accept-Language HTTP header.
 * 
 */
public class AcceptLanguageBean implements Serializable {

	private static final String PROP_ACCEPTLANG_PROPERTY = "AcceptLanguage";
	/**
	 * Keyed by weight string in reverse text order, so firstKey() is the highest weight. The map
	 * is empty until setUserLocale runs.
	 */
	private java.util.TreeMap<String, String> userLocale = new java.util.TreeMap<String, String>(new reverseStringComparator());
	private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

	
	/**
	 * Get the weighted first locale out of the current list of Accept-Language header values.
	 * @return the first locale out of an ordered list of values
	 */
	public iContext getIContext() {
		return new iContext(getUserLocale());
	}
	
	/**
	 * Get the weighted first locale out of the current list of Accept-Language header values.
	 * @return the first locale out of an ordered list of values in rfc3066 string format
	 */
	public String getUserLocale() {
		/** Get the preferred locale, in rfc3066 format */
		return userLocale.get(userLocale.firstKey());
	}
	
	/**
	 * Get an ordered list of weighted locales out of the current list of Accept-Language header values.
	 * @return the ordered list of locales in rfc3066 string format
	 */
	public String[] getUserLocales() {
		Vector<String> v = new Vector<String>();
		Iterator i = userLocale.keySet().iterator();
		while (i.hasNext()) {
			v.add(userLocale.get(i.next()));
		}
		return v.toArray(new String[v.size()]);
	}
	
	/**
	 * Get the weighted first locale out of the current list of Accept-Language header values.
	 * @return the first locale out of an ordered list of values
	 */
	public Locale getLocale() {
		iContext ic = new iContext(userLocale.get(userLocale.firstKey()));
		return ic.getJavaLocale(true);
	}
	
	/**
	 * Get an ordered list of weighted locales out of the current list of Accept-Language header values.
	 * @return the ordered list of locales in Locale format
	 */
	public Locale[] getLocales() {
		Vector<Locale> v = new Vector<Locale>();
		Iterator i = userLocale.keySet().iterator();
		while (i.hasNext()) {
			iContext ic = new iContext(userLocale.get(i.next()));
			v.add(ic.getJavaLocale(true));
		}
		return v.toArray(new Locale[v.size()]);
	}
	
	
	/**
	 * Set the Accept-Language header's list of preferred locales.
	 * @param acceptLang list of locales, in comma separated format
	 */
	public void setUserLocale(String acceptLang) {
		
		//save the current value
		TreeMap<String, String> oldValue = new TreeMap<String, String>(userLocale);
		
		//user setting new value
		userLocale.clear();
		
		String LocaleName = new String();
		String LocaleWeight = new String();

		//if they pass null or "" we must set it to be "i-default" 
		//(which is no appreciable locale)
		if (acceptLang == null) acceptLang = "i-default;q=0.0";
		// Null or empty input becomes one "i-default" entry, so the map is never empty after this
		// call.
		if (acceptLang.equals("")) acceptLang = "i-default;q=0.0";
		
		StringTokenizer stk = new StringTokenizer(acceptLang, ",");
		if (stk.countTokens() > 0) {
			double weight_adj = 0.0;
			while (stk.hasMoreTokens()) {
				String f = stk.nextToken().trim();
				int position = f.indexOf(";");
				// The name and weight rules match AcceptLanguage: ";" at position 0 is not a
				// separator, and only an adjacent "q=" sets a weight.
				if (position > 0) {
					LocaleName = f.substring(0, position).trim();
					int q = f.indexOf("q", position);
					int eq = f.indexOf("=");
					if ((q < 0) || (eq != q + 1)) {
						LocaleWeight = "1.0";
					} else {
						LocaleWeight = f.substring(eq + 1).trim();	
					}
				} else {
					LocaleName = f;
					LocaleWeight = "1.0";
				}
				// As in AcceptLanguage, a repeated weight is adjusted down, so "en,fr" keeps en at
				// "1.0" and fr at "0.99".
				if (userLocale.containsKey(LocaleWeight)) {
					double weight = Double.valueOf(LocaleWeight).doubleValue();
					do {
						weight_adj += 0.01;
						LocaleWeight = Double.toString(weight - weight_adj);
					} while (userLocale.containsKey(LocaleWeight));
				}
				userLocale.put(LocaleWeight, LocaleName);
			}
		}
		
		//fire the property change event
		propertySupport.firePropertyChange(PROP_ACCEPTLANG_PROPERTY, oldValue, userLocale);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(listener);
	}
	
	/**
	 * Make a sorted List of Strings automatically reverse order, so that highest ASCII values come first
	 */
	private static class reverseStringComparator implements Comparator<String>, Serializable {
	
		public reverseStringComparator() {
		}

		public int compare(String first, String second) {
			int i = first.compareTo(second);
			if ((first.compareTo(second)) == 0) {
				return 0;
			}
			else {
				if (i < 0) return 1;
				else return -1;
			} 
		}
		
		public boolean equals(Object obj) {
			return false;
		}
	}
	
}
