package com.zallador.g11n.text;

import com.zallador.g11n.ui.DEBUG;

import java.text.StringCharacterIterator;

/**
 * <code>NCNameCoder</code> is used to en/decode a string according to the  
 * literal interpretation of NCName in <i>Namespaces in XML</i>. In this interpretation 
 * any character that is not allowed at the current position is escaped by means of a HEX 
 * Value surrounded by an underscore and an 'x' before and an underscore after: _x<i>H</i>...<i>H</i>_, where 
 * <i>H</i>...<i>H</i> are the hex digits for the value.<code>NCNameCoder</code> handles 
 * the characters according to the definitions in <i>XML&nbsp;1.0</i> or <i>XML&nbsp;1.1</i>. 
 * It also handles <i>surrogate pairs</i> coded by two 16&nbsp;bit surrogates.
 *   <p><i>Surrogate pairs</i> are replaced by a single escape sequence consisting of 
 *   6 HEX digits holding the code point.</p>
 */

public class NCNameCoder
{
    /** XML version&nbsp;1.0 */
    public static int XML_10 = 1;
    /** XML version&nbsp;1.1 */
    public static int XML_11 = 2;
    
    /** Prefix (Namespace) */
    public static int PREFIX = 1;
    /** Local part of QName */
    public static int LOCAL_PART = 2;
    
