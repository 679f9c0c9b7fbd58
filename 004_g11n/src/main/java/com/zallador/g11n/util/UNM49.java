package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.data.M49Data;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The UNM49 method class is a wrapper for the UN M.49 region codes,
 * the counterpart of the iso3166 method class.
 *
 * It provides methods to check the validity of a M.49 code, to map
 * between M.49 codes and ISO-3166 codes, to get the name and display
 * name of a M.49 code, and to iterate over the known codes.
 *
 * Queries for unknown codes return an empty String or -1.
 */
public class UNM49 {

  /**
   * Filled once in the static block: code to name, code to ISO value, two-letter ISO code to code,
   * and name to code.
   */
  private static HashMap<String,String> listByCode=new HashMap<String,String>();
  private static HashMap<String,String> listOf3166A3=new HashMap<String,String>();
  private static HashMap<String,String> listBy3166A2=new HashMap<String,String>();
  private static HashMap<String,String> listByName=new HashMap<String,String>();

  static {
    String[][] data=M49Data.data;
    for (int x=0; x<data.length; x++) {
      String code=data[x][0];
      String name=data[x][1];
      String iso=data[x][2];

      listByCode.put(code,name);
      // A repeated code or name overwrites the entry from an earlier row.
      listByName.put(name,code);

      if (iso!=null && iso.length()>0) {
        listOf3166A3.put(code,iso);
        // Only rows whose ISO value converts to a two-letter code get a reverse entry. When two
        // rows share one, the later row wins.
        String a2=iso3166.getCode(iso);
        if (a2!=null && a2.length()==2) {
          listBy3166A2.put(a2,code);
        }
      }
    }
  }

  /**
   * Verifies that the code is a numeric length-3 token and that it
   * exists in the table of known codes. Otherwise false is returned.
   */
  public static boolean valid(String code) {
    // 3 numeric characters only...
    if (code==null) return false;
    else if (code.length()!=3) return false;
    else {
      // Signed input such as "-01" passes parseInt. Only the table lookup below rejects it.
      try { Integer.parseInt(code); }
      catch (NumberFormatException nfe) { return false; }
    }

    // exists in the table of known codes?
    if (!listByCode.containsKey(code)) return false;
    else return true;
  }

  /**
   * Checks whether the code is a valid M.49 code that is also valid for RFC use.
   */
  public static boolean isValidRfcCode(String code) {
    if (!valid(code)) return false;
    // Scans the whole RFC list linearly on every call.
    Iterator iter=M49Data.validRfcCodes();
    while (iter.hasNext()) {
      String val=(String)iter.next();
      if (val.equals(code)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return a canonical RFC valid M.49 code given a potentially non-RFC/M.49 
   * value as input.
   */
  public static String getCorrectCode(String code) {
    if (valid(code)) {
      if (isValidRfcCode(code))
        return code;
      else {
        // A valid code outside the RFC list is returned in its ISO-3166 form instead.
        String a3 = listOf3166A3.get(code);
        return iso3166.getCode(a3);
      }
    } else {
      // Other input is treated as an ISO-3166 code. A known country returns its M.49 code only if
      // that code is RFC-valid, otherwise the two-letter code. An unmapped country returns the
      // input unchanged.
      String a2=iso3166.getCode(code);
      if (a2.equals(""))
        return "";
      else if (listBy3166A2.containsKey(a2)) {
        String uncode=listBy3166A2.get(a2);
        if (isValidRfcCode(uncode)) return uncode;
        else return a2;
      } else
        return code;
    }
  }

  /**
   * Returns the localized name for a given M.49 code, falling back to the
   * ISO-3166 display name and then to the English name.
   */
  public static String getDisplayName(String code, Locale l) {
    if (valid(code)) {
      try {
        // Lookup order is the localized bundle, then the ISO-3166 display name, then the English
        // name. Invalid codes go straight to getName and get "".
        ResourceBundle rb = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.UNM49DisplayNames",l);
        return rb.getString(code);
      } catch (MissingResourceException mre) { 
        if (listOf3166A3.containsKey(code)) {
          String iso3166key = listOf3166A3.get(code);
DEBUG.println(iso3166key+" "+iso3166.getDisplayName(iso3166key,l));
          return iso3166.getDisplayName(iso3166key,l);
        }
      }
    }
    return getName(code);
  }

  /**
   * Returns the (English) name for a given M.49 code.
   */
  public static String getName(String code) {
    // Unknown or malformed codes give "".
    if (valid(code)) return listByCode.get(code);
    else             return "";
  }

  /**
   * Returns the (Integer) value for a given M.49 code.
   */
  public static int getCode(String code) {
    if (valid(code)) {
      // Leading zeros are dropped, e.g. "021" gives 21.
      try           { return Integer.parseInt(code); }
      catch (NumberFormatException nfe) { return -1;  }
    } else {
      return -1;
    }
  }


  /**
   * Returns an Enumeration to M.49 codes found in the internal data.
   */
  public static Enumeration getCodes() {
    // The order follows the HashMap, so the codes are not sorted.
    return CollectionUtil.getEnumeration(listByCode.keySet());
  }

  /**
   * Returns an Iterator to M.49 codes found in the M.49 RFC-valid data.
   */
  public static Iterator getValidRfcCodes() {
    return M49Data.validRfcCodes();
  }

}
