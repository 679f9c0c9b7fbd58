package com.zallador.g11n.util;

import java.text.ParseException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Converts between ULocale URNs and java.util.Locale objects.
 * A URN built by this class has the form
 * <code>urn:ulocale:[pub | java.sun.com]:lang=[language]:region=[region]:variant=[variant]</code>,
 * where the namespace is <code>java.sun.com</code> only when a variant is present,
 * and the region may be preceded by a continent group, e.g. <code>EUROPE.DE</code>.
 */

public class ULocale {
  /**
   * Parsing splits on ":", so this preamble becomes the two tokens "urn" and "ulocale" that are
   * checked at positions 0 and 1.
   */
  private static final    String preamble    ="urn:ulocale:";
  private static final    String sectionSeparator = ":";
  private static final    String groupSeparator = ".";  
  private static final    String javaID      = "java.sun.com";
  private static final    String publicID    = "pub";
  private static final    String langPfx     = "lang=";
  private static final    String regionPfx   = "region=";
  /**
   * Loaded once at class initialization. A country code with no key here throws
   * MissingResourceException, which calculateRegion treats as no continent group.
   */
  private static final    ResourceBundle cres = wmResourceBundleLoader.getBundle("com.zallador.g11n.util.ULocaleContinents");

  /**
   * A utility method to calculate the language portion of the return
   * @param in The Locale to get the language parts from
   * @return The language portion of the locale
   */
  private static String calculateLanguage(Locale in) {
    StringBuffer c=new StringBuffer();
    String lang=in.getLanguage();
    String region=in.getCountry();
    String variant=in.getVariant();

    // An empty language yields "", so the URN gets no lang section and the country is not written
    // here either.
    if ((lang.length()==0) || (lang==null)) 
      return new String("");

    c.append(lang);

    if (region.length() > 0) {
      // Example: Locale("en","US") gives "en-US".
      c.append('-');
      c.append(region);
    }

    if (lang.equalsIgnoreCase("no") && variant.equalsIgnoreCase("NY")) {
      // Norwegian Nynorsk keeps its variant in the language tag
      c.append("@");
      // Example: Locale("no","NO","NY") gives "no-NO@NY". The variant is still written again as
      // its own variant section.
      c.append(variant);
    }

    return c.toString();      
  }

  /**
   * A utility method to calculate the region portion of the return
   */
  private static String calculateRegion(Locale in) {
    StringBuffer c=new StringBuffer();
    String region=in.getCountry();
    String variant=in.getVariant();
    String continent=new String();

    // Without a country, neither the continent nor the EURO group is written, so the region is
    // empty and the URN has no region section.
    if (region.length()>0) {
      try {
        continent = cres.getString(region);
      } catch (MissingResourceException mre) {
        continent = "";
      }
      // Countries mapped to "" in ULocaleContinents also get no group. Example:
      // Locale("de","DE","EURO") gives "EUROPE.EURO.DE".
      if (continent.length()>0) {
        c.append(continent);
        c.append(".");
      }
      if (variant.equalsIgnoreCase("EURO")) {
        c.append("EURO");
        c.append(".");
      }
    }
    // The country is always the last dot-separated group, which buildRegionFromTokens relies on to
    // recover it.
    c.append(region);
    return c.toString();
  }

  /**
   * Takes the last group of the region, or the part of the language after
   * the hyphen when the region is empty.
   */
  private static String buildRegionFromTokens(String lang,String region) {
    String country = new String(); 
    String alternate = new String();

    if (lang==null) lang="";
    if (region==null) region="";

    // indexOf must be greater than 0, so a leading hyphen is not treated as a language-region
    // split.
    if (lang.indexOf('-')>0) {
      alternate = lang.substring(lang.indexOf('-')+1);
    }

    // Only the last token is kept, e.g. "EUROPE.EURO.DE" gives "DE".
    StringTokenizer tk = new StringTokenizer(region,".");
    int count = tk.countTokens();
    for (int x=0; x<count; x++) {
      String key = tk.nextToken();
      try {
        country = key;
      } catch (MissingResourceException mre) { }
    }
    // The hyphenated language is used only when the region has no token, e.g. lang "en-US" with
    // region "" gives "US".
    if (!(country.length()>0) && alternate.length()>0) {
      try {
        country = alternate;
      } catch (MissingResourceException mre) { }
    }
    return country;
  }


