/*
 * Supplies delimiters and field settings for _sh but no DateTimePatterns, so getBundle lookups
 * must find that key in a parent bundle.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_sh extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * time_del lists '.' in both slots, where most bundles here list ':' then '.'.
     */
    private static final Object[][] _contents = {
            { "date_del", "." },
            { "am_pm_designator", new String[] { "after", " " } },
            { "time_del", new String[] { ".", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
