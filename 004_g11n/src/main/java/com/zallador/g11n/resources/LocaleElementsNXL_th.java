/*
 * Supplies date-time patterns, delimiters and field settings for _th as the static table that
 * ListResourceBundle indexes by key.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_th extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * The longer time patterns interleave quoted literal words with H, m and ss; the full date
     * inserts G, the era, before yyyy.
     */
    private static final Object[][] _contents = {
            { "DateTimePatterns", new String[] { "H' นาฬิกา 'm' "
                    + "นาที 'ss' วินาที'", "H' นาฬิกา 'm' นาที'",
                    "H:mm:ss", "H:mm' น.'", "EEEE'ที่ 'd MMMM G yyyy",
                    "d MMMM yyyy", "d MMM yyyy", "d/M/yyyy", "{1}, {0}" } },
            { "date_del", "/" },
            { "am_pm_designator", new String[] { "after", " " } },
            { "time_del", new String[] { ":", "." } },
            { "time_pattern", new String[] { "HH", "hh", "mm", "ss", "SSS" } },
            { "timezone", new String[] { "after", " " } } };
}
