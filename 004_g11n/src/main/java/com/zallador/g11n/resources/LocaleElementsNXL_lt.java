/*
 * Supplies date-time patterns, delimiters and field settings for _lt through the static table that
 * getContents returns.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_lt extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * Time patterns separate fields with '.', so 14:05:07 prints as 14.05.07; the full and long
     * dates open with EEEE, the full weekday name, and then give the year.
     */
    private static final Object[][] _contents = {
            { "DateTimePatterns", new String[] { "HH.mm.ss z",
                    "HH.mm.ss z", "HH.mm.ss", "HH.mm", "EEEE, yyyy, MMMM d",
                    "EEEE, yyyy, MMMM d", "yyyy.M.d", "yy.M.d", "{1} {0}" } },
            { "date_del", "." },
            { "am_pm_designator", new String[] { "after", " " } },
            { "time_del", new String[] { ":", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
