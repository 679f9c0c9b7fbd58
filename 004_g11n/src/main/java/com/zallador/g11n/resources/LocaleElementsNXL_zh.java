/*
 * Supplies date-time patterns, delimiters and field settings for _zh as the static table that
 * getContents returns.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_zh extends ListResourceBundle {
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * Patterns that start with a print the am/pm marker before the 12-hour h or hh;
     * am_pm_designator here reads "before" with an empty second element, unlike "after" and " "
     * elsewhere.
     */
    private static final Object[][] contents = {
            { "DateTimePatterns", new String[] {
                    "ahh'\u65f6'mm'\u5206'ss'\u79d2' z",
                    "ahh'\u65f6'mm'\u5206'ss'\u79d2'", "H:mm:ss", "ah:mm",
                    "yyyy'\u5e74'M'\u6708'd'\u65e5' EEEE",
                    "yyyy'\u5e74'M'\u6708'd'\u65e5'", "yyyy-M-d", "yy-M-d",
                    "{1} {0}" } },
            { "date_del", "-" },
            { "am_pm_designator", new String[] { "before", "" } },
            { "time_del", new String[] { ":", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
