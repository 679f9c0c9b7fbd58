package com.wm.g11n.text;

import com.wm.g11n.ui.DEBUG;

import java.text.StringCharacterIterator;

/**
 * Encodes, decodes and validates XML names by escaping characters a name may not hold as _xHHHH_
 * (four hex digits) or, for supplementary code points, _xHHHHHH_ (six). Every range table below
 * must stay sorted by lower bound with inclusive bounds, because belongsTo binary-searches on the
 * lower bounds.
 */
public class NCNameCoder {

  /**
   * The XML version 1.0 escape codec.
   */
  static public int XML_10     = 1;

  /**
   * The XML version 1.1 escape codec.
   */
  static public int XML_11     = 2;

  /**
   * Encode or validate the name as a namespace prefix.
   */
  static public int PREFIX     = 1;

  /**
   * Encode or validate the name as a local part.
   */
  static public int LOCAL_PART = 2;

  /**
   * Codepoint ranges with "Letter" chars
   */
  static private int[][] Letter =
  {
    {0x41,0x5A},
    {0x61,0x7A},
    {0xc0,0xd6},
    {0xd8,0xF6},
    {0xf8,0xff},
    {0x100,0x131},
    {0x134,0x13e},
    {0x141,0x148},
    {0x14a,0x17e},
    {0x180,0x1c3},
    {0x1cd,0x1f0},
    {0x1f4,0x1f5},
    {0x1fa,0x217},
    {0x250,0x2a8},
    {0x2bb,0x2c1},
    {0x386,0x386},
    {0x388,0x38a},
    {0x38c,0x38c},
    {0x38e,0x3a1},
    {0x3a3,0x3ce},
    {0x3d0,0x3d6},
    {0x3da,0x3da},
    {0x3dc,0x3dc},
    {0x3de,0x3de},
    {0x3e0,0x3e0},
    {0x3e2,0x3f3},
    {0x401,0x40c},
    {0x40e,0x44f},
    {0x451,0x45c},
    {0x45e,0x481},
    {0x490,0x4c4},
    {0x4c7,0x4c8},
    {0x4cb,0x4cc},
    {0x4d0,0x4eb},
    {0x4ee,0x4f5},
    {0x4f8,0x4f9},
    {0x531,0x556},
    {0x559,0x559},
    {0x561,0x586},
    {0x5d0,0x5ea},
    {0x5f0,0x5f2},
    {0x621,0x63a},
    {0x641,0x64a},
    {0x671,0x6b7},
    {0x6ba,0x6be},
    {0x6c0,0x6ce},
    {0x6d0,0x6d3},
    {0x6d5,0x6d5},
    {0x6e5,0x6e6},
    {0x905,0x939},
    {0x93d,0x93d},
    {0x958,0x961},
    {0x985,0x98c},
    {0x98f,0x990},
    {0x993,0x9a8},
    {0x9aa,0x9b0},
    {0x9b2,0x9b2},
    {0x9b6,0x9b9},
    {0x9dc,0x9dd},
    {0x9df,0x9e1},
    {0x9f0,0x9f1},
    {0xa05,0xa0a},
    {0xa0f,0xa10},
    {0xa13,0xa28},
    {0xa2a,0xa30},
    {0xa32,0xa33},
    {0xa35,0xa36},
    {0xa38,0xa39},
    {0xa59,0xa5c},
    {0xa5e,0xa5e},
    {0xa72,0xa74},
    {0xa85,0xa8b},
    {0xa8d,0xa8d},
    {0xa8f,0xa91},
    {0xa93,0xaa8},
    {0xaaa,0xab0},
    {0xab2,0xab3},
    {0xab5,0xab9},
    {0xabd,0xabd},
    {0xae0,0xae0},
    {0xb05,0xb0c},
    {0xb0f,0xb10},
    {0xb13,0xb28},
    {0xb2a,0xb30},
    {0xb32,0xb33},
    {0xb36,0xb39},
    {0xb3d,0xb3d},
    {0xb5c,0xb5d},
    {0xb5f,0xb61},
    {0xb85,0xb8a},
    {0xb8e,0xb90},
    {0xb92,0xb95},
    {0xb99,0xb9a},
    {0xb9c,0xb9c},
    {0xb9e,0xb9f},
    {0xba3,0xba4},
    {0xba8,0xbaa},
    {0xbae,0xbb5},
    {0xbb7,0xbb9},
    {0xc05,0xc0c},
    {0xc0e,0xc10},
    {0xc12,0xc28},
    {0xc2a,0xc33},
    {0xc35,0xc39},
    {0xc60,0xc61},
    {0xc85,0xc8c},
    {0xc8e,0xc90},
    {0xc92,0xca8},
    {0xcaa,0xcb3},
    {0xcb5,0xcb9},
    {0xcde,0xcde},
    {0xce0,0xce1},
    {0xd05,0xd0c},
    {0xd0e,0xd10},
    {0xd12,0xd28},
    {0xd2a,0xd39},
    {0xd60,0xd61},
    {0xe01,0xe2e},
    {0xe30,0xe30},
    {0xe32,0xe33},
    {0xe40,0xe45},
    {0xe81,0xe82},
    {0xe84,0xe84},
    {0xe87,0xe88},
    {0xe8a,0xe8a},
    {0xe8d,0xe8d},
    {0xe94,0xe97},
    {0xe99,0xe9f},
    {0xea1,0xea3},
    {0xea5,0xea5},
    {0xea7,0xea7},
    {0xeaa,0xeab},
    {0xead,0xeae},
    {0xeb0,0xeb0},
    {0xeb2,0xeb3},
    {0xebd,0xebd},
    {0xec0,0xec4},
    {0xf40,0xf47},
    {0xf49,0xf69},
    {0x10a0,0x10c5},
    {0x10d0,0x10f6},
    {0x1100,0x1100},
    {0x1102,0x1103},
    {0x1105,0x1107},
    {0x1109,0x1109},
    {0x110b,0x110c},
    {0x110e,0x1112},
    {0x113c,0x113c},
    {0x113e,0x113e},
    {0x1140,0x1140},
    {0x114c,0x114c},
    {0x114e,0x114e},
    {0x1150,0x1150},
    {0x1154,0x1155},
    {0x1159,0x1159},
    {0x115f,0x1161},
    {0x1163,0x1163},
    {0x1165,0x1165},
    {0x1167,0x1167},
    {0x1169,0x1169},
    {0x116d,0x116e},
    {0x1172,0x1173},
    {0x1175,0x1175},
    {0x119e,0x119e},
    {0x11a8,0x11a8},
    {0x11ab,0x11ab},
    {0x11ae,0x11af},
    {0x11b7,0x11b8},
    {0x11ba,0x11ba},
    {0x11bc,0x11c2},
    {0x11eb,0x11eb},
    {0x11f0,0x11f0},
    {0x11f9,0x11f9},
    {0x1e00,0x1e9b},
    {0x1ea0,0x1ef9},
    {0x1f00,0x1f15},
    {0x1f18,0x1f1d},
    {0x1f20,0x1f45},
    {0x1f48,0x1f4d},
    {0x1f50,0x1f57},
    {0x1f59,0x1f59},
    {0x1f5b,0x1f5b},
    {0x1f5d,0x1f5d},
    {0x1f5f,0x1f7d},
    {0x1f80,0x1fb4},
    {0x1fb6,0x1fbc},
    {0x1fbe,0x1fbe},
    {0x1fc2,0x1fc4},
    {0x1fc6,0x1fcc},
    {0x1fd0,0x1fd3},
    {0x1fd6,0x1fdb},
    {0x1fe0,0x1fec},
    {0x1ff2,0x1ff4},
    {0x1ff6,0x1ffc},
    {0x2126,0x2126},
    {0x212a,0x212b},
    {0x212e,0x212e},
    {0x2180,0x2182},
    {0x3041,0x3094},
    {0x30a1,0x30fa},
    {0x3105,0x312c},
    {0xac00,0xd7a3}
  };

