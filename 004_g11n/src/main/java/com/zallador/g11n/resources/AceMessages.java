/*
 * Supplies the English error texts for ACE encoding and decoding failures as a ListResourceBundle.
 * Each text starts with a bracketed GLX message code, followed by the exception kind and a
 * description.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * ACE Error Messages
 *
 */

public class AceMessages extends ListResourceBundle {
    protected Object[][] getContents() {
        return content;
    }
    /**
     * Lookups match the key in the first column exactly. Asking getString for a key not listed
     * here throws MissingResourceException.
     */
    private static final Object[][] content = {
        {"overflow", "[GLX.001.0001] ParseException: Positioning string overflow."},
        {"base", "[GLX.001.0002] ParseException: Base value exceeded allowable range."},
        {"maxint", "[GLX.001.0003] ParseException: Value returned exceeded the largest possible Unicode character."},
        {"prange", "[GLX.001.0004] ParseException: Input character out of range."},
        {"javaIDFault", "[GLX.002.0005] Encoding Error: one of the chars returned isn't a valid Java ID part, which should be impossible."},
        {"surrogateErr", "[GLX.001.0005] Encoding Error: Malformed or illegal surrogate sequence."},
        {"range", "[GLX.001.0105] ParseException: Tried to insert the decoded character beyond the end of the string."},
    };
}
