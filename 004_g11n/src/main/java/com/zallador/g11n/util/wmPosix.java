package com.zallador.g11n.util;

/**
	Support for Posix/C locale.
 */
public class wmPosix {
   public static final String POSIX = "POSIX";

	public static final String C = "C";

   /** Converts a Posix id to an iContext. */
   public static iContext toIContext(String p_posix) {
      iContext ic = new iContext();

      // Null, empty, "POSIX" and "C" all yield an empty iContext.
      if ((p_posix == null) ||
	  (p_posix.length() == 0)) return new iContext();
      if (p_posix.equals(POSIX) ||
	  p_posix.equals(C)) return new iContext();

      // The encoding is split off first, so an underscore after the dot stays part of it. Example:
      // "de_DE.ISO-8859-1" gives encoding "ISO-8859-1", region "DE" and language "de".
      if (p_posix.indexOf('.') != -1) {
	 ic.setEncoding(p_posix.substring(p_posix.indexOf('.') + 1));
	 p_posix = p_posix.substring(0, p_posix.indexOf('.'));
      }

      if (p_posix.indexOf('_') != -1) {
	 ic.setRegion(p_posix.substring(p_posix.indexOf('_') + 1));
	 p_posix = p_posix.substring(0, p_posix.indexOf('_'));
      }

      ic.setLanguage(p_posix);

      return ic;
   }

   /** 
    * Returns a Posix id associated with the given language 
    * information, or POSIX if no language is set. 
    */
   public static String fromIContext(iContext p_ic) {
      if (p_ic.isAbstract()) return POSIX;
      if (!p_ic.isLanguageSet()) return POSIX;

      // Without an encoding on the context, "UTF8" is used.
      if (p_ic.isEncodingSet()) return fromIContext(p_ic, p_ic.getEncoding());

      // If no encoding set, then set it to UTF8 and use POSIX notation
      return fromIContext(p_ic, "UTF8", true);
   }

   /** Return Posix id using specified encoding but POSIX notation. */
   public static String fromIContext(iContext p_ic, String p_encoding) {
      return fromIContext(p_ic, p_encoding, true);
   }

   /** 
    * Returns, if possible, a Posix id using provided encoding, and the 
    * notation indicated by usePosix. By default, should use POSIX but 
    * there's an exceptions, the "C" locale (pronounced "See"), which 
    * is generated when no language info is provided.
    */
   public static String fromIContext(iContext p_ic, String p_encoding, boolean usePosix) {
      StringBuffer res = new StringBuffer();

      if (!p_ic.isLanguageSet()) {
	  if (usePosix) return POSIX;
	  else return C;
      }

      res.append(iso639.normalize(p_ic.getLanguage()));

      if (res == null) {
	  if (usePosix) return POSIX;
	  else return C;
      }

      // The region is appended only when UNM49.valid rejects it.
      if (p_ic.isRegionSet() && !UNM49.valid(p_ic.getRegion())) {
	 res.append("_");
	 res.append(iso3166.normalize(p_ic.getRegion()));
      }

      // An explicit p_encoding takes precedence over the context's own encoding.
      if (p_encoding != null) {
	 res.append(".");
	 res.append(p_encoding);
      }
      else if (p_ic.isEncodingSet()) {
	 res.append(".");
	 res.append(p_ic.getEncoding());
      }

      return res.toString();
   }
}