  /**
   * Codepoint ranges with ideographic chars
   */
  static private int[][] Ideographic =
  {
    {0x3007,0x3007},
    {0x3021,0x3029},
    {0x4e00,0x9fa5}
  };

  /**
   * Codepoint ranges with combining chars
   */
  static private int[][] Combining =
  {
    {0x300,0x345},
    {0x360,0x361},
    {0x483,0x486},
    {0x591,0x5a1},
    {0x5a3,0x5b9},
    {0x5bb,0x5bd},
    {0x5bf,0x5bf},
    {0x5c1,0x5c2},
    {0x5c4,0x5c4},
    {0x64b,0x652},
    {0x670,0x670},
    {0x6d6,0x6dc},
    {0x6dd,0x6df},
    {0x6e0,0x6e4},
    {0x6e7,0x6e8},
    {0x6ea,0x6ed},
    {0x901,0x903},
    {0x93c,0x93c},
    {0x93e,0x94c},
    {0x94d,0x94d},
    {0x951,0x954},
    {0x962,0x963},
    {0x981,0x983},
    {0x9bc,0x9bc},
    {0x9be,0x9be},
    {0x9bf,0x9bf},
    {0x9c0,0x9c4},
    {0x9c7,0x9c8},
    {0x9cb,0x9cd},
    {0x9d7,0x9d7},
    {0x9e2,0x9e3},
    {0xa02,0xa02},
    {0xa3c,0xa3c},
    {0xa3e,0xa3e},
    {0xa3f,0xa3f},
    {0xa40,0xa42},
    {0xa47,0xa48},
    {0xa4b,0xa4d},
    {0xa70,0xa71},
    {0xa81,0xa83},
    {0xabc,0xabc},
    {0xabe,0xac5},
    {0xac7,0xac9},
    {0xacb,0xacd},
    {0xb01,0xb03},
    {0xb3c,0xb3c},
    {0xb3e,0xb43},
    {0xb47,0xb48},
    {0xb4b,0xb4d},
    {0xb56,0xb57},
    {0xb82,0xb83},
    {0xbbe,0xbc2},
    {0xbc6,0xbc8},
    {0xbca,0xbcd},
    {0xbd7,0xbd7},
    {0xc01,0xc03},
    {0xc3e,0xc44},
    {0xc46,0xc48},
    {0xc4a,0xc4d},
    {0xc55,0xc56},
    {0xc82,0xc83},
    {0xcbe,0xcc4},
    {0xcc6,0xcc8},
    {0xcca,0xccd},
    {0xcd5,0xcd6},
    {0xd02,0xd03},
    {0xd3e,0xd43},
    {0xd46,0xd48},
    {0xd4a,0xd4d},
    {0xd57,0xd57},
    {0xe31,0xe31},
    {0xe34,0xe3a},
    {0xe47,0xe4e},
    {0xeb1,0xeb1},
    {0xeb4,0xeb9},
    {0xebb,0xebc},
    {0xec8,0xecd},
    {0xf18,0xf19},
    {0xf35,0xf35},
    {0xf37,0xf37},
    {0xf39,0xf39},
    {0xf3e,0xf3e},
    {0xf3f,0xf3f},
    {0xf71,0xf84},
    {0xf86,0xf8b},
    {0xf90,0xf95},
    {0xf97,0xf97},
    {0xf99,0xfad},
    {0xfb1,0xfb7},
    {0xfb9,0xfb9},
    {0x20d0,0x20dc},
    {0x20e1,0x20e1},
    {0x302a,0x302f},
    {0x3099,0x3099},
    {0x309a,0x309a}
  };

