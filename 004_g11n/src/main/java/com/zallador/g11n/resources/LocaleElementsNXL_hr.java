/*
 * Supplies date-time patterns, delimiters and field settings for _hr as one shared static table
 * that ListResourceBundle indexes by key.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_hr extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * Date patterns put the year first, and yyyy.MM.dd pads month and day, so month 3, day 5 ends
     * in .03.05.
     */
    private static final Object[][] _contents = {
            { "DateTimePatterns", new String[] { "HH:mm:ss z",
                    "HH:mm:ss z", "HH:mm:ss", "HH:mm", "yyyy. MMMM dd",
                    "yyyy. MMMM dd", "yyyy.MM.dd", "yyyy.MM.dd", "{1} {0}" } },
            { "date_del", "." },
            { "am_pm_designator", new String[] { "after", " " } },
            { "time_del", new String[] { ":", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
