package com.zallador.g11n.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 *
 *  <b>iso15924</b> is the utility class for ISO 15924, the
 *  <i>Code for the representation of names of scripts</i>.
 *
 *  It consists of 3 sets that provide: 
*
*    1.  English script name (display name currently next item)
*
*    2.  4-letter code
*
*    3.  Numeric code, where available
 * 
 */
public class iso15924
{
   /**
    * The set of codes is loaded once at class initialization and shared by every method here.
    */
   static final Set ms_Codes = com.zallador.g11n.util.data.iso15924.getCodesAsSet ();

   /**
    *  isValid simply returns if the passed 4-letter code is a valid
    *  ISO 15924 script code.
    *
    *  @param  p_code  The 4-letter code to check.
    *  @return <b>true</b> if the code is a valid script code, otherwise
    *          <b>false</b>.
    */
   public static boolean isValid (String p_code)
   {
      if (p_code == null) return false;
      if (p_code.length () != 4) return false;

      // The length check comes first. normalize then gives the Xxxx form, or an empty string for a
      // code that fails the structure check.
      p_code = normalize(p_code);

      // Codes starting with a 'Q' followed by a lower case 'a' to 't'
      // are accepted as reserved codes
      if (p_code.startsWith ("Q")) {
         char c = p_code.charAt (1);
         if (c > 'a' - 1 && c < 'u')
            return true;
      }

      return ms_Codes.contains (p_code);
   }

   /**
    *  normalize converts the passed code to upper-case for the first character
    * and to lower-case for the rest.
    *
    *  <b>Note</b>:  This only checks the structure of the code, not its
    *  <i>validity</i>, so if you want to validate the code, use isValid (String) above.
    *  If this is used in as method argument to pass to a database
    *  query, it is recommended to wrap it in an UPPER call.
    *
    *  @param  p_code  The 4-letter code to normalize.
    *  @return The properly formatted code for display/queries.
    */
   public static String normalize (String p_code)
   {
      if (p_code == null) return null;
      // A code that fails the structure check gives an empty string, not null.
      if (!isStructureOkay (p_code)) return "";

      StringBuffer tmp = new StringBuffer ();

      if (p_code.length () < 2)
         return p_code;

      tmp.append (Character.toUpperCase (p_code.charAt (0)));
      tmp.append (p_code.toLowerCase ().substring (1));
      return tmp.toString ();
   }

   /**
    *  normalize converts the passed code to upper-case for the first character
    * and to lower-case for the rest, but also checks for validity and
    * returns an empty String if not correct for the Strict version.
    *
    *  <p>Note:  This does check for correctness so if you want to
    * simply validate the code and not munge the code, use isValid (String)
    * above. If this is used in as method argument to pass to a database
    * query, it is recommended to wrap it in an UPPER call.
    *
    *  @param  p_code  The 4-letter code to normalize.
    *  @return The properly formatted code for display/queries.
    *          <b>NOTE</b>: If the code is illegal or invalid,
    *          an empty String is returned.
    */
   public static String normalizeStrict (String p_code)
   {
      // Unlike normalize, null and invalid codes both give an empty string.
      if (p_code == null || p_code.length () != 4) return "";
      if (!isValid (p_code)) return "";

      StringBuffer tmp = new StringBuffer ();

      tmp.append (Character.toUpperCase (p_code.charAt (0)));
      tmp.append (p_code.toLowerCase ().substring (1));
      return tmp.toString ();
   }

   /**
    *  The getAvailable method returns an array of all the valid codes.
    *  It's a convenience method that pre-processes the available 
    *  information into an array so it can be printed out, etc. 
    */
   public static String[] getAvailable ()
   {
      // The order of the array follows the set's iteration order.
      Iterator iter = ms_Codes.iterator ();
      String[] avail = new String[ms_Codes.size ()];

      int count = 0;
      while (iter.hasNext ())
         avail[count++] = (String) iter.next ();

      return avail;
   } 

   /**
    * Get a display name, which typcially is the English name.
    *
    * @param p_code The ISO 15924 script code.
    * @return The English name of the script or the code passed in.
    */
   public static String getScriptDisplayName (String p_code) {
      return getScriptDisplayName(p_code, Locale.getDefault());
   }

   /**
    * Get a display name for the script.
    *
    * @param p_code The ISO 15924 script code.
    * @param p_loc Locale (not used for the lookup).
    * @return The label for the script or the code passed in.
    */
   public static String getScriptDisplayName(String p_code, Locale p_loc) {
      if (p_code == null) return "";

      try {
         ResourceBundle res =
            wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.iso15924DisplayNames");
            // The lookup key is the code in lower case, and p_loc plays no part. A missing bundle
            // or key gives back the code as passed.
            return res.getString (p_code.toLowerCase ());
      } catch (Exception e) {
         return p_code;
      }
   }

   /**
    * Get a numeric value for a script code.  This represents the
    * numeric code for the script and not any relative ordering.
    * @param p_code The ISO 15924 script code.
    * @return The numeric code for the script code, or -1 on error.
    */
   public static int getNumber (String p_code)
   {
      if (p_code == null) return -1;
      if (!isValid (p_code))
         return -1;

      String [][] data = com.zallador.g11n.util.data.iso15924.codes;

      for (int x = 0; x < data.length; x++) {
         try {
            // The code is compared without regard to case. A
            // non-numeric number column ends the search with -1.
            if (data[x][0].equalsIgnoreCase (p_code))
               return (Integer.parseInt (data[x][1]));
         } catch (NumberFormatException nfe) {
            return -1;
         }
      }

      return -1;
   }

   /**
    * A code passes only if it has exactly four chars, a letter first, and each char a letter or
    * digit between '0' and 'z'. "Latn" passes; "1abc" and "Lätn" fail.
    */
   private static boolean isStructureOkay(String code) {
      if (code == null) return false;
      if (code.length() != 4) return false;

      CharacterIterator ci = new StringCharacterIterator(code);

      char c = ci.first();
      // the first character has to be a letter
      if (!Character.isLetter(c)) { return false; }
      for (; c != CharacterIterator.DONE; c = ci.next()) {
         if (!Character.isLetterOrDigit(c)) { return false; }
         if (c > 'z' || c < '0') { return false; }
      }
      return true;
   }
}