  /**
   * Codepoint ranges with digit chars
   */
  static private int[][] Digit =
  {
    {0x30,0x39},
    {0x660,0x669},
    {0x6f0,0x6f9},
    {0x966,0x96f},
    {0x9e6,0x9ef},
    {0xa66,0xa6f},
    {0xae6,0xaef},
    {0xb66,0xb6f},
    {0xbe7,0xbef},
    {0xc66,0xc6f},
    {0xce6,0xcef},
    {0xd66,0xd6f},
    {0xe50,0xe59},
    {0xed0,0xed9},
    {0xf20,0xf29}
  };

  /**
   * Codepoint ranges with extender chars
   */
  static private int[][] Extender =
  {
    {0xb7,0xb7},
    {0x2d0,0x2d0},
    {0x2d1,0x2d1},
    {0x387,0x387},
    {0x640,0x640},
    {0xe46,0xe46},
    {0xec6,0xec6},
    {0x3005,0x3005},
    {0x3031,0x3035},
    {0x309d,0x309e},
    {0x30fc,0x30fe}
  };

  /**
   * Codepoint ranges (inclusive lower and upper bound) of characters that
   * may start an XML 1.1 name.
   */
  static private int[][] NameStart =
  {
    {0x41,0x5A},
    {0x5f,0x5f},
    {0x61,0x7a},
    {0xC0,0xD6},
    {0xD8,0xF6},
    {0xF8,0x2FF},
    {0x370,0x37D},
    {0x37F,0x1FFF},
    {0x200C,0x200D},
    {0x2070,0x218F},
    {0x2C00,0x2FEF},
    {0x3001,0xD7FF}, // NB!  hole for surrogate range (D800-F8FF)
    {0xF900,0xFDCF},
    {0xFDF0,0xFFFD},
    {0x10000,0xEFFFF}
  };

