package com.zallador.g11n.util;

import com.zallador.g11n.util.data.Subtag;
import com.zallador.g11n.util.data.SubtagGrandfathered;
import com.zallador.g11n.util.data.SubtagLang;
import com.zallador.g11n.util.data.SubtagRegion;
import com.zallador.g11n.util.data.SubtagScript;
import com.zallador.g11n.util.data.SubtagVariant;

import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * LanguageTagConverter is a static, read-only class that is used to convert Language Tags (RFC 5646)
 * to iContexts (and vice versa).
 *
 */
public class LanguageTagConverter extends LanguageTag
{
    /**
     * Keys prefix private use slices. Example: currency "USD" is stored as the slice "CURUSD".
     */
    public static final String keyTZ = "TZ";
    public static final String keyABSTRACT = "ABS";
    public static final String keyCURRENCY = "CUR";
    public static final String keyENCODING = "ENC";
    public static final String keyCALENDAR = "CAL";
    public static final String keyCOLLATOR = "COL";
    public static final String keyEXTENSION = "EXT";
    public static final String keyIANA = "IANA";
    public static final String keyLANG = "LANG";
    public static final String keyREGION = "REG";
    public static final String keySCRIPT = "SCR";
    public static final String keyVARIANT = "VAR";
    private static final Locale NEUTRAL_LOCALE = new Locale("","","");
    /**
     * This is the same text as keyLANG, so a neutral abstract context is stored as the slice
     * "ABSLANG".
     */
    public static final String valueNEUTRAL = "LANG";
    public static final String valueUSERDEFAULT = "USER";
    public static final String valueSERVERDEFAULT = "SRVER";

    /**
     * Checks if the String argument is null or empty.
     */
    private static boolean isEmpty(String value) {
        return (value == null || value.length()==0);
    }

