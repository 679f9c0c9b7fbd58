/*
 * Holds untranslated ACE encoding settings: the characters left unencoded, two delimiter
 * characters and two prefix signatures.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * ACE encoding settings.
 *
 */

public class AceMessagesNXL extends ListResourceBundle {


    protected Object[][] getContents() {
        return content;
    }
    /**
     * The values mix String and Character, so callers read the delimiters with getObject and a
     * cast. getString would fail on them.
     */
    Object[][] content = {

        {"unencoded.characters",
            "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"},
        {"punycode.delimiter", new Character('-')},
        {"punycode.javaDelimiter", new Character('_')},
        {"punycode.signature", "pq__"},
        {"dude.signature", "dq__"},
    };

}