            /**
             * Ranges are inclusive code point pairs in ascending order, as belongsTo requires.
             * This and the next four tables are used only for XML_10.
             */
            private static int[][] Letter = new int[][] { {0x41,0x5a},
                                               {0x61,0x7a},
                                               {0xc0, 0xd6},
                                               {0xd8, 0xf6},
                                               {0xf8, 0xff},
                                               {0x100, 0x131},
                                               {0x134, 0x13e},
                                               {0x141, 0x148},
                                               {0x14a, 0x17e},
                                               {0x180, 0x1c3}, // latin extended
                                               {0x1cd, 0x1f0},
                                               {0x1f4,0x1f5},
                                               {0x1fa,0x217},
                                               {0x250, 0x2a8}, // IPA extension
                                               {0x2bb, 0x2c1},
                                               {0x386, 0x386}, // greek letters
                                               {0x388, 0x38a},
                                               {0x38c, 0x38c},
                                               {0x38e, 0x3a1},
                                               {0x3a3, 0x3ce},
                                               {0x3d0, 0x3d6},
                                               {0x3da, 0x3da},
                                               {0x3dc, 0x3dc},
                                               {0x3de, 0x3de},
                                               {0x3e0, 0x3e0},
                                               {0x3e2, 0x3f3},
                                               {0x401, 0x40c},
                                               {0x40e, 0x44f},  // cyrillic
                                               {0x451, 0x45c},
                                               {0x45e, 0x481},
                                               {0x490, 0x4c4},
                                               {0x4c7, 0x4c8},
                                               {0x4cb, 0x4cc},
                                               {0x4d0, 0x4eb},
                                               {0x4ee, 0x4f5},
                                               {0x4f8, 0x4f9},
                                               {0x531, 0x556},  // armenian
                                               {0x559, 0x559},
                                               {0x561, 0x586},
                                               {0x5d0, 0x5ea},  // hebrew
                                               {0x5f0, 0x5f2},
                                               {0x621, 0x63a},  // arabic
                                               {0x641, 0x64a},
                                               {0x671, 0x6b7},
                                               {0x6ba, 0x6be},
                                               {0x6c0, 0x6ce},
                                               {0x6d0, 0x6d3},
                                               {0x6d5, 0x6d5},
                                               {0x6e5, 0x6e6},
                                               {0x905, 0x939},  // devanagari
                                               {0x93d, 0x93d},
                                               {0x958, 0x961},
                                               {0x985, 0x98c},  // bengali
                                               {0x98f, 0x990},
                                               {0x993, 0x9a8},
                                               {0x9aa, 0x9b0},
                                               {0x9b2, 0x9b2},
                                               {0x9b6, 0x9b9},
                                               {0x9dc, 0x9dd},
                                               {0x9df, 0x9e1},
                                               {0x9f0, 0x9f1},
                                               {0xa05, 0xa0a},  // gurmukhi
                                               {0xa0f, 0xa10},
                                               {0xa13, 0xa28},
                                               {0xa2a, 0xa30},
                                               {0xa32, 0xa33},
                                               {0xa35, 0xa36},
                                               {0xa38, 0xa39},
                                               {0xa59, 0xa5c},
                                               {0xa5e, 0xa5e},
                                               {0xa72, 0xa74},
                                               {0xa85, 0xa8b},  // gujarati
                                               {0xa8d, 0xa8d},
                                               {0xa8f, 0xa91},
                                               {0xa93, 0xaa8},
                                               {0xaaa, 0xab0},
                                               {0xab2, 0xab3},
                                               {0xab5, 0xab9},
                                               {0xabd, 0xabd},
                                               {0xae0, 0xae0},
                                               {0xb05, 0xb0c},  // oriya
                                               {0xb0f, 0xb10},
                                               {0xb13, 0xb28},
                                               {0xb2a, 0xb30},
                                               {0xb32, 0xb33},
                                               {0xb36, 0xb39},
                                               {0xb3d, 0xb3d},
                                               {0xb5c, 0xb5d},
                                               {0xb5f, 0xb61},
                                               {0xb85, 0xb8a},  // tamil
                                               {0xb8e, 0xb90},
                                               {0xb92, 0xb95},
                                               {0xb99, 0xb9a},
                                               {0xb9c, 0xb9c},
                                               {0xb9e, 0xb9f},
                                               {0xba3, 0xba4},
                                               {0xba8, 0xbaa},
                                               {0xbae, 0xbb5},
                                               {0xbb7, 0xbb9},
                                               {0xc05, 0xc0c},  // telugu
                                               {0xc0e, 0xc10},
                                               {0xc12, 0xc28},
                                               {0xc2a, 0xc33},
                                               {0xc35, 0xc39},
                                               {0xc60, 0xc61},
                                               {0xc85, 0xc8c},  // kannada
                                               {0xc8e, 0xc90},
                                               {0xc92, 0xca8},
                                               {0xcaa, 0xcb3},
                                               {0xcb5, 0xcb9},
                                               {0xcde, 0xcde},
                                               {0xce0, 0xce1},
                                               {0xd05, 0xd0c},  // malayalam
                                               {0xd0e, 0xd10},
                                               {0xd12, 0xd28},
                                               {0xd2a, 0xd39},
                                               {0xd60, 0xd61},
                                               {0xe01, 0xe2e},  // thai
                                               {0xe30, 0xe30},
                                               {0xe32, 0xe33},
                                               {0xe40, 0xe45},
                                               {0xe81, 0xe82},  // lao
                                               {0xe84, 0xe84},
                                               {0xe87, 0xe88},
                                               {0xe8a, 0xe8a},
                                               {0xe8d, 0xe8d},
                                               {0xe94, 0xe97},
                                               {0xe99, 0xe9f},
                                               {0xea1, 0xea3},
                                               {0xea5, 0xea5},
                                               {0xea7, 0xea7},
                                               {0xeaa, 0xeab},
                                               {0xead, 0xeae},
                                               {0xeb0, 0xeb0},
                                               {0xeb2, 0xeb3},
                                               {0xebd, 0xebd},
                                               {0xec0, 0xec4},
                                               {0xf40, 0xf47},  // tibetan
                                               {0xf49, 0xf69},
                                               {0x10a0, 0x10c5},  // georgian
                                               {0x10d0, 0x10f6},
                                               {0x1100, 0x1100},  // korean
                                               {0x1102, 0x1103},
                                               {0x1105, 0x1107},
                                               {0x1109, 0x1109},
                                               {0x110b, 0x110c},
                                               {0x110e, 0x1112},
                                               {0x113c, 0x113c},
                                               {0x113e, 0x113e},
                                               {0x1140, 0x1140},
                                               {0x114c, 0x114c},
                                               {0x114e, 0x114e},
                                               {0x1150, 0x1150},
                                               {0x1154, 0x1155},
                                               {0x1159, 0x1159},
                                               {0x115f, 0x1161},
                                               {0x1163, 0x1163},
                                               {0x1165, 0x1165},
                                               {0x1167, 0x1167},
                                               {0x1169, 0x1169},
                                               {0x116d, 0x116e},
                                               {0x1172, 0x1173},
                                               {0x1175, 0x1175},
                                               {0x119e, 0x119e},
                                               {0x11a8, 0x11a8},
                                               {0x11ab, 0x11ab},
                                               {0x11ae, 0x11af},
                                               {0x11b7, 0x11b8},
                                               {0x11ba, 0x11ba},
                                               {0x11bc, 0x11c2},
                                               {0x11eb, 0x11eb},
                                               {0x11f0, 0x11f0},
                                               {0x11f9, 0x11f9},
                                               {0x1e00, 0x1e9b},  // additional latin letters
                                               {0x1ea0, 0x1ef9},  // and additional vietnamese alphabet
                                               {0x1f00, 0x1f15},  // greek 
                                               {0x1f18, 0x1f1d},
                                               {0x1f20, 0x1f45},
                                               {0x1f48, 0x1f4d},
                                               {0x1f50, 0x1f57},
                                               {0x1f59, 0x1f59},
                                               {0x1f5b, 0x1f5b},
                                               {0x1f5d, 0x1f5d},
                                               {0x1f5f, 0x1f7d},
                                               {0x1f80, 0x1fb4},
                                               {0x1fb6, 0x1fbc},
                                               {0x1fbe, 0x1fbe},
                                               {0x1fc2, 0x1fc4},
                                               {0x1fc6, 0x1fcc},
                                               {0x1fd0, 0x1fd3},
                                               {0x1fd6, 0x1fdb},
                                               {0x1fe0, 0x1fec},
                                               {0x1ff2, 0x1ff4},
                                               {0x1ff6, 0x1ffc},
                                               {0x2126, 0x2126},
                                               {0x212a, 0x212b},
                                               {0x212e, 0x212e},
                                               {0x2180, 0x2182},
                                               {0x3041, 0x3094},  //hiragana
                                               {0x30a1, 0x30fa},  //katakana
                                               {0x3105, 0x312c},  //bopomofo
                                               {0xac00, 0xd7a3},  //hangul
           };
                    /*
                     *  [88] Ideographic ::= [#x4E00-#x9FA5] | #x3007 | [#x3021-#x3029]
                     */
            private static int[][] Ideographic = new int[][] {
                                              {0x3007, 0x3007},  // ideographic number zero
                                              {0x3021, 0x3029},
                                              {0x4e00, 0x9fa5}
            };
            private static int[][] Combining = new int[][] {
                                   {0x300, 0x345}, {0x360, 0x361}, {0x483, 0x486}, {0x591, 0x5a1},
                                   {0x5a3, 0x5b9}, {0x5bb, 0x5bd}, {0x5bf, 0x5bf}, {0x5c1, 0x5c2},
                                   {0x5c4, 0x5c4}, {0x64b, 0x652}, {0x670, 0x670}, {0x6d6, 0x6dc},
                                   {0x6dd, 0x6df}, {0x6e0, 0x6e4}, {0x6e7, 0x6e8}, {0x6ea, 0x6ed},
                                   {0x901, 0x903}, {0x93c, 0x93c}, {0x93e, 0x94c}, {0x94d, 0x94d},
                                   {0x951, 0x954}, {0x962, 0x963}, {0x981, 0x983}, {0x9bc, 0x9bc},
                                   {0x9be, 0x9be}, {0x9bf, 0x9bf}, {0x9c0, 0x9c4}, {0x9c7, 0x9c8},
                                   {0x9cb, 0x9cd}, {0x9d7, 0x9d7}, {0x9e2, 0x9e3}, {0xa02, 0xa02},
                                   {0xa3c, 0xa3c}, {0xa3e, 0xa3e}, {0xa3f, 0xa3f}, {0xa40, 0xa42},
                                   {0xa47, 0xa48}, {0xa4b, 0xa4d}, {0xa70, 0xa71}, {0xa81, 0xa83},
                                   {0xabc, 0xabc}, {0xabe, 0xac5}, {0xac7, 0xac9}, {0xacb, 0xacd},
                                   {0xb01, 0xb03}, {0xb3c, 0xb3c}, {0xb3e, 0xb43}, {0xb47, 0xb48},
                                   {0xb4b, 0xb4d}, {0xb56, 0xb57}, {0xb82, 0xb83}, {0xbbe, 0xbc2},
                                   {0xbc6, 0xbc8}, {0xbca, 0xbcd}, {0xbd7, 0xbd7}, {0xc01, 0xc03},
                                   {0xc3e, 0xc44}, {0xc46, 0xc48}, {0xc4a, 0xc4d}, {0xc55, 0xc56},
                                   {0xc82, 0xc83}, {0xcbe, 0xcc4}, {0xcc6, 0xcc8}, {0xcca, 0xccd},
                                   {0xcd5, 0xcd6}, {0xd02, 0xd03}, {0xd3e, 0xd43}, {0xd46, 0xd48},
                                   {0xd4a, 0xd4d}, {0xd57, 0xd57}, {0xe31, 0xe31}, {0xe34, 0xe3a},
                                   {0xe47, 0xe4e}, {0xeb1, 0xeb1}, {0xeb4, 0xeb9}, {0xebb, 0xebc},
                                   {0xec8, 0xecd}, {0xf18, 0xf19}, {0xf35, 0xf35}, {0xf37, 0xf37},
                                   {0xf39, 0xf39}, {0xf3e, 0xf3e}, {0xf3f, 0xf3f}, {0xf71, 0xf84},
                                   {0xf86, 0xf8b}, {0xf90, 0xf95}, {0xf97, 0xf97}, {0xf99, 0xfad},
                                   {0xfb1, 0xfb7}, {0xfb9, 0xfb9}, {0x20d0, 0x20dc}, {0x20e1, 0x20e1},
                                   {0x302a, 0x302f}, {0x3099, 0x3099}, {0x309a, 0x309a}
            };
            private static int[][] Digit = new int[][] {
                                   {0x30, 0x39}, {0x660, 0x669}, {0x6f0, 0x6f9}, {0x966, 0x96f},
                                   {0x9e6, 0x9ef}, {0xa66, 0xa6f}, {0xae6, 0xaef}, {0xb66, 0xb6f},
                                   {0xbe7, 0xbef}, {0xc66, 0xc6f}, {0xce6, 0xcef}, {0xd66, 0xd6f},
                                   {0xe50, 0xe59}, {0xed0, 0xed9}, {0xf20, 0xf29}
            };
            private static int[][] Extender = new int[][] {
                                   {0xb7, 0xb7}, {0x2d0, 0x2d0}, {0x2d1, 0x2d1}, {0x387, 0x387},
                                   {0x640, 0x640}, {0xe46, 0xe46}, {0xec6, 0xec6}, {0x3005, 0x3005},
                                   {0x3031, 0x3035}, {0x309d, 0x309e}, {0x30fc, 0x30fe}
            };
    
