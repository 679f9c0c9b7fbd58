/*
 * Supplies date-time patterns, delimiters and field settings for _iw; getContents returns the
 * static table for ListResourceBundle to index.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_iw extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * Slot 8 is {0} {1}, which keeps argument order where most bundles here use {1} {0}; dd/MM/yy
     * cuts the short-date year to two digits.
     */
    private static final Object[][] _contents = {
            { "DateTimePatterns", new String[] { "HH:mm:ss z",
                    "HH:mm:ss z", "HH:mm:ss", "HH:mm", "EEEE d MMMM yyyy",
                    "d MMMM yyyy", "dd/MM/yyyy", "dd/MM/yy", "{0} {1}" } },
            { "date_del", "/" },
            { "am_pm_designator", new String[] { "after", " " } },
            { "time_del", new String[] { ":", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
