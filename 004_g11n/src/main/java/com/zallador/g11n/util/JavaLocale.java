package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Utility class to handle Java Locales.
 * It encapsulates the specialties of the Java Locale class.
 */
public class JavaLocale {
   
   /**
    * Each row holds a Locale at index 0, which getString compares with Locale.equals, and a String
    * at index 1 in "language_country_variant" form.
    */
   static Object[][] ms_SpecialMappingsJavaTo3066 = null;
   static Object[][] ms_SpecialMappings3066toJava = null;
   static String[] ms_SupportedLocales = null;
   static HashMap<String, HashMap<String, HashMap<String, Locale>>> supportedTree = null;

   static {
      try {
         ResourceBundle res = wmResourceBundleLoader.getBundle("com.zallador.g11n.util.data.javaLocales");
         ms_SupportedLocales = (String[])res.getObject("supportedLocales");
         ms_SpecialMappingsJavaTo3066 = (Object[][])res.getObject("specialMappingsJavaTo3066");
         ms_SpecialMappings3066toJava = (Object[][])res.getObject("specialMappings3066toJava");
         supportedTree = (HashMap<String, HashMap<String, HashMap<String, Locale>>>)res.getObject("localeTable");
      } catch (Exception e) {
         DEBUG.println("[GLN.001.0001C] Static resources cannot be loaded. 'com.zallador.g11n.util.data.javaLocales'");
          e.printStackTrace();
      }
   }
   
   static final String noNull(String string) { return (string == null) ? "" : string; }
   static final String nullable(String string) { return (string == null || string.length() == 0) ? null : string; }   
      
   /**
    * The tree is keyed language, then region, then variant, with "" standing for an absent part.
    * With findBestMatch, each missing level is retried with that level emptied. For example,
    * ("de","AT","X") with no "X" under de/AT retries ("de","AT",""), and with no "AT" under de it
    * retries ("de","","X").
    */
   private static Locale lookup(String lang, String region, String variant, boolean findBestMatch) {
      
      // Null parts must become "" because the tree uses "" as the key for an absent part.
      lang = noNull(lang);
      region = noNull(region);
      variant = noNull(variant);

      HashMap<String, HashMap<String, Locale>> middle = supportedTree.get(lang);
      if (findBestMatch && middle == null)
         return lookup("", region, variant, findBestMatch); // Find '' '' ''
      if (middle == null)
         return null;

      HashMap<String, Locale> bottom = middle.get(region);
      if (findBestMatch && bottom == null)
         return lookup(lang, "", variant, findBestMatch);   // Find lang '' ''
      if (bottom == null)
         return null;

      Locale loc = bottom.get(variant);
      if (findBestMatch && loc == null)
         return lookup(lang, region, "", findBestMatch);  // Find lang region ''
      // In strict mode an unknown variant still yields a Locale built from the parts, while an
      // unknown language or region yields null.
      if (loc == null)
        return new Locale(lang, region, variant);
      return loc;
   }

   /** Converts an iContext to a matching Java Locale */
   public static Locale fromIContext(iContext p_iContext, boolean p_bBestMatch) {
   
      String language = "";
      String country = "";
      String variant = "";

      if (p_iContext == null) return null;
      // These markers are only returned for strict conversion; best match ignores both default
      // flags and looks the parts up in the tree.
      if((p_iContext.isServerDefault()) && !(p_bBestMatch))
         return new Locale("$default");
      if((p_iContext.isUserDefault()) && !(p_bBestMatch))
         return new Locale("$user");

      // first we check if a language is set
      if(p_iContext.isLanguageSet()) {
         language = p_iContext.getLanguage();
      }
      
      // now we check if a country is set
      if(p_iContext.isRegionSet()) {
         // Region "891" is passed to Java as "CS"; every other region is used unchanged.
         if((UNM49.valid(p_iContext.getRegion()) && (p_iContext.getRegion().equals("891")))) { // hack: map 891 to CS
            DEBUG.println("JavaLocale: fromIContext: mapping 891 to CS (hack)");
            country = "CS";
         }
         else {
            country = p_iContext.getRegion();
         }
      }
      
      // We've got the language and country already. Now we're checking for a variant
      if(p_iContext.hasVariants()) {
         // variants are set, so we use the first variant
         variant = noNull(p_iContext.getVariant());
      } else {
         // no variants are set, if there is a euro variant set ...
         if(p_iContext.isCurrencyEuro()) {
            // we use EURO
            variant = EURO_VARIANT;
         } else {
            // we use an empty string (this is the normal case)
            variant = "";
         }
      }

      // Now we'll get the best-matching locale (if requested)
      Locale l = lookup(language, country, variant, p_bBestMatch);
      // When the best-match lookup finds nothing, the result is the root locale with empty
      // language and country.
      if (l == null && p_bBestMatch) return new Locale("", ""); // Locale.neutral

      if (l == null) {
         return new Locale(language, country, variant);
      }

      return l;
   }