  /**
   * Codepoint ranges of characters that may follow the first character of
   * an XML 1.1 name, in addition to those in NameStart.
   */
  static private int[][] NameChar =
  {
    {0x2d,0x2d},    // minus
    {0x2e,0x2e},    // full-stop
    {0x30,0x39},    // Arabic number
    {0xB7,0xB7},    // middle dot
    {0x300,0x36F},  // Combining diacretical marks
    {0x203F,0x2040}
  };

  /**
   * Tests whether the provided codepoint can be used as a component of an
   * XML name according to version 1.0. Same as calling
   * {@link #bodyChar(int,int) bodyChar(codepoint,NCNameCoder.XML_10)}
   *
   * @param codepoint A codepoint (i.e., a single character or a leading surrogate)
   */
  static public boolean bodyChar(int codepoint) {
    return bodyChar(codepoint,NCNameCoder.XML_10);
  }

  /**
   * Tests whether the provided codepoint can be used as a component of an
   * XML name according to the set version.
   *
   * @param codepoint A codepoint (i.e., a single character or a leading surrogate)
   *
   * @param version An int with a value of either
   * <code>NCNameCoder.XML_10</code> or <code>NCNameCoder.XML_11</code>
   */
  static public boolean bodyChar(int codepoint, int version) {
    // XML 1.0 body characters: '.', '-', '_' and the five character classes. ':' is in none of
    // them, so a colon is always escaped. Any version other than XML_10 or XML_11 throws.
    if (version == NCNameCoder.XML_10)
      return (codepoint == 46 || //.
          codepoint == 45 ||        //-
          codepoint == 95 ||        //_
          belongsTo(codepoint,Letter) ||
          belongsTo(codepoint,Ideographic) ||
          belongsTo(codepoint,Digit) ||
          belongsTo(codepoint,Combining) ||
          belongsTo(codepoint,Extender));
    if (version == NCNameCoder.XML_11)
      return (belongsTo(codepoint,NameStart) ||
          belongsTo(codepoint,NameChar));

    throw new IllegalArgumentException("Invalid XML version");
  }

  /**
   * Tests whether the provided codepoint can be used as the first character
   * of an XML name according to version 1.0. Same as calling
   * {@link #headChar(int,int) headChar(codepoint,NCNameCoder.XML_10)}
   *
   * @param codepoint A codepoint (i.e., a single character or a leading surrogate)
   */
  static public boolean headChar(int codepoint) {
    return headChar(codepoint,NCNameCoder.XML_10);
  }

  /**
   * Tests whether the provided codepoint can be used as the first character
   * of an XML name according to the set version.
   *
   * @param codepoint A codepoint (i.e., a single character or a leading surrogate)
   *
   * @param version An int with a value of either
   * <code>NCNameCoder.XML_10</code> or <code>NCNameCoder.XML_11</code>
   */
  static public boolean headChar(int codepoint, int version) {
    // At the start of an XML 1.0 name only '_', letters and ideographs pass, so a leading digit,
    // '.' or '-' is escaped. For example, "1a" encodes to "_x0031_a".
    if (version == NCNameCoder.XML_10)
      return (codepoint == 95 ||        //_
          belongsTo(codepoint,Letter) ||
          belongsTo(codepoint,Ideographic));
    if (version == NCNameCoder.XML_11)
      return (belongsTo(codepoint,NameStart));

    throw new IllegalArgumentException("Invalid XML version");
  }


  //--- validate () ---------------------------------------------------------


  //  ------------------------ validate (String xmlName) ----------------------------

