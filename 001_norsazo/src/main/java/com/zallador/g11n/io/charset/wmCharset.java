/*
 * Builds a Charset whose coders and statefulness come from a mapping file. Each of newDecoder,
 * newEncoder and isStateful loads CharsetData from m_MappingFile again, resolves a helper class
 * name, creates that helper by reflection and initializes it with the loaded data. The decoder and
 * encoder wrap the helper together with size estimates taken from the data's minimum and maximum
 * bytes per character.
 */
package com.zallador.g11n.io.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class wmCharset extends Charset {
  public final static String PREFIX = "WM_";

  /**
   * The file name is handed to CharsetData.load on every call, and no loaded data is kept between
   * calls.
   */
  protected String m_MappingFile;

  public wmCharset( String _name, String mappingFile) {
    // Passing null aliases means the charset is known only by the given name.
    super(_name, null);
    m_MappingFile = mappingFile;
  }

  public boolean contains(Charset cs) {
      // Always false, so no other charset is ever reported as contained in this one.
      return false;
  }

  public CharsetDecoder newDecoder() {
    try {
      CharsetData cd = CharsetData.load(m_MappingFile);
      String helperClassName = cd.getHelperClassName();
      // A missing or empty helper name, or the default helper name, falls back by converter class:
      // EBCDIC_STATEFUL selects the stateful EBCDIC helper, and anything else selects the simple
      // one.
      if (helperClassName == null || helperClassName.length() == 0 ||
          helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.DefaultCharsetHelper")) {
        if (cd.getConverterClass().equalsIgnoreCase("EBCDIC_STATEFUL"))
          helperClassName = "com.zallador.g11n.io.charset.CharsetHelperEbcdicStateful";
        else
          helperClassName = "com.zallador.g11n.io.charset.CharsetHelperSimple";
      }
      Class c = Class.forName(helperClassName);
      CharsetHelper charsetHelper = (CharsetHelper)c.newInstance();
      charsetHelper.init(cd);

      int byte2charMin = cd.getMinBytesPerChar();
      int byte2charMax = cd.getMaxBytesPerChar();
      
      // Both estimates start at 1 and are raised back to 1 when lower. With min 1 and max 2, 1F/2
      // = 0.5 and 2F/3 ≈ 0.67 both become 1. A zero maximum or zero sum leaves the default.
      float avCharsPerByte1 = 1F;
      float avCharsPerByte2 = 1F;

      if (byte2charMax != 0) 
        avCharsPerByte1 = 1F / (float)byte2charMax;

      if (avCharsPerByte1 < 1F) 
        avCharsPerByte1 = 1F;

      if (byte2charMax + byte2charMin != 0) 
        avCharsPerByte2 = 2F / (float)(byte2charMin + byte2charMax);

      if (avCharsPerByte2 < 1F) 
        avCharsPerByte2 = 1F;

      return new wmCharsetDecoder(this,
                                charsetHelper, 
                                avCharsPerByte2, 
                                avCharsPerByte1); 
    } catch(Exception e){
      // Any failure while loading, resolving or instantiating the helper is rethrown unchecked,
      // naming the mapping file.
      throw new IllegalStateException("Cannot create decoder for " + m_MappingFile, e);
    }
  }

  public CharsetEncoder newEncoder() {
    try {
      CharsetData cd = CharsetData.load(m_MappingFile);
      String helperClassName = cd.getHelperClassName();
      if (helperClassName == null || helperClassName.length() == 0 ||
          helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.DefaultCharsetHelper")) {
        if (cd.getConverterClass().equalsIgnoreCase("EBCDIC_STATEFUL"))
          helperClassName = "com.zallador.g11n.io.charset.CharsetHelperEbcdicStateful";
        else
          helperClassName = "com.zallador.g11n.io.charset.CharsetHelperSimple";
      }
      Class c = Class.forName(helperClassName);
      CharsetHelper charsetHelper = (CharsetHelper)c.newInstance();
      charsetHelper.init(cd);

      int byte2charMin = cd.getMinBytesPerChar();
      int byte2charMax = cd.getMaxBytesPerChar();
      
      // With min 1 and max 2, this average is 1.5 bytes per char, and max is passed unchanged.
      float avBytesPerChar1 = (byte2charMin + byte2charMax) / 2F;
      return new wmCharsetEncoder(this, charsetHelper, 
                                avBytesPerChar1,
                                byte2charMax, cd.getSubstitutionSeq());
    } catch(Exception e){
      e.printStackTrace();
      throw new IllegalStateException("Cannot create encoder for " + m_MappingFile, e);
    }
  }

  public boolean isStateful() {
    try {
      CharsetData cd = CharsetData.load(m_MappingFile);
      String helperClassName = cd.getHelperClassName();
      if (helperClassName == null || helperClassName.length() == 0 ||
          helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.DefaultCharsetHelper")) {
        if (cd.getConverterClass().equalsIgnoreCase("EBCDIC_STATEFUL"))
          helperClassName = "com.zallador.g11n.io.charset.CharsetHelperEbcdicStateful";
        else
          helperClassName = "com.zallador.g11n.io.charset.CharsetHelperSimple";
      }
      Class c = Class.forName(helperClassName);
      CharsetHelper ch = (CharsetHelper)c.newInstance();
      ch.init(cd);
      // Any exception during loading or creating the helper yields false instead of propagating.
      return ch.isStateful();
    } catch(Exception e){
      return false;
    }
  }
}
