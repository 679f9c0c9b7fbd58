package com.wm.g11n.io.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * A charset that supports encoding and decoding using the wmCharsetDecoder and wmCharsetEncoder classes.
 * Depending on the use of a converter type are different subclasses of CharsetHelper instantiated.
 */
public class wmCharset extends Charset {

  public final static String PREFIX = "WM_";

  /** The filename of mapping file  */
  protected String m_MappingFile;

  public wmCharset(final String canonicalName, final String mappingFile) {
    // Null means no aliases.
    super(canonicalName, null);
    m_MappingFile = mappingFile;
  }

  /**
   * @see java.nio.charset.Charset#newDecoder()
   */
  @Override
  public CharsetDecoder newDecoder() {
    // Each call loads the mapping file again and builds its own helper. Any failure, such as a
    // missing helper class, is rethrown with its cause.
    wmCharsetDecoder result = null;
    try {
      // load mapping file
      final CharsetData charsetData = CharsetData.load(m_MappingFile);
      // there are different types of CharsetHelpers --> instantiate the right one!

      // get helper class name
      String helperClassName = charsetData.getHelperClassName();
      // is helper class name present?
      if (helperClassName == null || helperClassName.length() == 0 || helperClassName.equalsIgnoreCase("com.wm.g11n.io.charset.DefaultCharsetHelper")
          || helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.DefaultCharsetHelper")) {
        // nothing specified --> instantiate helper depending on converter
        // class!
        final String convClassName = charsetData.getConverterClass();
        // Without an explicit helper, only EBCDIC_STATEFUL gets the stateful helper; any other
        // converter class uses the simple one. A null converter class ends in the catch.
        if (convClassName.equalsIgnoreCase("EBCDIC_STATEFUL")) {
          helperClassName = "com.wm.g11n.io.charset.CharsetHelperEbcdicStateful";
        }
        else {
          helperClassName = "com.wm.g11n.io.charset.CharsetHelperSimple";
        }
      }
      // map certain helper class names to the local implementations
      if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.UTF8CharsetHelper")) {
        // com.zallador names go to the class of the same name in this package; any other name is
        // loaded as given.
        helperClassName = "com.wm.g11n.io.charset.UTF8CharsetHelper";
      }
      else if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.Gb18030CharsetHelper")) {
        helperClassName = "com.wm.g11n.io.charset.Gb18030CharsetHelper";
      }
      else if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.Iso2022JPCharsetHelper")) {
        helperClassName = "com.wm.g11n.io.charset.Iso2022JPCharsetHelper";
      }
      Class helperClass;
      CharsetHelper helper;
      helperClass = Class.forName(helperClassName);
      // The class needs a public no-argument constructor and must extend CharsetHelper.
      helper = (CharsetHelper) (helperClass.newInstance());

      helper.init(charsetData);
      final int min = charsetData.getMinBytesPerChar();
      final int max = charsetData.getMaxBytesPerChar();
      float avgCharsPerByte = 1.0f;
      float maxCharsPerByte = 1.0f;
      // For any nonzero int max, 1/max is at most 1, so the clamp keeps maxCharsPerByte at 1.0.
      // avgCharsPerByte goes above 1.0 only when min + max is 1; min 1, max 2 give 2/3, clamped to
      // 1.0.
      if (max != 0) {
        maxCharsPerByte = 1.0f / max;
      }
      if (maxCharsPerByte < 1.0f) {
        maxCharsPerByte = 1.0f;
      }
      if (max + min != 0) {
        avgCharsPerByte = 2.0f / (max + min);
      }
      if (avgCharsPerByte < 1.0f) {
        avgCharsPerByte = 1.0f;
      }

      result = new wmCharsetDecoder(this, helper, avgCharsPerByte, maxCharsPerByte);
    }
    catch (final Exception e) {
      throw new IllegalStateException(e);
    }
    return result;
  }

  /**
   * @see java.nio.charset.Charset#newEncoder()
   */
  @Override
  public CharsetEncoder newEncoder() {
    wmCharsetEncoder result = null;
    try {
      // load mapping file
      final CharsetData charsetData = CharsetData.load(m_MappingFile);
      // there are different types of CharsetHelpers --> instantiate the right
      // one!

      // get helper class name
      String helperClassName = charsetData.getHelperClassName();
      // is helper class name present?
      if (helperClassName == null || helperClassName.length() == 0 || helperClassName.equalsIgnoreCase("com.wm.g11n.io.charset.DefaultCharsetHelper")
          || helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.DefaultCharsetHelper")) {
        // nothing specified --> instantiate helper depending on converter
        // class!
        final String convClassName = charsetData.getConverterClass();
        if (convClassName.equalsIgnoreCase("EBCDIC_STATEFUL")) {
          helperClassName = "com.wm.g11n.io.charset.CharsetHelperEbcdicStateful";
        }
        else {
          helperClassName = "com.wm.g11n.io.charset.CharsetHelperSimple";
        }
      }
      // map certain helper class names to the local implementations
      if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.UTF8CharsetHelper")) {
        helperClassName = "com.wm.g11n.io.charset.UTF8CharsetHelper";
      }
      else if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.Gb18030CharsetHelper")) {
        helperClassName = "com.wm.g11n.io.charset.Gb18030CharsetHelper";
      }
      else if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.Iso2022JPCharsetHelper")) {
        helperClassName = "com.wm.g11n.io.charset.Iso2022JPCharsetHelper";
      }
      Class helperClass;
      CharsetHelper helper;
      helperClass = Class.forName(helperClassName);
      helper = (CharsetHelper) (helperClass.newInstance());
      helper.init(charsetData);

      final int min = charsetData.getMinBytesPerChar();
      final int max = charsetData.getMaxBytesPerChar();
      // Computed in float: min 1, max 2 give 1.5.
      final float avgCharsPerByte = (min + max) / 2f;
      // max becomes the encoder's byte limit per character; the substitution bytes come from the
      // mapping file.
      result = new wmCharsetEncoder(this, helper, avgCharsPerByte, max, charsetData.getSubstitutionSeq());
    }
    catch (final Exception e) {
      // Failures are printed and rethrown with their cause.
      e.printStackTrace();
      throw new IllegalStateException(e);
    }
    return result;
  }

  /**
   * @see java.nio.charset.Charset#contains(Charset)
   */
  @Override
  public boolean contains(final Charset cs) {
    // subset checks are not supported
    return false;
  }

  /**
   * Builds a full helper only to ask it; any failure while loading or creating it reports false.
   */
  public boolean isStateful() {
    try {
      // load mapping file
      CharsetHelper helper;
      final CharsetData charsetData = CharsetData.load(m_MappingFile);
      // get helper class name
      String helperClassName = charsetData.getHelperClassName();
      // is helper class name present?
      if (helperClassName == null || helperClassName.length() == 0 || helperClassName.equalsIgnoreCase("com.wm.g11n.io.charset.DefaultCharsetHelper")
          || helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.DefaultCharsetHelper")) {
        // nothing specified --> instantiate helper depending on converter
        // class!
        final String convClassName = charsetData.getConverterClass();
        if (convClassName.equalsIgnoreCase("EBCDIC_STATEFUL")) {
          helperClassName = "com.wm.g11n.io.charset.CharsetHelperEbcdicStateful";
        }
        else {
          helperClassName = "com.wm.g11n.io.charset.CharsetHelperSimple";
        }
      }
      // map certain helper class names to the local implementations
      if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.UTF8CharsetHelper")) {
        helperClassName = "com.wm.g11n.io.charset.UTF8CharsetHelper";
      }
      else if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.Gb18030CharsetHelper")) {
        helperClassName = "com.wm.g11n.io.charset.Gb18030CharsetHelper";
      }
      else if (helperClassName.equalsIgnoreCase("com.zallador.g11n.io.charset.Iso2022JPCharsetHelper")) {
        helperClassName = "com.wm.g11n.io.charset.Iso2022JPCharsetHelper";
      }
      final Class helperClass = Class.forName(helperClassName);
      helper = (CharsetHelper) (helperClass.newInstance());
      helper.init(charsetData);
      return helper.isStateful();

    }
    catch (final Exception e) {
      return false;
    }
  }
}