  /**
   * <p>Validate a string for use (a) as an element or attribute prefix
   * or (b) an element or attribute local name in XML version 1.0</p>
   * <p>This method is exactly the same as calling
   * {@link #validate(String,int) validate(String,NCNameCoder.XML_10)}</p>
   *
   */
  static public boolean validate(String xmlName) {
    return validate(xmlName,NCNameCoder.XML_10);
  }

  //  ------------------------ validate (String xmlName, int version) ----------------------------

  /**
   * <p>Validates a string whether theoretically valid for use (a) as an element or attribute
   * prefix or (b) an element or attribute local name according to the set version.</p>
   * <p>This method is exactly the same as calling
   * {@link #validate(String,int,int) validate(String,int,NCNameCoder.PREFIX)}</p>
   *
   * @param version An int with a value of either
   * <code>NCNameCoder.XML_10</code> or <code>NCNameCoder.XML_11</code>
   */
  static public boolean validate(String xmlName, int version) {
    // Defaults to PREFIX, so any name of three or more characters starting with "xml" in any case
    // is reported invalid.
    return validate(xmlName,version,PREFIX);
  }


  //  ------------------------ validatePrefix (String xmlPrefix) ----------------------------------

  /**
   * <p>Validate a string for use as an element or attribute prefix (version 1.0)</p>
   * <p>This method is exactly the same as calling
   * {@link #validate(String,int,int) validate(String,NCNameCoder.XML_10,NCNameCoder.PREFIX)}</p>
   *
   */
  static public boolean validatePrefix(String xmlPrefix) {
    return validate(xmlPrefix,XML_10,PREFIX);
  }


  static public boolean validateLocalPart(String xmlLocalPart) {
    // As a local part, only a name of exactly three characters ("xml" in any case) is rejected for
    // that reason.
    return validate(xmlLocalPart,XML_10,LOCAL_PART);
  }

  static public boolean validate(String xmlName, int version, int p) {
    // Null and empty names are never valid.
    if (xmlName==null || xmlName.length()==0)
      return false;
		// Swaps each "_x"/"_X" for the letter A. Otherwise encode would rewrite the underscore as
		// _x005F_ and every name holding an existing escape would fail the comparison below.
		xmlName = xmlName.replaceAll("_[xX]","A");
    // A name is valid exactly when encoding leaves it unchanged.
    return encode(xmlName, version, p).equals(xmlName);
  }

  //--- encode () -----------------------------------------------------------

  static public String encode(String xmlName) {
    return encode(xmlName,XML_10);
  }

  static public String encode(String xmlName, int version) {
    return encode(xmlName,version,PREFIX);
  }

  //--- encodePrefix () -----------------------------------------------------

  static public String encodePrefix(String xmlPrefix) {
    return encode(xmlPrefix,XML_10,PREFIX);
  }

  //--- encodeLocalPart () --------------------------------------------------

  static public String encodeLocalPart(String xmlLocalPart) {
    return encode(xmlLocalPart,XML_10,LOCAL_PART);
  }

  //--- encode (...) --------------------------------------------------------

