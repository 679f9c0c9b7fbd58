/*
 * Supplies the English texts for Base32 decoding errors, each prefixed with a GLX.001.02xx code.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * English messages for Base32 exceptions.
 *
 */

public class Base32Messages extends ListResourceBundle {


    protected Object[][] getContents() {
        return content;
    }

    /**
     * Keys are matched character for character, including any spaces. An unlisted key makes
     * getString throw MissingResourceException.
     */
    private static final Object[][] content = {
    {"errorCanonicalLength", "[GLX.001.0200] Non-canonical Base32 string length."},
    {"errorCanonicalEnd ", "[GLX.001.0201] Non-canonical bits at end of Base32 string."},
    {"errorInvalidChar ", "[GLX.001.0202] Invalid character in Base32 string."},
    };

}
