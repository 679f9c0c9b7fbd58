/*
 * Supplies date-time patterns, delimiters and field settings for _uk as the static table that
 * ListResourceBundle indexes by key.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_uk extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * Numeric dates use '/', as date_del does; d/M/yy leaves day and month unpadded, so day 5 of
     * month 3 starts 5/3/.
     */
    private static final Object[][] _contents = {
            { "DateTimePatterns", new String[] { "H:mm:ss z",
                    "H:mm:ss z", "H:mm:ss", "H:mm", "EEEE, d, MMMM yyyy",
                    "EEEE, d, MMMM yyyy", "d/M/yyyy", "d/M/yy", "{1} {0}" } },
            { "date_del", "/" },
            { "am_pm_designator", new String[] { "after", " " } },
            { "time_del", new String[] { ":", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