   /** Converts a Java Locale to a matching iContext */
   public static iContext toIContext(Locale p_Locale) {
      if (p_Locale == null) return iContext.getNeutral();
      iContext ic = new iContext();
      String language = p_Locale.getLanguage();
      String country = p_Locale.getCountry();
      String variant = p_Locale.getVariant();
      String mapping = null;

      // first check if we've got a specially mapped language
      mapping = getMapping(ms_SpecialMappingsJavaTo3066, p_Locale);
      
      // we've got a mapping
      if(mapping != null) {
         // preinit
         String lang = "";
         String ctry = "";
         String var  = "";
         
         // processing our mapping of the f-le_co_var pattern
         if(mapping.startsWith("f-")) {
            // we've got a full mapping (hopefully)         
            language = "";
            country = "";
            variant = "";         
         }
         if(mapping.startsWith("r-")) {
            // we've got a region mapping (hopefully)
            language = "";
            country = "";
         }
         if(mapping.startsWith("l-")) {
            // we've got a language mapping (hopefully)
            language = "";
         }
         
         // now we fill the mapping elements (overwriting the language, country and 
         // variant from the original Java locale.
         StringTokenizer stk = new StringTokenizer(mapping.substring(2),"_");
         int i = 0;
         while(stk.hasMoreTokens()) {
            switch(i++) {
               case 0: lang    = stk.nextToken();        break;  // 0 == language
               case 1: ctry    = stk.nextToken();        break;  // 1 == country
               case 2: var     = stk.nextToken();        break;  // 2 == variant
               // A fourth or later token is joined to the variant with "_"; for example,
               // "ab_CD_V1_V2" gives variant "V1_V2".
               default: var    += "_"+ stk.nextToken(); break;  // more variants
            }  
         }
         if((lang!=null)  && (!(lang.equals("")))) language = lang;
         if((ctry!=null)  && (!(ctry.equals("")))) country = ctry;
         if((var!=null)   && (!(var.equals("")))) variant = var;
      }
      // sync iContext with our locale members
      ic.setLanguage(nullable(language));
      ic.setRegion(nullable(country));

      // A "EURO" variant in any case becomes currency EUR instead of a variant. At most one
      // variant is added.
      if ((variant != null) && (variant.length() > 0)) {
         if(variant.equalsIgnoreCase(EURO_VARIANT)) {
            ic.setCurrency(EURO_CURRENCY);
         }
         else {
            ic.addVariant(variant);
         }
      }

      return ic;
   }

   /** Tests whether this iContext can be feasibly mapped to a Java Locale */
   public static boolean isJavaSupported(iContext ic) {
      // Server- or user-default contexts convert to "$default"/"$user" strictly but to a tree
      // entry for best match, so they report false here.
      Locale loc = fromIContext(ic, false);
      Locale strict = fromIContext(ic, true);
      return loc.equals(strict);
   }
      
   /** Returns an array of SUPPORTED_LOCALES */
   public static String[] getAvailable() {
      // The shared array is returned directly, not a copy.
      return ms_SupportedLocales;
   }

   /** Returns an iterator over the sorted iContext strings of all supported locales */
   public static Iterator<String> getAvailableAsRfc3066() {
      // The TreeSet sorts the strings and drops duplicates, so locales that convert to the same
      // string appear once. A null string is stored as "".
      TreeSet<String> contents = new TreeSet<String>();
      Iterator<String> top = supportedTree.keySet().iterator();
      while (top.hasNext()) {
         HashMap<String, HashMap<String, Locale>> middle = supportedTree.get(top.next());
         Iterator<String> middleKeys = middle.keySet().iterator();
         while (middleKeys.hasNext()) {
            HashMap<String, Locale> bottom = middle.get(middleKeys.next());
            Iterator<String> bottomKeys = bottom.keySet().iterator();
            while (bottomKeys.hasNext()) {
               Locale value = bottom.get(bottomKeys.next());
               iContext ic = JavaLocale.toIContext(value);
               if (ic.toString() != null)
                  contents.add(ic.toString());
               else
                  contents.add("");
            }
         }
      }
      return contents.iterator();
   }

   /** Returns an array of the iContext strings of all supported locales */
   public static String[] getAvailableIDs() {
      Iterator<String> iter = getAvailableAsRfc3066();
      List<String> values = new ArrayList<String>();
      while (iter.hasNext()) {
         values.add(iter.next());
      }
      String[] s = new String[values.size()];
      return values.toArray(s);      
   }

   /**
    * The lookup tries the full locale, then the locale without its variant, then language only;
    * the first hit wins. For example, ("de","CH","X") tries ("de","CH","X"), then ("de","CH"),
    * then ("de","").
    */
   protected static String getMapping(Object[][] p_map, Locale p_Locale) {
       
      String result;

      // ############################
      // # 1 == full mapping lookup #
      // ############################
         
      result = getString(p_map, p_Locale);

      // we've got a full mapping (le_ co_ va_)
      if(result!= null) return "f-"+result;

      // ####################
      // # 2 == region only #
      // ####################

      // now we're creating a new locale w/o variant from p_Locale
      p_Locale = new Locale(p_Locale.getLanguage(), p_Locale.getCountry());
         
      // check for region-only mapping
      result = getString(p_map, p_Locale);
      
      if(result != null) return "r-"+result;
         
      // ######################
      // # 3 == language only #
      // ######################
         
      // now we're creating a new locale w/o country from p_Locale
      p_Locale = new Locale(p_Locale.getLanguage(), "");
         
      // check for language-only mapping
      result = getString(p_map, p_Locale);
      
      if(result != null) return "l-"+result;

      return null;
   }

   /**
    * A null key returns null. A match needs Locale.equals, so language, country and variant must
    * all equal the row's key.
    */
   protected static String getString(Object[][] p_map, Locale p_key) {
      if (p_key != null)
         for (int i = 0; i < p_map.length; i++) {
            if (p_key.equals(p_map[i][0])) {
               return (String)p_map[i][1];
            }
         }
      return null;
   }

   private static final String EURO_VARIANT = "EURO";
   private static final String EURO_CURRENCY = "EUR";
}
