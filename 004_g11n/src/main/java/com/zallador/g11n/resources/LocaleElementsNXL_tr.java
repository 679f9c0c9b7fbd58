/*
 * Supplies date-time patterns, delimiters and field settings for _tr as the static table that
 * getContents returns.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_tr extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * The medium date dd.MMM.yyyy uses MMM, an abbreviated month name, between '.' delimiters,
     * while the short date dd.MM.yyyy stays numeric.
     */
    private static final Object[][] _contents = {
            { "DateTimePatterns", new String[] { "HH:mm:ss z",
                    "HH:mm:ss z", "HH:mm:ss", "HH:mm", "dd MMMM yyyy EEEE",
                    "dd MMMM yyyy EEEE", "dd.MMM.yyyy", "dd.MM.yyyy", "{1} {0}" } },
            { "date_del", "." },
            { "am_pm_designator", new String[] { "after", " " } },
            { "time_del", new String[] { ":", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
