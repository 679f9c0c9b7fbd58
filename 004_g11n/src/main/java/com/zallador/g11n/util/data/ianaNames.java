package com.zallador.g11n.util.data;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.iContext;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
  Static access to the grandfathered and redundant tags and the variants
  of the IANA Language Subtag Registry
*/

public class ianaNames {
  
  /**
   * Maps each registry code to TRUE when grandfathered and FALSE when redundant. Keys are stored
   * exactly as read from the property values. Every lookup lowercases its argument, so only
   * lowercase values can ever be found.
   */
  private static HashMap<String,Boolean> validCodes = new HashMap<String,Boolean>();
  static Properties ianareg;
  
  static {
    try {
      ianareg = new Properties();
      // If the resource is absent the stream is null and load throws, which sends control to the
      // ResourceBundle fallback below.
      InputStream in = ClassLoader.getSystemResourceAsStream("com/zallador/g11n/util/data/ianareg.properties");
      try {
        ianareg.load(in);
      } finally {
        if (in != null) in.close();
      }
    } catch (Exception e1) {
      DEBUG.println("ianaNames: (constructor): unable to read ianareg.properties (1)");
      try {
        // The root locale asks for the base bundle only, with no language-specific entries.
        ResourceBundle b = ResourceBundle.getBundle("com.zallador.g11n.util.data.ianareg", new Locale("",""));
        Enumeration e = b.getKeys();
        while (e.hasMoreElements()) {
          String k = (String)e.nextElement();
          String s = b.getString(k);
          ianareg.put(k,s);
        } 
      } catch (MissingResourceException mre) {      
        DEBUG.println("ianaNames: (constructor): unable to find the ianareg properties file (2)");
      }
    }
    
    // When both sources fail, ianareg is empty, validCodes stays empty and every tag is rejected.
    Enumeration keys = ianareg.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      // Only keys ending in .code under the redundant. or grandfathered. prefixes count; all
      // others are ignored. If two keys share a value, whichever the Hashtable enumerates last
      // decides its flag.
      if (!key.endsWith(".code")) {
        continue;
      } else {
        if (key.startsWith("redundant.")) {
          validCodes.put((String)ianareg.get(key), Boolean.FALSE);
          DEBUG.println("ianaNames: (static): redundant " + key);
        } else if (key.startsWith("grandfathered.")) {
          validCodes.put((String)ianareg.get(key), Boolean.TRUE); // grandfathered is value TRUE
          DEBUG.println("ianaNames: (static): grandfathered " + key);
        }
      }
    }
  }
  
  /** Given a grandfather code, produce an iContext that approximates it. */
  public static iContext mapGrandfatheredTag(String tag) {
    if (tag == null) {
      return null;
    } else if (tag.equals("")) {
      return null;
    }
    
    // Lowercased once here so the literal comparisons below match any input case.
    tag = tag.toLowerCase();

    // Redundant and unknown tags give null, just like null or empty input.
    if (grandfatherTag(tag) == false) {
      return null;
    }

    iContext ic = new iContext();

    if (tag.equals("art-lojban")) {
      ic.setLanguage("jbo"); // Lojban language
      return ic;
    }

    StringTokenizer stk = new StringTokenizer(tag, "-");

    String prefix = stk.nextToken();

    if (prefix.equals("de")) {
      ic.setLanguage("de");
      if (tag.endsWith("1901")) {
        ic.addExtension("IANA", "1901");
      } else if (tag.endsWith("1996")) {
        ic.addExtension("IANA", "1996");
      }
      // The hyphens on both sides keep the leading language subtag from matching. For example,
      // "de-de-1901" gives region DE, while "de-1901" gives no region.
      if (tag.indexOf("-at-") > 0) {
        ic.setRegion("AT");
      } else if (tag.indexOf("-de-") > 0) {
        ic.setRegion("DE");
      } else if (tag.indexOf("-ch-") > 0) {
        ic.setRegion("CH");
      }
    } else if (tag.equals("en-gb-oed")) {
      ic.setLanguage("en");
      ic.setRegion("GB");
      ic.addExtension("IANA", "OED");
    } else if (prefix.equals("i")) {
      if (tag.equals("i-klingon")) {
        ic.setLanguage("tlh");
      } else {
        // Any other i- tag becomes the language as a whole: "i-abc" gives language "i-abc".
        ic.setLanguage(tag);
      }
    } else if (prefix.equals("sgn")) {
      // For example, "sgn-be-fr" gives language sgn, region "be" and IANA extension "fr". The
      // region stays lowercase here, unlike in the de branch.
      String reg = null;
      String lng = null;
      if (stk.hasMoreTokens()) {
        reg = stk.nextToken();
      }
      if (stk.hasMoreTokens()) {
        lng = stk.nextToken();
      }
      
      ic.setLanguage("sgn");
      if (reg != null) ic.setRegion(reg);
      if (lng != null) ic.addExtension("IANA", lng);

    } else if (prefix.equals("zh")) {
      ic.setLanguage("zh");
      if (tag.equals("zh-gan")) {
        ic.addSubLang("gan");
      } else if (tag.equals("zh-min")) {
        ic.addSubLang("min");
      } else if (tag.equals("zh-min-nan")) {
        ic.addSubLang("min");
        ic.addSubLang("nan");
      } else if (tag.equals("zh-wuu")) {
        ic.addSubLang("wuu");
      } else if (tag.equals("zh-yue")) {
        ic.addSubLang("yue");
      }
    }
    // A grandfathered tag that no branch matches still returns an iContext with nothing set, not
    // null.
    return ic;
  } // end mapGrandfatheredTag(String tag)

  /** Get an array of the valid codes. */
  public static String[] getValidCodes() {
    // A new array in HashMap order, which is unspecified.
    Set<String> s = validCodes.keySet();
    return s.toArray(new String[s.size()]);
  }
  
  /**
   * A TreeSet, so getIanaVariants and its iterator yield the names sorted. All entries are
   * lowercase to match the lowercased lookup in isValidVariant.
   */
  private static final TreeSet<String> iana_variants = new TreeSet<String>();  

  static {
    iana_variants.add("gaulish");
    iana_variants.add("boont");
    iana_variants.add("scouse");
    iana_variants.add("guoyu");
    iana_variants.add("hakka");
    iana_variants.add("xiang");
    iana_variants.add("nedis");
    iana_variants.add("rozaj");
  }

  /** 
    Access to IANA registered variants.
  */
  public static String[] getIanaVariants() {
    String[] variants = new String[iana_variants.size()];
    return iana_variants.toArray(variants);
  }
  

  private static final TreeSet<String> iana_sublangs = new TreeSet<String>();
  /**
    Access to IANA registered sublangs.
  */
  public static String[] getIanaSublangs() {
    String[] variants = new String[iana_sublangs.size()];
    return iana_sublangs.toArray(variants);
  }

  
  /** 
    Return the display name of a tag in the given locale, or the tag
    itself if no name is known.
  */
  public static String getTagDisplayName(String tag, Locale locale) {
    // Null gives an empty string, never null.
    if (tag == null) {
      return "";
    } else if (isValidTag(tag)) {
      // If no bundle exists for the requested language, getBundle falls back to the default
      // locale. This check swaps that for the base bundle so names never come out in an unrelated
      // language. getBundle sits outside the try, so a missing base bundle throws
      // MissingResourceException to the caller.
      ResourceBundle rb = ResourceBundle.getBundle("com.zallador.g11n.resources.IanaNamesMessages", locale);
      if (!rb.getLocale().getLanguage().equals(locale.getLanguage())) {
        rb = ResourceBundle.getBundle("com.zallador.g11n.resources.IanaNamesMessages", new Locale("",""));
      }
      try {
        // Keys are the lowercased tag. When no name exists, the tag comes back in its original
        // case.
        return rb.getString(tag.toLowerCase());
      } catch (MissingResourceException mre) {
        return tag;
      }
    } else {
      return tag;
    }
  }

  /** 
    Return the display name of a tag in the default locale.
  */
  public static String getTagDisplayName(String tag) {
    return getTagDisplayName(tag, Locale.getDefault());
  }

  /** 
    Return the display name of a variant subtag in the given locale, or
    the subtag itself if no name is known.
  */
  public static String getVariantDisplayName(String subtag, Locale locale) {
    if (subtag == null) {
      return "";
    } else if (isValidVariant(subtag)) {
      ResourceBundle rb = ResourceBundle.getBundle("com.zallador.g11n.resources.IanaNamesMessages", locale);
      // Same fallback rule as in getTagDisplayName.
      if (!rb.getLocale().getLanguage().equals(locale.getLanguage())) {
        rb = ResourceBundle.getBundle("com.zallador.g11n.resources.IanaNamesMessages", new Locale("",""));
      }
      try {
        return rb.getString(subtag.toLowerCase());
      } catch (MissingResourceException mre) {
        return subtag;
      }
    } else {
      return subtag;
    }
  }


  /** Verify that the presented subtag does exactly correspond to a 
      valid subtag name. 
  */
  public static boolean isValidTag(String tag) {
    if (tag == null) {
      return false;
    }
    return validCodes.containsKey(tag.toLowerCase());
  } // end isValidTag(String tag)

  /** 
    Verify that the presented subtag does exactly correspond to a 
    variant subtag name. 
  */
  public static boolean isValidVariant(String subtag) {
    if (subtag == null) {
      return false;
    }
    return iana_variants.contains(subtag.toLowerCase());
  }

  /**
    Get an iterator that can be used to enumerate the valid IANA codes.
    The members are of type "String"
  */
  public static Iterator getValidCodeIterator() {
    // The iterator walks the live key set, so its remove() deletes the code from validCodes for
    // all later calls.
    return validCodes.keySet().iterator();
  }

  /**
    Get an iterator that can be used to enumerate the 
    variant subtags.  The members are of type "String".
  */
  public static Iterator getIanaVariantIterator() {
    return iana_variants.iterator();
  }

  /**
    Get an iterator that can be used to enumerate the 
    sublang subtags.  The members are of type "String".
  */
  public static Iterator getIanaSublangsIterator() {
    return iana_sublangs.iterator();
  }

  /**
    Returns true if the tag is a known "grandfathered" code, false if it
    is a redundant code, unknown, null or empty.
  */
  public static boolean grandfatherTag(String tag) {
    if (tag == null) return false;
    if (tag.length() == 0) return false;
    if (validCodes.containsKey(tag.toLowerCase())) {
      Boolean truth = validCodes.get(tag.toLowerCase());
      return truth.booleanValue();
    } else {
      return false;
    }
  }


} // end class ianaNames
