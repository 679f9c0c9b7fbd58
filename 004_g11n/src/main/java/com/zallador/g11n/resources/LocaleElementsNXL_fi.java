/*
 * Supplies date-time patterns, delimiters and field settings for _fi as a ListResourceBundle table
 * returned by getContents.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_fi extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * DateTimePatterns slots 0–3 hold time patterns and slots 4–7 hold date patterns; H leaves the
     * hour unpadded, so 9:05 prints without a leading zero.
     */
    private static final Object[][] _contents = {
            { "DateTimePatterns", new String[] { "H:mm:ss z",
                    "H:mm:ss z", "H:mm:ss", "H:mm", "d. MMMM'ta 'yyyy",
                    "d. MMMM'ta 'yyyy", "d.M.yyyy", "d.M.yyyy", "{1} {0}" } },
            { "date_del", "." },
            { "am_pm_designator", new String[] { "after", " " } },
            { "time_del", new String[] { ":", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