                    /*
                     * NameChar and NameStart as defined in XML 1.1.
                     */ 
            private static int[][] NameChar = new int[][] {
                                   {0x2d, 0x2d}, {0x2e, 0x2e},
                                   {0x30, 0x39},
                                   {0xb7, 0xb7},
                                   {0x300, 0x36f},
                                   { 0x203f, 0x2040 },
            };
            /**
             * This is the only table reaching above 0xFFFF. For XML_11 it serves both head and
             * body checks, with NameChar added for the body.
             */
            private static int[][] NameStart = new int[][] {
                                   {'A','Z'},
                                   {0x5f, 0x5f},
                                   {'a','z'},
                                   {0xc0, 0xd6}, {0xd8, 0xf6}, { 0xf8, 0x2ff }
                                   , { 0x370, 0x37d }
                                   , { 0x37f, 0x1fff }
                                   , { 0x200c, 0x200d }
                                   , { 0x2070, 0x218f }
                                   , { 0x2C00, 0x2fef }
                                   , { 0x3001, 0xD7ff }
                                   , { 0xf900, 0xfdcf }
                                   , { 0xfdf0, 0xfffd }
                                   , { 0x10000, 0xeffff }
            };
    
    /**
     * Checks if a character is valid in the body of an NCName
     * according to Namespaces in XML.
     * @param code the character to check
     * @return <code>true</code> if the character is 
     *         valid in the body of an NCName,
     *         <code>false</code> otherwise
     */
    public static boolean bodyChar( int code )
    { return bodyChar( code, XML_10 ); }