  static public String encode(String xmlName, int version, int p) {

    // Null gives null. An empty name gives an empty string, because first() returns DONE at once.
    if (xmlName==null) return null;
    int xmlNameLen = xmlName.length();

    StringBuffer encodedName = new StringBuffer();
    // The iterator yields UTF-16 code units, so surrogate pairs are joined by hand below.
    StringCharacterIterator srcCharIter = new StringCharacterIterator(xmlName);
    char c = srcCharIter.first();
    boolean leadSurrogate = false;
    char leadSurrogateChar = 0;
    boolean isFirst = true;
    while(c != java.text.CharacterIterator.DONE) {      
        // Before we do anything else, do we have an isolated '_'?
        if (c == '_') {
            if (leadSurrogate) { // escape a pending lead surrogate without trail
                String code = Integer.toHexString((int)leadSurrogateChar).toUpperCase();
                encodedName.append("_"+"x" + "0000".substring(code.length()) + code + "_");
                leadSurrogate = false;
                leadSurrogateChar = (char) 0;
            }
            encodedName.append(c);
            isFirst = false;
            c = srcCharIter.next();
            if (c == java.text.CharacterIterator.DONE) {
                // A trailing '_' ends the loop here.
                break;
            }

            // Watch out for escapes for '_'
            if (c == 'x' || c == 'X') {
                String code = Integer.toHexString((int) '_').toUpperCase();
                encodedName.append("x" + "0000".substring(code.length()) + code + "_");
            } else if (c == '_') {
                continue;
            }
        }

        if (c>=0xd800 && c<=0xdfff) {
            // Lead surrogates are D800 to DBFF. The rest of this range is trail surrogates.
            if (c>0xd7ff && c<0xdc00) {  // Found a lead surrogate.
                // A second lead surrogate in a row: escape the pending one
                if (leadSurrogate) {
                    String code = Integer.toHexString((int)leadSurrogateChar).toUpperCase();
                    encodedName.append("_"+"x" + "0000".substring(code.length()) + code + "_");
                    isFirst = false;
                }
			DEBUG.println("NCNameCoder: encode: found lead surrogate");
                leadSurrogate = true;	    
                leadSurrogateChar = c;
            } else {
                if (!leadSurrogate) { // C is a trail surrogate, and its out of order
                    String code = Integer.toHexString((int)c).toUpperCase();
                    encodedName.append("_"+"x" + "0000".substring(code.length()) + code + "_");
                } else { // We found a valid surrogate pair.
			    DEBUG.println("NCNameCoder: encode: inSurrogate with "+Integer.toHexString((int)c)+" "+Integer.toHexString((int)leadSurrogateChar));
                    leadSurrogate = false;
                    // Joins the pair into one code point. For example, D83D DE00 gives (0x3D <<
                    // 10) + 0x10000 + 0x200 = 0x1F600. If that is not allowed, it is escaped as
                    // "_x01F600_".
                    int ucs4 = (((((int) leadSurrogateChar - 0xd800) << 10) + 0x10000)
                            + ((int) c - 0xdc00));
                    // The pair is judged as a whole: by headChar when it starts the name,
                    // otherwise by bodyChar.
                    if ((!isFirst && bodyChar(ucs4,version))
                            || (isFirst && headChar(ucs4,version))) {
                        encodedName.append((char) leadSurrogateChar);
                        encodedName.append(c);
                    } else {
                        String code = Integer.toHexString(ucs4).toUpperCase();
                        encodedName.append("_"+"x" + "000000".substring(code.length()) + code + "_");
                    }
                }
                // Clears the pair state. c is overwritten by next() at the end of the loop.
                c = (char) 0;
                leadSurrogateChar = (char) 0;
                isFirst = false;
                leadSurrogate = false;
            }
        } else { 
            // A lead surrogate followed by a non-surrogate is escaped on its own, as a four-digit
            // code.
            if (leadSurrogate) { // escape a pending lead surrogate without trail
                String code = Integer.toHexString((int)leadSurrogateChar).toUpperCase();
                encodedName.append("_"+"x" + "0000".substring(code.length()) + code + "_");
                leadSurrogate = false;
                leadSurrogateChar = (char) 0;
            }

            if (isFirst==false && bodyChar((int)c,version))
                encodedName.append(c);
            else if (isFirst && headChar((int)c,version))
                encodedName.append(c);
            else {
                String code = Integer.toHexString((int)c).toUpperCase();
                encodedName.append("_"+"x" + "0000".substring(code.length()) + code + "_");
            }

            isFirst = false;
        }
        c = srcCharIter.next();
    }
    // A lead surrogate as the last unit has no trail and is escaped alone.
    if (leadSurrogate) { // Last char was a surrogate lead char
        String code = Integer.toHexString((int)leadSurrogateChar).toUpperCase();
        encodedName.append("_"+"x" + "0000".substring(code.length()) + code + "_");

    }
    // Names starting "xml" in any case are reserved. For prefixes, any such name of three or more
    // characters is caught; for local parts, only the exact three-character name. Only index 0 is
    // replaced. This works because 'x' and 'X' are head characters in both versions, so they were
    // copied literally. "XmL" becomes "_x0058_mL".
    if ((xmlName.toUpperCase().startsWith("XML"))
            && (xmlNameLen==3 || (p==PREFIX && xmlNameLen>=3))) { // Must escape this xml name!
        if (xmlName.charAt(0)=='x') {
            encodedName.replace(0,1,"_"+"x"+"0078"+"_");
        } else {
            encodedName.replace(0,1,"_"+"x"+"0058"+"_");
        }
    }

    return encodedName.toString();
  }

  //--- unescape() ----------------------------------------------------------
  