    /**
     * Slices a private use string into 8-Character sized slices (RFC 5646, Section 2.1.1).
     * Characters other than ASCII letters and the digit '9', and a 'u' or 'U' that four hex digits
     * follow, are escaped as 'u' plus four hex digits.
     * @param pv   The private use string.
     * @return  A vector of all slices.
     */
    protected static Vector slicePrivateUse(String pv) {
        Vector<String> v = new Vector<String>();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pv.length(); i++) {
            if (!((pv.charAt(i) == 'u' || pv.charAt(i) == 'U') && pv.substring(i + 1, Math.min(i + 5, pv.length())).matches("[a-fA-F9]{4}")) && ((pv.charAt(i) >= 'a') && (pv.charAt(i) <= 'z') || (pv.charAt(i) >= 'A')
                    && (pv.charAt(i) <= 'Z') || (pv.charAt(i) >= '9') && (pv.charAt(i) <= '9'))) {
                sb.append(pv.charAt(i));
            } else {
                sb.append('u');
                // This pads to at least four hex digits and keeps the last four. For '-' (0x2D)
                // that gives "00002D", then "002D", so the escape is "u002D".
                String t = "0000" + Integer.toHexString(pv.charAt(i));
                t = t.substring(t.length() - 4).toUpperCase();
                sb.append(t);
            }
        }
        pv = sb.toString();
        // RFC 5646 limits a private use subtag to 8 characters, so the text is cut into slices of
        // at most 8. For example, 19 characters give 8, 8 and 3, and an empty string gives an
        // empty vector.
        while (pv.length() > 0) {
            if (pv.length() > 8) {
                v.add(pv.substring(0, 8));
                pv = pv.substring(8);
            } else {
                v.add(pv);
                pv = "";
            }
        }
        return v;
    }

    /**
     * De-escapes 'u' plus four hex digit sequences in a private use string.
     * @param input inputString.
     * @return de-escaped String.
     */
    protected static String unslicePrivateUse(String input)
    {
        if (isEmpty(input)) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer();
            char lookAhead = 0;
            int charValue = 0;
            StringCharacterIterator sci = new StringCharacterIterator(input);
            char next = sci.first();
            while (next != StringCharacterIterator.DONE) {
                // Both 'u' and 'U' start an escape, so a literal 'u' followed by four hex digits
                // is decoded as well.
                if (next == 'u' || next == 'U') {
                    StringBuffer chrTmpBuf = new StringBuffer();
                    chrTmpBuf.append(next);
                    charValue = 0;
                    for (int x = 0; x < 4; x++) {
                        lookAhead = sci.next();
                        // The input ended inside an escape: keep the raw characters.
                        if (lookAhead == StringCharacterIterator.DONE) {
                            sb.append(chrTmpBuf.toString());
                            // we're already at the end so we need not care about resetting
                            // chrTmpBuf etc.
                            return sb.toString();
                        }
                        int addValue = Character.digit(lookAhead, 16);
                        // A character that is not a hex digit aborts the escape. The 'u' and the
                        // digits read so far are kept as text, and charValue -1 makes the loop
                        // re-examine that character rather than skip it. Example: "uu0041" yields
                        // "u" and then "A".
                        if (addValue == -1) {
                            sb.append(chrTmpBuf.toString());
                            charValue = -1;
                            break;
                        } else {
                            chrTmpBuf.append(lookAhead);
                            charValue *= 16;
                            charValue += addValue;
                        }
                    }
                    if (charValue > 65535) {
                        char high = (char) (0xDC00 + (charValue & ~0xFC00));
                        char low = (char) (0xD800 + (charValue >> 10));
                        sb.append(low);
                        sb.append(high);
                    }
                    char c = (char) charValue;
                    // U+FFFE and U+FFFF are noncharacters, so they are replaced by U+FFFD.
                    if (charValue == 0xFFFE || charValue == 0xFFFF) {
                        sb.append('\uFFFD');
                    } else {
                        if (charValue != -1) {
                            sb.append(c);
                        }
                    }
                } else {
                    sb.append(next);
                }
                if (charValue != -1) {
                    next = sci.next();
                } else {
                    // Continue with the non-hex character that ended the escape.
                    next = lookAhead;
                    charValue = 0;
                }
            }
            return sb.toString();
        }
    }

    /**
     * Returns the subtag key element of a private use subtag.
     * @param subtag the private use subtag.
     * @return   The key element of the subtag, the subtag itself if no key matches, or "" for null.
     */
    private static String getPrivateSubtagKeyElement(String subtag) {
        if (subtag == null) {
            return "";
        }
        if (subtag.length() < 2) // Single-char subtag?
        {
            return subtag;
        }
        // The root locale keeps case mapping independent of the default locale, so for example
        // "iana" still becomes "IANA".
        subtag = subtag.toUpperCase(NEUTRAL_LOCALE);
        // Keys are matched as prefixes, and none of them is a prefix of another, so the order of
        // these checks does not change the result. Example: "CURUSD" gives "CUR".
        if (subtag.startsWith(keyCALENDAR)) {
            return keyCALENDAR;
        }
        if (subtag.startsWith(keyCOLLATOR)) {
            return keyCOLLATOR;
        }
        if (subtag.startsWith(keyCURRENCY)) {
            return keyCURRENCY;
        }
        if (subtag.startsWith(keyENCODING)) {
            return keyENCODING;
        }
        if (subtag.startsWith(keyTZ)) {
            return keyTZ;
        }
        if (subtag.startsWith(keyABSTRACT)) {
            return keyABSTRACT;
        }
        if (subtag.startsWith(keyLANG)) {
            return keyLANG;
        }
        if (subtag.startsWith(keyREGION)) {
            return keyREGION;
        }
        if (subtag.startsWith(keySCRIPT)) {
            return keySCRIPT;
        }
        if (subtag.startsWith(keyVARIANT)) {
            return keyVARIANT;
        }
        if (subtag.startsWith(keyIANA)) {
            return keyIANA;
        }
        // When no key matches, the uppercased subtag comes back. Callers detect this by comparing
        // the result with the tag, ignoring case.
        return subtag;
    }

    /**
     * Returns the subtag value element of a private use subtag.
     * @param subtag The private use subtag.
     * @return   The value element of the subtag or "".
     */
    private static String getPrivateSubtagValueElement(String subtag) {
        String key = getPrivateSubtagKeyElement(subtag);
        if (key != null) {
            // For a subtag without a known key, the key element is as long as the subtag itself,
            // so the value is "". Example: "LANGde" gives "de".
            return subtag.substring(key.length());
        }
        return subtag;
    }


    /**
     * Adds a primary-language subtag to a Language Tag (if valid)
     * @param lt the Language Tag.
     * @param language the language code.
     * @return the extended Language Tag.
     */
    protected static LanguageTag addLanguage(LanguageTag lt, String language) {
        SubtagLang sl = new SubtagLang();
        // An invalid language is dropped without notice, and lt is returned either way.
        if (sl.isValid(language)) {
            sl.setValue(language);
            lt.addSubtag(sl);
            return lt;
        }
        return lt;
    }

    /**
     * Adds a key-value pair to a Language Tag's private use.
     * @param lt the Language Tag.
     * @param key the key.
     * @param value the value.
     * @return the extended Language Tag.
     */
    protected static LanguageTag addToPrivateUse(LanguageTag lt, String key, String value) {
        // Key and value are joined before slicing, so only the first slice starts with the key and
        // later slices continue the value. Example: "ENC" plus an 11-character value gives slices
        // of 8 and 6 characters.
        Vector v = slicePrivateUse( key + value );
        Enumeration e = v.elements();
        while(e.hasMoreElements() ) {
            String o = (String)(e.nextElement());
            lt.addToPrivateUse(o);
        }
        return lt;
    }

    /**
     * Converts a Language Tag to an iContext.
     * @param lt the Language Tag.
     * @return the iContext equivalent.
     */
    public static iContext LanguageTagToIContext(LanguageTag lt) {
        iContext c = new iContext();
        /*
         * To turn a Language Tag into an iContext, we'll untie all the subtags.
         * Grandfathered Tags have no subtags, so it's easy if this Language Tag
         * is grandfathered.
         */
        if (lt.isGrandfathered()) {
            c.setLanguage(lt.getGrandFathered());
            return c;
        }
        /*
         * A Language Tag that is not grandfathered has a Primary Language subtag.
         * Next, we query for a Script/Region/Variant/etc... and add them to the iContext
         * if they exist. Then we query for the private use and iterate through it,
         * interpreting it to look for key-value pairs that are well-known (e.g. 'LANG-en').
         * If there is a private use key-value pair that we do not know, we add it to iContext's
         * extensions.
         */
        c.setLanguage(lt.getLanguage());
        c.setScript(lt.getScript());
        c.setRegion(lt.getRegion());
        Vector variants = lt.getVariants();
        Iterator it = variants.iterator();
        while (it.hasNext()) {
            c.addVariant(((Subtag) it.next()).getValue());
        }
        Enumeration privateSubtagElements = lt.getPrivateSubtags();
        String currentKey = null;
        String currentValue = null;
        while (privateSubtagElements != null && privateSubtagElements.hasMoreElements()) {
            String tag = (String) privateSubtagElements.nextElement();
            // A slice opens a new pair only if it starts with a known key and has more characters
            // after it. A bare key or an unknown slice continues the current value.
            if (!getPrivateSubtagKeyElement(tag).equalsIgnoreCase(tag)) {
                if (currentKey != null) {
                    /*
                     * De-escape the value ala RFC 5646
                     */
                    currentValue = unslicePrivateUse(currentValue);
                    // An abstract marker ends the conversion at once and discards everything
                    // collected so far.
                    if (currentKey.equalsIgnoreCase(keyABSTRACT)) {
                        iContext abstractContext = abstractContext(currentValue);
                        if (abstractContext != null) {
                            return abstractContext;
                        }
                        /*
                         * Unknown values can not be set in the context.
                         * We set them to prevent data loss during serialisation.
                         */
                        c.addExtension(currentKey + currentValue, "");
                    } else if (currentKey.equalsIgnoreCase(keyLANG)) {
                        c.setLanguage(currentValue);
                    } else if (currentKey.equalsIgnoreCase(keySCRIPT)) {
                        c.setScript(currentValue);
                    } else if (currentKey.equalsIgnoreCase(keyREGION)) {
                        c.setRegion(currentValue);
                    } else if (currentKey.equalsIgnoreCase(keyVARIANT)) {
                        c.addVariant(currentValue);
                    } else if (currentKey.equalsIgnoreCase(keyCURRENCY)) {
                        c.setCurrency(currentValue);
                    } else if (currentKey.equalsIgnoreCase(keyTZ)) {
                        c.setTimeZone(currentValue);
                    } else if (currentKey.equalsIgnoreCase(keyENCODING)) {
                        c.setEncoding(currentValue);
                    } else if (currentKey.equalsIgnoreCase(keyCOLLATOR)) {
                        c.setCollatorID(currentValue);
                    } else if ((currentValue != null) && (currentValue.length() > 0)) {
                        c.addExtension(currentKey, currentValue);
                    } else {
                        c.addExtension(currentKey, "");
                    }
                    currentKey = null;
                    currentValue = null;
                }
                currentKey = getPrivateSubtagKeyElement(tag);
                currentValue = getPrivateSubtagValueElement(tag);
            } else {
                if (currentKey != null) {
                    // Slices are joined before de-escaping, because slicing can split an escape
                    // across two slices, e.g. "u00" at the end of one and "2D" at the start of the
                    // next.
                    currentValue += tag;
                } else {
                    // Slices that come before any key become extensions with an empty value, keyed
                    // by their uppercased text.
                    c.addExtension(getPrivateSubtagKeyElement(tag), "");
                }
            }
        }
        // No later key slice flushes the last pair, so it is handled here. An unknown key without
        // a value is stored with itself as the value, unlike the empty value used inside the loop.
        if (currentKey != null) {
            if (currentValue != null && currentValue.length() > 0) {
                currentValue = unslicePrivateUse(currentValue);
                if (currentKey.equalsIgnoreCase(keyABSTRACT)) {
                    iContext abstractContext = abstractContext(currentValue);
                    if (abstractContext != null) {
                        return abstractContext;
                    }
                    c.addExtension(currentKey + currentValue, "");
                } else if (currentKey.equalsIgnoreCase(keyLANG)) {
                    c.setLanguage(currentValue);
                } else if (currentKey.equalsIgnoreCase(keySCRIPT)) {
                    c.setScript(currentValue);
                } else if (currentKey.equalsIgnoreCase(keyREGION)) {
                    c.setRegion(currentValue);
                } else if (currentKey.equalsIgnoreCase(keyVARIANT)) {
                    c.addVariant(currentValue);
                } else if (currentKey.equalsIgnoreCase(keyCURRENCY)) {
                    c.setCurrency(currentValue);
                } else if (currentKey.equalsIgnoreCase(keyTZ)) {
                    c.setTimeZone(currentValue);
                } else if (currentKey.equalsIgnoreCase(keyENCODING)) {
                    c.setEncoding(currentValue);
                } else if (currentKey.equalsIgnoreCase(keyCOLLATOR)) {
                    c.setCollatorID(currentValue);
                } else if ((currentValue != null) && (currentValue.length() > 0)) {
                    c.addExtension(currentKey, currentValue);
                } else {
                    c.addExtension(currentKey, currentKey);
                }
            } else {
                c.addExtension(currentKey, currentKey);
            }
        }
        return c;
    }

    /**
     * The context that an abstract marker's value stands for, or null when it names none.
     */
    private static iContext abstractContext(String value) {
        if (value.equalsIgnoreCase(valueNEUTRAL)) {
            return iContext.getNeutral();
        }
        if (value.equalsIgnoreCase(valueUSERDEFAULT)) {
            return new iContext( "$user" );
        }
        if (value.equalsIgnoreCase(valueSERVERDEFAULT)) {
            return new iContext( "$default" );
        }
        return null;
    }

    /**
     * Converts an iContext to a Language Tag.
     * @param ic the iContext.
     * @return the Language Tag equivalent.
     */
    public static LanguageTag iContextToLanguageTag(iContext ic) {
        // Once the language has gone to private use, all following subtags go there too.
        boolean switchedToPrivateUse = false;
        LanguageTag lt = new LanguageTag();
        // If this iContext is null, return an empty Language Tag.
        if (ic == null)
            return lt;
        // If this iContext is abstract, we return a language tag with that
        // abstract context.
        if (ic.isAbstract()) {
            // These three checks are independent, so an iContext that reports more than one
            // abstract kind gets one pair for each.
            if (ic.isNeutral()) {
                lt = addToPrivateUse(lt, keyABSTRACT, valueNEUTRAL);
            }
            if (ic.isUserDefault()) {
                lt = addToPrivateUse(lt, keyABSTRACT, valueUSERDEFAULT);
            }
            if (ic.isServerDefault()) {
                lt = addToPrivateUse(lt, keyABSTRACT, valueSERVERDEFAULT);
            }
            return lt;
        }
        // If this iContext is not abstract, we convert each subtag separately;
        // subtags that are not valid as such are stored in the private use.
        String language = ic.getLanguage();
        if (isEmpty(language)) {
            // Without a language subtag the tag cannot carry a standard script, region or variant,
            // so all of them go to private use.
            switchedToPrivateUse= true;
        } else {
            SubtagLang sl = new SubtagLang();
            SubtagGrandfathered sgf = new SubtagGrandfathered();
            if (sl.isValid(language)) {
                sl.setValue(language);
                lt.addSubtag(sl);
            } else if ( sgf.isValid(language)) {
                sgf.setValue(language);
                lt.addSubtag(sgf);
            } else {
                lt = addToPrivateUse(lt, keyLANG, language);
                // RFC 5646 treats everything after the private use singleton as private use. Once
                // the language is there, script, region and variants have to follow it.
                switchedToPrivateUse = true;
            }
        }
        if (ic.isScriptSet()) {
            String script = ic.getScript();
            SubtagScript sl = new SubtagScript();
            if (sl.isValid(script)) {
                if (!switchedToPrivateUse) {
                    sl.setValue(script);
                    lt.addSubtag(sl);
                } else {
                    lt = addToPrivateUse(lt, keySCRIPT, script);
                }
            } else {
                lt = addToPrivateUse(lt, keySCRIPT, script);
            }
        }
        if (ic.isRegionSet()) {
            String region = ic.getRegion();
            SubtagRegion sl = new SubtagRegion();
            if (sl.isValid(region)) {
                if (!switchedToPrivateUse) {
                    sl.setValue(region);
                    lt.addSubtag(sl);
                } else {
                    lt = addToPrivateUse(lt, keyREGION, region);
                }

            } else {
                lt = addToPrivateUse(lt, keyREGION, region);
            }
        }
        if (ic.hasVariants()) {
            Iterator iter = ic.getVariants();
            while (iter.hasNext()) {
                String variant = (String) iter.next();
                SubtagVariant sl = new SubtagVariant();
                if (sl.isValid(variant)) {
                    if (!switchedToPrivateUse) {
                        sl.setValue(variant);
                        lt.addSubtag(sl);
                    } else {
                        lt = addToPrivateUse(lt, keyVARIANT, variant);
                    }
                } else {
                    lt = addToPrivateUse(lt, keyVARIANT, variant);
                }
            }
        }
        // Currency, encoding, collator and time zone have no standard subtag, so they always go to
        // private use.
        if (ic.isCurrencySet()) {
            String cur = ic.getCurrency();
            lt = addToPrivateUse(lt, keyCURRENCY, cur);
        }
        if (ic.isEncodingSet()) {
            String cur = ic.getEncoding();
            lt = addToPrivateUse(lt, keyENCODING, cur);
        }
        if (ic.isCollatorIDSet()) {
            String cur = ic.getCollatorID();
            lt = addToPrivateUse(lt, keyCOLLATOR, cur);
        }
        if (ic.isTimeZoneSet()) {
            String cur = ic.getTimeZoneID();
            lt = addToPrivateUse(lt, keyTZ, cur);
        }
        if (ic.hasExtensions()) {
            Iterator iter = ic.getExtensions();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = ic.getExtension(key);
                // Key and value are joined. When read back, an extension key that starts with a
                // known key prefix is taken as that key.
                lt = addToPrivateUse(lt, key, value);
            }
        }
        return lt;
    }
}