    /**
     * Checks if a character is valid in the body of an NCName
     * according to Namespaces in XML.
     * @param code the character to check
     * @param xmlVersion the version of XML to apply (<code>XML_10</code> or <code>XML_11</code>)
     * @return <code>true</code> if the character is 
     *         valid in the body of an NCName,
     *         <code>false</code> otherwise
     */
    public static boolean bodyChar( int code, int xmlVersion )
    {
        // The XML_10 body set adds '.', '-', digits, combining characters and extenders to the
        // head set. Any version value other than XML_10 or XML_11 throws.
        if( xmlVersion == XML_10 )
            return ( code == '.'
                    || code == '-'
                    || code == '_'
                    || belongsTo( code, Letter )
                    || belongsTo( code, Ideographic )
                    || belongsTo( code, Digit )
                    || belongsTo( code, Combining )
                    || belongsTo( code, Extender )
                   );
        else
        if( xmlVersion == XML_11 )
            return ( belongsTo( code, NameStart )
                    || belongsTo( code, NameChar ) 
                   );
        else
            throw new IllegalArgumentException( "Invalid XML version" );
    }
    
    /**
     * Checks if a character is valid at the start of an NCName
     * according to Namespaces in XML and <a href="http://www.w3.org/TR/REC-xml">
     * Extensible Markup Language (XML) 1.0</a>
     * @param code the character to check
     * @return <code>true</code> if the character is 
     *         valid as the first character of an NCName,
     *         <code>false</code> otherwise
     */
    public static boolean headChar( int code )
    { return headChar( code, XML_10 ); }

    /**
     * Checks if a character is valid at the start of an NCName
     * according to Namespaces in XML and <a href="http://www.w3.org/TR/REC-xml">
     * Extensible Markup Language (XML) 1.0</a>
     * @param code the character to check
     * @param xmlVersion the version of XML to apply (<code>XML_10</code> or <code>XML_11</code>)
     * @return <code>true</code> if the character is 
     *         valid as the first character of an NCName,
     *         <code>false</code> otherwise
     */
    public static boolean headChar( int code, int xmlVersion )
    {
        // Digits, '.', '-', combining characters and extenders are not allowed first. Example:
        // "1a" encodes to "_x0031_a".
        if( xmlVersion == XML_10 )
            return ( code == '_'
                    || belongsTo( code, Letter )
                    || belongsTo( code, Ideographic )
                   );
        else
        if( xmlVersion == XML_11 )
            return belongsTo( code, NameStart );
        else
            throw new IllegalArgumentException( "Invalid XML version" );
    }
    
