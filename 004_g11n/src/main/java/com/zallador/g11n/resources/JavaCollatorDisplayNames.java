/*
 * Gives display strings for the Java collator: its name, labels for decomposition and strength
 * settings and their values, and a pattern and separator for building a summary label.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * Display names for the Java collator.
 *
 */

public class JavaCollatorDisplayNames extends ListResourceBundle {


    protected Object[][] getContents() {
        return contents;
    }

    /**
     * With MessageFormat, "Java ({1})" shows only the second argument.
     */
    static Object[][] contents = {
        { "DisplayName", "Java Collator"},
        {"decomposition", "Decomposition"},
        {"canonical", "Canonical"},
        {"full", "Full"},
        {"none", "None"},
        {"strength", "Strength"},
        { "identical", "Identical"},
        { "primary", "Primary"},
        { "secondary", "Secondary"},
        { "tertiary", "Tertiary"},
        { "displayNamePattern", "Java ({1})" },
        {"propertySeparator", ","},
    };
}