  /**
   * Takes a java.util.Locale and converts it into the appropriate form of a ULocale.
   * @param locale the java.util.Locale constant to convert
   * @return the same Locale in the form of a ULocale URN.
   */
  public static  String getULocale(Locale locale) {
    StringBuffer urn = new StringBuffer();
    urn.append(preamble);

    // deal with the language & region portions...
    String lang = calculateLanguage(locale);
    boolean langExists = lang.length()>0;
    String region = calculateRegion(locale);
    boolean regionExists = region.length()>0;

    // deal with the variant portion
    String variant = locale.getVariant();
    boolean variantExists = variant.length()>0;
    // Any variant switches the namespace to java.sun.com and becomes the last section.
    if (variantExists) {
      urn.append(javaID);
      variant = "variant=" + variant;
    } else {
      // default is public
      urn.append(publicID);
    }
    urn.append(sectionSeparator);

    // Separators go only between sections that are present, so the URN never ends with ":".
    // Example: Locale("de","DE") gives "urn:ulocale:pub:lang=de-DE:region=EUROPE.DE".
    if (langExists) {
      urn.append(langPfx);
      urn.append(lang);
      if (regionExists || variantExists) {
        urn.append(sectionSeparator);
      }
    }
    if (regionExists) {
      urn.append(regionPfx);
      urn.append(region);
      if (variantExists) {
        urn.append(sectionSeparator);
      }
    }
    if (variantExists) {
      urn.append(variant);
    }

    return urn.toString();
  }
  


  /**
   * Converts a ULocale URN into a java.util.Locale.
   * @param urn A ULocale URN to convert into a Java Locale format
   * @return the java.util.Locale object equivalent of the URN.
   * @exception ParseException - if a corrupt or invalid URN is presented
   */
  public static Locale getJavaLocale(String urn) throws ParseException {

    // StringTokenizer skips empty tokens, so sections are found by position only. A URN without a
    // lang section puts "region=..." at position 3, and that throws ParseException.
    StringTokenizer stk = new StringTokenizer(urn,sectionSeparator);

    String lang = new String();
    String region = new String();
    String variant = new String();

    int count = stk.countTokens();
    for (int x=0; x<count; x++) {
      // work the tokens...
      String tok = (String)stk.nextElement();
      
      // Positions 5 and beyond are all read as the variant, and the last of them wins.
      switch (x) {
      
      case 0: // processing preamble...
        if (!tok.equalsIgnoreCase("urn")) {
          // The error offset is the token index, not a character offset.
          throw new ParseException(urn,x);
        }
        break;
        
      case 1: // processing preamble that indicates this is a ULocale URN
        if (!tok.equalsIgnoreCase("ulocale")) {
          throw new ParseException(urn,x);
        }
        break;

      case 2: // processing some other identifier (pub, java.sun.com)
        // ignored since this parser doesn't care what namespace it is.
        break;

      case 3: // processing lang portion
        if (!tok.toUpperCase().startsWith(langPfx.toUpperCase())) {
          throw new ParseException(urn,x);
        }
        // Takes the text after the first "=". Because of the prefix check, that "=" is the end of
        // "lang=".
        lang = tok.substring(tok.indexOf('=')+1);
        break;
        
      case 4: // processing region portion
        if (tok.toUpperCase().startsWith("VARIANT=")) {
          variant = tok.substring(tok.indexOf('=')+1);
          break;
        }
        if (!tok.toUpperCase().startsWith(regionPfx.toUpperCase())) {
          throw new ParseException(urn,x);
        }
        region = tok.substring(tok.indexOf('=')+1);
        break;

      default: // Processing a variant portion
        variant = tok.substring(tok.indexOf('=')+1);
        break;
        
      } // end of switch statement
      
    } // end of workhorse loop

    region = buildRegionFromTokens(lang,region);
    // The region section is used first, and the hyphenated language only as a fallback.
    // getResourceLocale uses the opposite order.
    if (lang.indexOf('-')>0) {
      lang = lang.substring(0,lang.indexOf('-'));
    }

    // guarantee non-null's
    if (lang.length()==0) lang = new String("");
    if (region.length()==0) region = new String("");
    if (variant.length()==0) variant = new String("");

    // Fewer tokens leave fields empty rather than failing, e.g. "urn:ulocale" gives
    // Locale("","","").
    return new Locale(lang,region,variant);

  }