  /**
   * Tests if this <code>String</code> is a valid NCName 
   * under Namespaces in XML 1.0
   * @param s for this <code>String</code>
   * @return <code>true</code> if this <code>String</code> is
   * a valid NCName, <code>false</code> otherwise
   */
   public static boolean validate( String s )
   { return validate( s, XML_10 ); }
  
  /**
   * Tests if this <code>String</code> is a valid NCName 
   * under Namespaces in XML 
   * @param s for this <code>String</code>
   * @param xmlVersion the version of XML to apply (<code>XML_10</code> or <code>XML_11</code>)
   * @return <code>true</code> if this <code>String</code> is
   * a valid NCName, <code>false</code> otherwise
   */
   public static boolean validate( String s, int xmlVersion )
   { return validate( s, xmlVersion, PREFIX ); }
  
     /**
      * Returns <code>true</code> if this <code>String</code> is
      * a valid Prefixname according to Namespaces in XML 1.0
      * @param s for this <code>String</code>
      * @return <code>true</code> if this <code>String</code> is
      * a valid Prefixname, <code>false</code> otherwise
      */
     public static boolean validatePrefix( String s )
     { return validate( s, XML_10, PREFIX ); }
     
     /**
      * Returns <code>true</code> if this <code>String</code> is
      * a valid local part of a QName according to Namespaces in XML 1.0.
      * @param s for this <code>String</code>
      * @return <code>true</code> if this <code>String</code> is
      * a valid local part, <code>false</code> otherwise
      */
     public static boolean validateLocalPart( String s )
     { return validate( s, XML_10, LOCAL_PART ); }
     
     /**
      * Returns <code>true</code> if this <code>String</code> is valid
      * in the context when used as named <code>type</code>.
      * @param s for this <code>String</code>
      * @param xmlVersion the version of XML to apply (<code>XML_10</code> or <code>XML_11</code>)
      * @param type the kind of Name
      * @return <code>true</code> if this <code>String</code> is
      * a valid name of this kind, <code>false</code> otherwise
      */
     public static boolean validate( String s, int xmlVersion, int type )
     { 
         // Null and empty input are invalid, although encode("") returns "" unchanged.
         if( s == null || s.length() == 0 )
            return false;
         else // encode() would escape a literal "_x", so it is masked before comparing
         {
            // Every "_x" or "_X" would make encode insert "x005F_", so each is masked with "A"
            // before comparing. "A" is valid at head and body in both versions. The masked string
            // is one character shorter per occurrence, and that shorter length is what the "xml"
            // test in encode sees.
            String es = s.replaceAll("_[xX]","A");
            // A name is valid exactly when encoding leaves it unchanged. Example: "xmlns" fails as
            // a prefix because encode escapes its first character, but passes validateLocalPart.
            return encode( es, xmlVersion, type ).equals( es );
         }
     }
  
  /**
   * String conversion for NCName conformant encoding, using specification XML&nbsp;1.0<br>
   * <code>encode( s )</code> is equivalent to 
   * <code>NCNameCoder.encode( s, NCNameCoder.XML_10 )</code>.
   * @param s the String to encode
   * @return the original <code>String</code> s with all that characters 
   * which can't be represented according to <i>NCName</i>
   * replaced by an escape sequence <code>_x</code><i>H</i>...<i>H</i><code>_</code>.
   */
    public static String encode( String s )
    { return encode (s, XML_10 );}
    
  /**
   * String conversion for NCName conformant encoding
   * @param s the String to encode
   * @param xmlVersion the version of XML to apply (<code>XML_10</code> or <code>XML_11</code>)
   * @return the original <code>String</code> s with all that characters 
   * which can't be represented according to <i>NCName</i>
   * replaced by an escape sequence <code>_x</code><i>H</i>...<i>H</i><code>_</code>.
   */
    public static String encode( String s, int xmlVersion )
    { return encode( s, xmlVersion, PREFIX );}

    /**
     * String conversion for prefix conformant encoding according to
     * Namespaces in XML 1.0
     * @param s the String to encode
     * @return the original <code>String</code> s with all that characters 
     * which can't be represented according to <i>NCName</i>
     * replaced by an escape sequence <code>_x</code><i>H</i>...<i>H</i><code>_</code>.
     */
    public static String encodePrefix( String s )
    { return encode( s, XML_10, PREFIX );}
    
