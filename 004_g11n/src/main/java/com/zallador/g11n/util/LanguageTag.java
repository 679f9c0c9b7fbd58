/*
 * Parses a tag string into an ordered list of subtag objects and answers questions about it by
 * scanning that list. Parsing starts from Subtag.getFirstSubtag(), and each subtag's parse hands
 * back the unconsumed text and the next subtag kind to try. Every kind tried is stored in
 * m_Subtags, whether or not it matched. The query methods return data from the first stored subtag
 * of the wanted class, and canonicalize reorders the same shared list in place before building its
 * string. Conversion to and from iContext goes through LanguageTagConverter.
 */
package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.data.IanaLanguageRegistryUtils;
import com.zallador.g11n.util.data.M49Data;
import com.zallador.g11n.util.data.Subtag;
import com.zallador.g11n.util.data.SubtagCanonalizeComparator;
import com.zallador.g11n.util.data.SubtagExtension;
import com.zallador.g11n.util.data.SubtagExtlang;
import com.zallador.g11n.util.data.SubtagGrandfathered;
import com.zallador.g11n.util.data.SubtagLang;
import com.zallador.g11n.util.data.SubtagParseResult;
import com.zallador.g11n.util.data.SubtagPrivateUse;
import com.zallador.g11n.util.data.SubtagRegion;
import com.zallador.g11n.util.data.SubtagScript;
import com.zallador.g11n.util.data.SubtagVariant;

import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
* RFC-5646 Language Tag
**/
public class LanguageTag {   

   public static final String keyTZ = "TZ";                 // CTG: TimeZone
   public static final String keyCURRENCY = "CUR";          // CTG: Currency
   public static final String keyENCODING = "ENC";          // CTG: Encoding
   public static final String keyCALENDAR = "CAL";          // CTG: Calendar
   
   public static final String keyCOLLATOR = "COL";          // CxTG: Collator
   public static final String keyEXTENSION = "EXT";         // CxTG: Extension
   public static final String keyCOLPROP = "WMCOL";         // CxTG: Collation Properties
   
   public static final String keyIANA = "IANA";             // language valid language tag private subtag?
   public static final String keyLANG = "LANG";             // language tag
   public static final String keyREGION = "REG";         //region tag  
   public static final String keySCRIPT = "SCR";      //Script subtag  
   

   /** 
    * Create an empty tag
    */
   protected LanguageTag() {
   }

   /**
    * Create an tag using string.
    * Will throw ParseException if string is bad
    */
   public LanguageTag(String tag) throws ParseException {
      // A null tag is parsed as "", which the parse loop never enters, so it yields a tag with no
      // subtags rather than a ParseException.
      DEBUG.println("LanguageTag: (constructor): " + tag);
      if (tag == null) {
         tag = "";
      }
      parse(tag);
   }

   /**
    * No exception verions of constructor
    */
   public static boolean isWellFormed(String tag) {
      // Delegates to isValid, so null and "" both count as well-formed, since the constructor
      // accepts them.
      return isValid(tag);
   }

   protected void addSubtag(Subtag st) {
      // Appends to the end of the list without checking order or duplicates, so callers decide
      // where the subtag lands relative to those already parsed.
      m_Subtags.add(st);
   }

