package com.zallador.g11n.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** 
  Features:
   - Created as an easy way to initialize parent and locale
   - All getString(), getObject(), and other resource access
     methods are supported.
   - A function has been added setParent_ that can be called
     to directly assign the parent resource bundle.
   - Unlike the J2SE ResourceBundle, this one properly
     defines the getKeys() method as returning the keys
     of the current subbundle and of its parent bundle.
       1- enumerates all the keys in the current bundle
       2- ...then all the keys in the parent bundle
          but not the keys that have already been found.

 */
public class wmResourceBundle extends ResourceBundle {
	ResourceBundle m_WrappedBundle;
	Locale m_Locale;

	/** 
	 * This is the only constructor that the user of this object should use 
	 * directly.
	 */
	public wmResourceBundle(ResourceBundle p_RB) {
		m_WrappedBundle = p_RB;
	}

	/** Overridden to return keys of this bundle and all parents. */
	public Enumeration getKeys() {
		// Keys of the wrapped bundle come first. Parent keys follow, skipping any already
		// returned.
		return new ResourceBundleEnumeration(m_WrappedBundle.getKeys(),
											 ((parent != null) ? parent.getKeys() : null));
	}

	/** Sets locale from the suffix of the bundle name. */
	public void setLocale_(String baseName, String bundleName) {
		// bundleName must be baseName plus "_" and up to three underscore-separated parts.
		// Example: base "Msgs" and bundle "Msgs_fr_CA_WIN_X" give Locale("fr", "CA", "WIN_X").
		// Equal lengths give the root locale, and a shorter bundleName throws
		// IllegalArgumentException.
		if (baseName.length() == bundleName.length()) {
			m_Locale = new Locale("", "");
		}
		else if (baseName.length() < bundleName.length()) {
			String language = null;
			String country = null;
			String variant = null;
			int pos = baseName.length();
			// pos + 1 skips the underscore after the base name.
			String temp = bundleName.substring(pos + 1);

			pos = temp.indexOf('_');
			if (pos == -1) {
				language = temp;
				m_Locale = new Locale(language, "", "");
				return;
			}
			else {
				language = temp.substring(0, pos);
				temp = temp.substring(pos + 1);
			}

			pos = temp.indexOf('_');
			if (pos == -1) {
				country = temp;
				m_Locale = new Locale(language, country, "");
				return;
			}
			else {
				country = temp.substring(0, pos);
				temp = temp.substring(pos + 1);
			}

			variant = temp;
			m_Locale = new Locale(language, country, variant);
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/** Returns locale. */
	public Locale getLocale() {
		return m_Locale;
	}

	/** 
	    Tests for presence of parent by comparing
	    to the caller's "parent not found" token
	 */
	public boolean isParentFound(Object p_NotFound) {
		return (parent != p_NotFound);
	}

	/** Tests for absence of parent by comparing to null */
	public boolean isParentNull() {
		return (parent == null);
	}

	/** Allows user to set the parent bundle manually. */
	public void setParent_(ResourceBundle p_Parent) {
		parent = p_Parent;
	}

	/**
	  Wraps the instance method handleGetObject() of the
	  wrapped bundle if possible.
	*/
	protected Object handleGetObject(String key) {
		// For list and property bundles only the wrapped bundle's own table is searched, leaving
		// parent lookup to this wrapper's parent. Any other bundle is queried with getObject, and
		// a miss becomes null so ResourceBundle.getObject can go on to this wrapper's parent.
		try {
			if (m_WrappedBundle instanceof ListResourceBundle) {
				return ((ListResourceBundle) m_WrappedBundle).handleGetObject(key);
			}
			else if (m_WrappedBundle instanceof PropertyResourceBundle) {
				return ((PropertyResourceBundle) m_WrappedBundle).handleGetObject(key);
			}
			else {
				return m_WrappedBundle.getObject(key);
			}
		}
		catch(MissingResourceException e) {
			return null;
		}
	}

	public class ResourceBundleEnumeration implements Enumeration {
		Enumeration m_mainEnuration;
		Enumeration m_parentEnumeration;
		HashSet set;  //if a key is in this, don't return it;

		ResourceBundleEnumeration(Enumeration mainEnuration, 
								  Enumeration parentEnumeration) {
			m_mainEnuration = mainEnuration;
			m_parentEnumeration = parentEnumeration;
			set = new HashSet();
		}
    
		/* Next key to return, or null if not fetched yet. */
		Object next = null;
    
		/**
		 * Fetches at most one key and caches it in next, so repeated calls do not advance the
		 * enumeration. Only keys from the main enumeration are recorded in set.
		 */
		public boolean hasMoreElements() {
			if (next == null) {
				if(m_mainEnuration.hasMoreElements()) {
					next =  m_mainEnuration.nextElement();
					set.add(next);
				} 
				else {
					if(m_parentEnumeration != null) {
						while ((next == null) && m_parentEnumeration.hasMoreElements()) {
							next = m_parentEnumeration.nextElement();
							if (set.contains(next)) {
								next = null;
							}
						}
					}
				}
			}
			return next != null;
		}

		public Object nextElement() {
			if (hasMoreElements()) {
				Object result = next;
				// Clearing next lets the following hasMoreElements call fetch a new key.
				next = null;
				return result;
			} 
			else {
				throw new NoSuchElementException();
			}
		}
	}
}