    /**
     * String conversion for localPart conformant encoding according to
     * Namespaces in XML 1.0
     * @param s the String to encode
     * @return the original <code>String</code> s with all that characters 
     * which can't be represented according to <i>NCName</i>
     * replaced by an escape sequence <code>_x</code><i>H</i>...<i>H</i><code>_</code>.
     */
    public static String encodeLocalPart( String s )
    { return encode( s, XML_10, LOCAL_PART );}
  
  /**
   * String conversion for NCName conformant encoding according to
   * Namespaces in XML
   * @param s the String to encode
   * @param xmlVersion the version of XML to apply (<code>XML_10</code> or <code>XML_11</code>)
   * @param type the kind of Name
   * @return the original <code>String</code> s with all that characters 
   * which can't be represented according to <i>NCName</i>
   * replaced by an escape sequence <code>_x</code><i>H</i>...<i>H</i><code>_</code>.
   */
    public static String encode( String s, int xmlVersion, int type )
    {
      if( s == null )
          return null;
        
      // This is the length of the input, used by the "xml" test at the end. enc may grow longer.
      int ls = s.length();
      StringBuffer enc = new StringBuffer( );
      StringCharacterIterator sci = new StringCharacterIterator( s );
      boolean surrogateLead = false;
      // While true, the next code point is the first of the name and is judged by headChar instead
      // of bodyChar.
      boolean isLocalOrNS = true; // still at the start of the name
      // For an empty string first() returns DONE, so the loop is skipped and "" is returned.
      char c=sci.first();
      int val=0;
      char lastHighSurrogate = 0;
      String hexval;
      while( c != StringCharacterIterator.DONE )
      {
        // '_' is valid at any position in both versions, so it is always written raw. After this
        // block c already holds the next character, which falls through to the checks below rather
        // than being skipped.
        while( c == '_' )  // in order to handle the case a string contains abc_xdef_def
        // successive raw Strings may not be appended since an escape character
        // with content _xdef_ may lead to an alien sequence
        {
            if( surrogateLead )
            { // a pending lead surrogate is escaped before the '_'
                hexval = "0000" + Integer.toHexString(lastHighSurrogate).toUpperCase();
                enc.append( '_' + "x" + hexval.substring( hexval.length() - 4 ) + '_' );
                surrogateLead = false;
                lastHighSurrogate = 0;
            }
            enc.append( c );
            c = sci.next(); // read the following character already here
            isLocalOrNS = false; // no longer at the start of the name
            
            // A trailing '_' ends both loops here, and the end-of-string steps below still run.
            if( c == StringCharacterIterator.DONE )
                break;
            
            // Escaping the '_' itself keeps a literal "_x" from being read back as an escape.
            // Example: "a_xb" becomes "a_x005F_xb", and decode turns "_x005F_" back into '_',
            // giving "a_xb" again.
            if( c == 'x' || c == 'X' )
            { // escape the '_' so that "_x" is not read as an escape sequence
              enc.append( "x005F_");
            }
        }
        if( c == StringCharacterIterator.DONE )
            break;
        if( c >= 0xd800 && c <= 0xdfff )
        { // this is a surrogate pair candidate, 
          // don't check if it is a valid pair
          if( c > '\uD7FF' && c < '\uDC00' )
          {
              // A second lead while one is pending leaves the earlier lead without a partner, so
              // it is written as a four-digit escape.
              if(surrogateLead)
              { // re-add lead which was omitted at its first appearance
                hexval = "0000" + Integer.toHexString(lastHighSurrogate).toUpperCase();
                enc.append( '_' + "x" + hexval.substring( hexval.length() - 4 ) + '_' );
                isLocalOrNS = false;
              }
              DEBUG.println("NCNameCoder: encode: found lead surrogate");
              surrogateLead = true;
              lastHighSurrogate = c;
          }
          else   // may be a trail surrogate
          {
              if(surrogateLead)
              { // complete pair
                DEBUG.println("NCNameCoder: encode: inSurrogate with " + Integer.toHexString( c ) + ' ' + Integer.toHexString( lastHighSurrogate ));
                // Shift binds looser than minus, so this is ((lead - 0xD800) << 10) + (trail -
                // 0xDC00) + 0x10000. Example: D83D DE00 gives 0xF400 + 0x200 + 0x10000 = 0x1F600.
                val = (lastHighSurrogate - 0xd800 << 10) + (c - '\uDC00') + 0x10000;
                
                // Under XML_10 no table reaches above 0xFFFF, so a supplementary character is
                // always escaped. Under XML_11, NameStart covers 0x10000 to 0xEFFFF, so such pairs
                // can stay raw.
                if( ( !isLocalOrNS && bodyChar( val, xmlVersion ) ) 
                    || ( isLocalOrNS && headChar( val, xmlVersion ) ) )
                { // this char is allowed to be appended in raw form
                    enc.append( lastHighSurrogate ); // append the lead surrogate
                    enc.append( c ); // append the trail surrogate
                }
                else
                {
                    // Six digits for supplementary characters against four for BMP characters.
                    // unescapeNext tells the two forms apart by the gap of 8 versus 6.
                    hexval = "000000" + Integer.toHexString(val).toUpperCase();
                    enc.append( '_' + "x" + hexval.substring( hexval.length() - 6 ) + '_' );
                }
    
                // reset state and values
                surrogateLead = false;
                val = 0;
                lastHighSurrogate = 0;
              }
              else   // trail surrogate without lead surrogate
              {
                  // A trail surrogate with no pending lead is escaped on its own, using four
                  // digits.
                  hexval = "0000" + Integer.toHexString(c).toUpperCase();
                  enc.append( '_' + "x" + hexval.substring( hexval.length() - 4 ) + '_' );
              }
          }
        }
        else
        {
            // A pending lead followed by a non-surrogate has no partner, so it is escaped before
            // the current character is handled.
            if(surrogateLead)
            { // reset surrogate state
                hexval = "0000" + Integer.toHexString(lastHighSurrogate).toUpperCase();
                enc.append( '_' + "x" + hexval.substring( hexval.length() - 4 ) + '_' );
                // reset state and surrogate values
                surrogateLead = false;
                val = 0;
                lastHighSurrogate = 0;
            }
            
            if( !isLocalOrNS && bodyChar( c, xmlVersion ) )
                enc.append( c ); // this char is allowed to be appended in raw form
            else 
            if( isLocalOrNS && headChar( c, xmlVersion ) )
                enc.append( c );
            else
            {
                // BMP escapes are zero-padded to four uppercase digits. Example: a space (0x20)
                // becomes "_x0020_".
                hexval = "0000" + Integer.toHexString(c).toUpperCase();
                enc.append( '_' + "x" + hexval.substring( hexval.length() - 4 ) + '_' );
            }
        }
        c = sci.next();
        // The head position only carries over to the trail surrogate of a pair whose lead is still
        // pending. After any other character, or a completed pair, every later character is judged
        // by bodyChar.
        isLocalOrNS = ( isLocalOrNS && surrogateLead ); // the start only lasts while a lead surrogate is pending
      }
 
      // A lead surrogate as the last character is escaped with four digits.
      if( surrogateLead ) // lead surrogate at the end of the string
      { // no trailing lower Surrogate found
          hexval = "0000" + Integer.toHexString(lastHighSurrogate).toUpperCase();
          enc.append( '_' + "x" + hexval.substring( hexval.length() - 4 ) + '_' );
      }
      
      // names starting with "xml" (in any case) are reserved,
      // so the first character is escaped
      if( s.toUpperCase().startsWith("XML") && (ls == 3 || (type == PREFIX && ls >= 3) ))
      {
        // The test runs on the original s. A prefix of any length from 3 starting with "xml" in
        // any case is caught, but a local part only when it is exactly 3 long. Both 'x' and 'X'
        // are head characters, so enc still starts with the raw letter, and index 0 is swapped for
        // its escape. Example: encodePrefix("xmlns") gives "_x0078_mlns".
        if( s.charAt(0) == 'x')
            enc.replace(0,1,"_x0078_");
        else
            enc.replace(0,1,"_x0058_");
      }
 
      return enc.toString();
    }
  