   /**
    * Add to private extension, returns false if invalid chars
    */
   public boolean addToPrivateUse(String subtag) {
      // Reuses the first private-use subtag if one exists. Otherwise it appends a new one, which
      // stays in the list even when addPrivateSubtag then returns false.
      SubtagPrivateUse st = null;
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagPrivateUse) {
            st = (SubtagPrivateUse)o;
            break;
         }
      }
      if (st == null) {
         st = new SubtagPrivateUse();
         m_Subtags.add(st);
      }
      return st.addPrivateSubtag(subtag);
   }

   /**
    * Test tag to see if it is valid structure and content
    */
   public static boolean isValid(String tag) {
      try {
         // The result depends only on whether the constructor throws ParseException, because a
         // constructed object is never null.
         LanguageTag t = new LanguageTag(tag);	 
         return (t != null) ;
      } catch (ParseException pe) {
         return false ;
      }
   }

   public static boolean isGrandfatheredTag(String tag) {
      return IanaLanguageRegistryUtils.checkGrandfathered(tag) ;
   }


   /**
    * Returns "" both for unparseable input and for input that parses to no subtags, so callers
    * cannot tell those cases apart here.
    */
   public static String canonicalize(String tag) {
      try {
         LanguageTag lt = new LanguageTag(tag);     
         return lt.canonicalize() ;
      } catch (ParseException e) {
         return "" ;		 
      }
   }

   /**
    * Determine if tag is canonical
    */
   public static boolean isCanonical(String tag) {
      // Unparseable non-empty tags canonicalize to "", so they fail the comparison and return
      // false. The comparison ignores case, so a tag that differs from its canonical form only in
      // letter case still counts as canonical.
      if (tag == null || "".equals(tag)) 
   	      return true ;  

      try {
         if (tag.equalsIgnoreCase(canonicalize(tag))) 
   	       return true ;	 
         else
   	       return false ;	 
      } catch (Exception e) {
   	   return false ;
      }	  
   }

   public boolean matches(String tag) {
      try {
         // Calling canonicalize on this tag sorts its own subtag list in place, so toString and
         // the getters see the sorted order afterwards. An unparseable argument becomes "", which
         // matches only a tag that also canonicalizes to "".
         String s1 = canonicalize(); 
         String s2 = canonicalize(tag);

         if ((s1 == null && s2 == null) ||
            (s1 != null && s2 != null && s1.equalsIgnoreCase(s2))) 
            return true ;	     
         return false ;	 
      } catch (Exception e) {
         return false ;
      }	  
   }

   public boolean matches(LanguageTag ltag) {
      try {
         String s1 = canonicalize(); 
         // Canonicalizes both tags, so the subtag lists of both this tag and ltag are reordered as
         // a side effect.
         String s2 = ltag.canonicalize();

         if ((s1 == null && s2 == null) ||
            (s1 != null && s2 != null && s1.equalsIgnoreCase(s2))) 
            return true ;	     
         return false ;	 
      } catch (Exception e) {
         return false ;
      }	
   }

   public boolean equals(String tag) {
      if (tag == null) 
         return false ;
		return false ;
   }

   public boolean contains(String tag) {
      if (matches(tag))
         return true ;	
      return false ;
   }

   public boolean contains(LanguageTag ltag) {
		return false ;
   }

   public boolean hasScript() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         // Only the first SubtagScript decides the answer. hasValue is checked instead of mere
         // presence because parse stores every subtag kind it tried, including ones that matched
         // nothing.
         if (o instanceof SubtagScript) 
            return ((SubtagScript)o).hasValue() ;
      }
      return false ;
   }

   public boolean hasRegion() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagRegion)
            return ((SubtagRegion)o).hasValue() ;
      }
      return false ;
   }

   public boolean hasVariant() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagVariant)
   	      return ((Subtag)o).hasValue() ;
      }
      return false ;
   }

   public boolean hasExtension() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagExtension)
   	      return ((Subtag)o).hasValue() ;
      }
      return false ;
   }

   public boolean hasExtLang() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagExtlang)
   	      return ((Subtag)o).hasValue() ;
      }
      return false ;
   }

   public boolean hasPrivateUse() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagPrivateUse)
   	      return ((Subtag)o).hasValue() ;
      }
      return false ;
   }

   public boolean hasLang() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagLang)
   	      return ((Subtag)o).hasValue() ;
      }
      return false ;
   }

   public boolean isPrivateUse() {
      // Counts as private-use only when a private-use subtag has a value and no language subtag
      // has one.
      return( hasPrivateUse() && !hasLang()) ;
   }   

   public boolean isRedundant() {
		return false ;
   }

   public boolean isGrandfathered() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagGrandfathered)
   	      return ((Subtag)o).hasValue() ;
      }
      return false ;
   }

	/**
	 * Conversion to string
	 */
   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         // Passes true once the buffer holds text, so each subtag knows whether it follows an
         // earlier one. Output follows the current list order, which differs before and after
         // canonicalize.
         sb.append(((Subtag)e.nextElement()).getValue(sb.length() > 0));
      }
      return sb.toString();
   }

   public String canonicalize() {

      // Sorting mutates m_Subtags, so the original parse order is lost after the first call.
      Collections.sort(m_Subtags, new SubtagCanonalizeComparator()) ;

      StringBuffer sb = new StringBuffer();
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         sb.append(((Subtag)e.nextElement()).getCanonicalValue(sb.length() > 0));
      }
      return sb.toString() ;  
   }

   public String getGrandFathered() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagGrandfathered)
   	      return ((Subtag)o).getValue() ;
      }
      return "" ;
   }

   public String getLanguage() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagLang)
   	      return ((Subtag)o).getValue() ;
      }
      return "" ;
   }

   public String getScript() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagScript)
   	      return ((Subtag)o).getValue() ;
      }
      return "" ;
   }

   public String getRegion() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         // The value is read from every subtag before its type is tested. A non-region subtag
         // whose value M49Data.isValidRfcCode accepts is returned as well, so whichever qualifying
         // subtag comes first in list order wins.
         String value = ((Subtag)o).getValue() ;
         if (o instanceof SubtagRegion){
   	      return ((Subtag)o).getValue() ;
         }
         else if (M49Data.isValidRfcCode(value)) {
   	      return value ;
         }
      }
      return "" ;
   }

   public Vector<Object> getVariants()  {
    // Collects the SubtagVariant objects themselves, not their string values, in list order.
    Vector<Object> v = new Vector<Object>();
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagVariant) {
            v.add(o);
         }
      }
      return v;
   }

   public String getPrivateSubtag() {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagPrivateUse)
   	      return ((Subtag)o).getValue() ;
      }
      return "" ;
   }

   public Enumeration getPrivateSubtags()  {
      Enumeration e = m_Subtags.elements();
      while (e.hasMoreElements()) {
         Object o = e.nextElement();
         if (o instanceof SubtagPrivateUse)
   	      return ((SubtagPrivateUse)o).getValues() ;
      }
      // Returns null rather than an empty enumeration when no private-use subtag exists, so
      // callers must check for null.
      return null ;
   }

   public iContext toIContext() {
      return LanguageTagConverter.LanguageTagToIContext(this) ;
   }

   public static LanguageTag fromIContext(iContext ic) {
      return LanguageTagConverter.iContextToLanguageTag(ic) ;	     
   }
   
   /**
    * Internal parser
    * @param tag This string needs to be a valid  RFC-5646 string
    * Will throw ParseException if parsing fails.
    */
   private void parse(String tag) throws ParseException {
      // Clearing first makes a repeated parse replace the earlier subtags instead of adding to
      // them.
      m_Subtags.clear();
      Subtag nextSubTag = Subtag.getFirstSubtag();
      String remaining = tag;

      // The loop ends when a subtag reports no successor or the input is used up. remaining
      // advances only when a value is found, so an unmatched kind passes the same text on to the
      // next kind.
      while (nextSubTag != null && (remaining != null && remaining.length() > 0)) {
         SubtagParseResult result = nextSubTag.parse(remaining);
         if (result.getValueFound()) {
            remaining = result.getRemaining();
         }
         m_Subtags.add(nextSubTag);
         nextSubTag = result.getNextSubtag();
      } 
      if (remaining != null && remaining.length() > 0) {
         // Text left over means no subtag kind in the chain accepted it. The unconsumed text
         // becomes the message, and the error offset is always 0.
         throw new ParseException(remaining, 0);
      }	  
   }
   
   /**
    * Internal storage
    */
   private Vector<Subtag> m_Subtags = new Vector<Subtag>();
}
