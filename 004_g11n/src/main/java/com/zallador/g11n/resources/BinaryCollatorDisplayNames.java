/*
 * Gives display strings for the binary collator: its name, labels for case sensitivity, and a
 * pattern and separator for building a label.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * Display names for the binary collator.
 * 
 */

public class BinaryCollatorDisplayNames extends ListResourceBundle {


    protected Object[][] getContents() {
        return contents;
    }

    /**
     * In MessageFormat syntax {1} takes the second argument, so a second argument of "Case
     * Sensitive" gives "Binary (Case Sensitive)".
     */
    static Object[][] contents = {
        { "DisplayName", "Simple Binary Compare" },
        { "case", "Case Sensitive"},
        { "insensitive", "Case Insensitive"},
        { "sensitive", "Case Sensitive"},
        { "displayNamePattern", "Binary ({1})" },
        {"propertySeparator", ","},
    };
}