  /** 
   * Unescapes the first leftmost valid escape sequence contained in 
   * <code>old</code>, i.e. the first found escape sequence will be 
   * substituted by its decoded value.
   * @param old the buffer for the String to scan for an escape sequence
   * @return <code>true</code> if a substitution was done and the scanned
   * String contains a further escape sequence, <code>false</code> otherwise
   */
  public static boolean unescapeNext( StringBuffer old )
  { String s;
    String hex;
    int c;
    int lt;
    char[] surrogate;
    boolean valOk;
    if( old == null )
      return false;
    else
    if( old.length() == 0 )
      return false;
    else // scan a snapshot of the buffer for "_x"
       s = old.toString();

    int fndC = s.indexOf("_x");
    if( fndC == -1 )
      return false;
    
    // Candidates are skipped only while nothing has been changed yet, so positions in s and in old
    // still agree.
    for( ; fndC != -1; fndC = s.indexOf("_x",fndC+1))
    {
      // Nothing has been changed yet, so old and s have the same length here.
      if( old.length() - fndC < 5 )
          return false; // no way, at least four character left to match
      // lt is the first '_' after the candidate. If there is none, no later "_x" can be closed
      // either, so scanning stops.
      lt = s.indexOf("_",fndC+1);
      if( lt == -1 )
        return false;
      // A gap of 6 means four hex digits, as in "_x0041_". A gap of 8 means six digits, as in
      // "_x01F600_". Any other gap is skipped and the next "_x" is tried.
      if( lt - fndC == 6 || lt - fndC == 8)
      {
          c = 0;
          hex = old.substring(fndC + 2, lt );
          try
          {
             // parseInt with radix 16 rejects non-hex text. Such a candidate is passed over
             // without changing the buffer.
             c = Integer.parseInt( hex, 16 );
             valOk = true;
          }
          catch(NumberFormatException ignored)
          {
              valOk = false;
              DEBUG.println("moving to " + s.indexOf("_x",fndC+1));
          }
          
          if( valOk && c >= 0 )
          {
             if( c > 65535 )
             { // code point outside the BMP: build a surrogate pair
                 surrogate = new char[2]; // the trail surrogate takes the 10 LSB-bits of c
                 // c & ~0xFC00 clears bits 10 to 15 but keeps the plane bits above 15. Adding
                 // 0xDC00 cannot carry into them, and the (char) cast drops them. Example: 0x1F600
                 // gives 0x10200, plus 0xDC00 is 0x1DE00, which becomes 0xDE00.
                 surrogate[1] = (char) (0xdc00 + ( c & (~ 0xfc00) ) );
                 // The lead surrogate is computed without subtracting 0x10000 first. The term ((c
                 // & 0xFF0000) - 1) << 6 contributes ((plane - 1) << 6) once the (char) cast drops
                 // bits above 15, and c >> 10 adds the middle bits. Example: 0x1F600 gives 0xD800
                 // + 0x3FFFC0 + 0x7D = 0x40D83D, and the cast leaves 0xD83D.
                 surrogate[0] = (char) (0xd800 + ((((c & 0xff0000) - 1) << 6)) + (c >> 10));
             
                 // The whole escape, from fndC to the closing '_', becomes the two surrogate
                 // chars. Example: "_x01F600_" becomes D83D DE00.
                 old.replace( fndC, lt+1, new String( surrogate ) );
             }
             else
             if( c>= 0 ) 
             { // negative values are left untouched
                 // lt + 1 removes the closing '_' as well, because the delete end index is
                 // exclusive. A value up to 0xFFFF becomes exactly one char.
                 old.delete( fndC, lt+1 );
                 old.insert( fndC, (char) c );
             }

             // look for a further escape sequence in the scanned String
             fndC = s.indexOf("_x",fndC+1);
             if( fndC == -1 )
                 return false;
             return true;  // return to show that one substitution has been done
          }
      }
    }
    return false;
  }
  