  static public boolean unescapeNext(StringBuffer encodedName){
    if (encodedName==null) return false;
    if (encodedName.length()==0) return false;
    String encodedName_s = encodedName.toString();
    int i = encodedName_s.indexOf("_x");
    if (i==-1) return false;
    while(i != -1) {
        // Fewer than five units from "_x" to the end cannot hold an escape.
        if (encodedName.length() - i < 5)   {
            return false;
        }
        int j = encodedName_s.indexOf("_",i+1);
        if (j==-1) return false;
        // A gap of 6 means four hex digits, as in "_x0020_" with i=0 and j=6. A gap of 8 means six
        // hex digits. Any other gap skips to the next "_x".
        if (j - i != 6  && j-i != 8) {
            i = encodedName_s.indexOf("_x",i+1);
            continue ;
        }
        String theNum = encodedName.substring(i+2,j);
        try {
          // Integer.parseInt accepts a leading sign. A negative value is left in place, and the
          // search moves on.
          int theNum_i = Integer.parseInt(theNum,16);
          if (theNum_i > 0xffff) {
            // Split a supplementary code point into a surrogate pair
            int remain = theNum_i - 0x10000;
            char[] leadChar = new char[2];
            leadChar[1] = (char)(0x00DC00 + (remain & 0x3FF));
            leadChar[0] = (char)(0x00D800 + (remain >> 10));
            // Replaces the whole escape, including both underscores (i to j inclusive).
            encodedName.replace(i,j+1,(new String(leadChar)));
          } else if (theNum_i >= 0) {
            encodedName.delete(i,j+1);
            encodedName.insert(i,(char)theNum_i);
          } else {
            i = encodedName_s.indexOf("_x",i+1);
            continue;
          }
        } catch(NumberFormatException nfe) {
          i = encodedName_s.indexOf("_x",i+1);
          DEBUG.println("moving to "+i);
          continue;
        }
        // Searches the snapshot taken before the replacement. Its later offsets no longer match
        // the buffer, but the result is only used as a presence test.
        i = encodedName_s.indexOf("_x",i+1);
        if (i == -1) {
          return false;
        }
        return true;
    }  
    return false;
  }
  
  static public String decode(String encodedName) {
    if (encodedName==null) return null;
    if (encodedName.length()==0) return encodedName;

    // Optimization: Return input if it does not contain any kind of escapes
    if (encodedName.indexOf("_x")==-1) {
      return encodedName;
    }
    StringBuffer newEncodedName = new StringBuffer ();
    // Each candidate escape is decoded on its own copy, so decoded text is never searched again.
    int start = 0;
    int i = encodedName.indexOf("_x");
    while (i != -1) {
      int j = encodedName.indexOf("_", i+1);
      if (j == -1) break;
      StringBuffer piece = new StringBuffer(encodedName.substring(i, j+1));
      while(unescapeNext(piece)) {}
      if (piece.length() < j+1-i) {
        newEncodedName.append(encodedName.substring(start, i)).append(piece);
        start = j+1;
      } else {
        newEncodedName.append(encodedName.substring(start, i+1));
        start = i+1;
      }
      i = encodedName.indexOf("_x", start);
    }
    newEncodedName.append(encodedName.substring(start));
    return newEncodedName.toString();
  }

  //--- belongsTo() ---------------------------------------------------------

  static private boolean belongsTo(int unicodeCp, int[][] p) {

    // Returns true if the provided Unicode code point lies in one of the
    // sorted ranges in p (binary search on the lower bounds).

    if ((p[0][0] > unicodeCp)) return false;

    // Needs a non-empty table. From here on p[low][0] <= unicodeCp, and the loop narrows until
    // high is at most low+1.
    int low  = 0;
    int high = p.length-1;
    int center;

    while(low < high-1) {
      center = (low+high)/2;
      if (p[center][0] <= unicodeCp)
				low = center;
      else
				high = center;
    }

    // Both final candidates are checked. For example, 0x3025 in Ideographic ends with low=1 and
    // high=2 and matches 0x3021 to 0x3029.
    if ((p[high][0] <= unicodeCp && p[high][1] >= unicodeCp) ||
        (p[low][0] <= unicodeCp && p[low][1] >= unicodeCp) )
      return true;
    else
      return false;
  }

}