  /**
   * Takes a java.util.Locale and converts it into the appropriate form of a ULocale.
   *
   * @param resourceLocale the java.util.Locale that contains the resource
   * @param formatLocale the java.util.Locale that contains the format
   */
  public static  String getULocale(Locale resourceLocale, Locale formatLocale) {

    StringBuffer urn = new StringBuffer();
    urn.append(preamble);

    // deal with the language & region portions...
    String lang = calculateLanguage(resourceLocale);
    boolean langExists = lang.length()>0;
    // The language comes from resourceLocale, while the region and variant come from formatLocale,
    // so one URN carries both locales.
    String region = calculateRegion(formatLocale);
    boolean regionExists = region.length()>0;

    // deal with the variant portion
    String variant = formatLocale.getVariant();
    boolean variantExists = variant.length()>0;
    if (variantExists) {
      urn.append(javaID);
      variant = "variant=" + variant;
    } else {
      // default is public
      urn.append(publicID);
    }
    urn.append(sectionSeparator);

    if (langExists) {
      urn.append(langPfx);
      urn.append(lang);
      if (regionExists || variantExists) {
        urn.append(sectionSeparator);
      }
    }
    if (regionExists) {
      urn.append(regionPfx);
      urn.append(region);
      if (variantExists) {
        urn.append(sectionSeparator);
      }
    }
    if (variantExists) {
      urn.append(variant);
    }

    return urn.toString();
  }


  /**
   * Get a java.util.Locale encoded as ISO-639 & ISO-3166 defined
   * by an input ULocale URN.
   * @param urn the URN you wish to encode as a java.util.Locale
   * @return The locale encoded by the urn provided.
   * @throws ParseException if urn is ill-formed.
   */
  public static  Locale getResourceLocale(String urn) throws ParseException {

    StringTokenizer stk = new StringTokenizer(urn,sectionSeparator);

    String lang = new String();
    String region = new String();
    String variant = new String();

    int count = stk.countTokens();
    for (int x=0; x<count; x++) {
      // work the tokens...
      String tok = (String)stk.nextElement();
      
      switch (x) {
      
      case 0: // processing preamble...
        if (!tok.equalsIgnoreCase("urn")) {
          throw new ParseException(urn,x);
        }
        break;
        
      case 1: // processing preamble that indicates this is a ULocale URN
        if (!tok.equalsIgnoreCase("ulocale")) {
          throw new ParseException(urn,x);
        }
        break;

      case 2: // processing some other identifier (pub, java.sun.com)
        // ignored since this parser doesn't care what namespace it is.
        break;

      case 3: // processing lang portion
        if (!tok.toUpperCase().startsWith(langPfx.toUpperCase())) {
          throw new ParseException(urn,x);
        }
        lang = tok.substring(tok.indexOf('=')+1);
        break;
        
      case 4: // processing region portion
        if (tok.toUpperCase().startsWith("VARIANT=")) {
          variant = tok.substring(tok.indexOf('=')+1);
          break;
        }
        if (!tok.toUpperCase().startsWith(regionPfx.toUpperCase())) {
          throw new ParseException(urn,x);
        }
        region = tok.substring(tok.indexOf('=')+1);
        break;

      default: // Processing a variant portion
        variant = tok.substring(tok.indexOf('=')+1);
        break;
        
      } // end of switch statement
      
    } // end of workhorse loop

    // a hyphenated language carries its own region, which takes precedence
    if (lang.indexOf('-')>0) {
      // Here the language suffix overrides the region section, e.g. lang=de-AT with
      // region=EUROPE.DE gives country "AT".
      region = lang.substring(lang.indexOf('-')+1);
      if (region.indexOf('@')>=0) region = region.substring(0,region.indexOf('@'));
      lang = lang.substring(0,lang.indexOf('-'));
    } else {
      region = buildRegionFromTokens(lang,region);
    }


    // guarantee non-null's
    if (lang.length()==0) lang = new String("");
    if (region.length()==0) region = new String("");
    if (variant.length()==0) variant = new String("");

    return new Locale(lang,region,variant);
  }
  
  /**
   * Get a java.util.Locale encoded as ISO-639 & ISO-3166 defined
   * by an input ULocale URN.
   * @param urn the URN you wish to encode as a java.util.Locale
   * @return The locale encoded by the urn provided.
   * @throws ParseException if urn is ill-formed.
   */
  public static Locale getFormatLocale(String urn) throws ParseException {
    try {
      // Parses exactly as getJavaLocale does, so the region section takes precedence over the
      // language suffix.
      return getJavaLocale(urn);
    } catch (ParseException pe) {
      throw new ParseException(pe.getMessage(),pe.getErrorOffset()); 
    }
  }
  
  

}