  /**
   * Returns the result of the decoding of this String.
   * @param s the String to decode
   * @return the decoded String
   */
  public static String decode( String s )
  { if( s == null )
    return null;
    else if( s.length() == 0 )
    return s;
    else if (s.indexOf("_x") == -1 )
    return s;
    // The copy leaves s unchanged. Without "_x", s itself is returned above.
    StringBuffer old = new StringBuffer( s );
    // Each call performs at most one substitution and scans on after it, so decoding repeats
    // until a call returns -1.
    for( int from = 0; ( from = unescapeFrom( old, from ) ) != -1; );
    return old.toString();
  }

  /**
   * Unescapes the first valid escape sequence at or after <code>from</code>.
   * Returns the index after the substituted text, or -1 if none was found.
   */
  private static int unescapeFrom( StringBuffer old, int from )
  {
    for( int i = old.indexOf( "_x", from ); i != -1; i = old.indexOf( "_x", i + 1 ) )
    {
      int lt = old.indexOf( "_", i + 1 );
      if( lt == -1 )
        return -1;
      StringBuffer piece = new StringBuffer( old.substring( i, lt + 1 ) );
      unescapeNext( piece );
      if( piece.length() != lt + 1 - i )
      {
        old.replace( i, lt + 1, piece.toString() );
        return i + piece.length();
      }
    }
    return -1;
  }
  
  /**
   * Each table is a list of inclusive [low, high] pairs, sorted ascending by low and not
   * overlapping. The binary search depends on that order, and an out-of-order entry would silently
   * be missed. A table must not be empty.
   */
  private static boolean belongsTo(int c, int[][] a)
  {  if( a[0][0] > c )
        return false;
     int tmin = 0;
     int tmax = a.length - 1;
     int pos;    
     // The loop stops when tmin and tmax are adjacent, or equal for a one-entry table. Example:
     // for '_' (0x5F) in NameStart, tmax narrows 14, 7, 3 and tmin ends on the {0x5F, 0x5F} entry.
     while( tmin < tmax - 1 )
     {
          pos = (tmin + tmax)/2;
          if( a[pos][0] <= c )
             tmin = pos;
          else
             tmax = pos;
     }
     // Both ends are tested because tmax may still be the last index, which was never compared
     // with c.
     if( (a[tmax][0] <= c && a[tmax][1] >= c)
      || (a[tmin][0] <= c && a[tmin][1] >= c))
         return true;
     else
         return false;
  }
 }
