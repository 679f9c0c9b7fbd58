/*
 * Holds untranslated date data. It has SimpleDateFormat patterns for GMT and ISO 8601 output, a
 * list of patterns for parsing, and a year-month-day fallback. It also has three field orderings
 * keyed "1" to "3".
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * Message keys are <b>not</b> NLS'ed.
 * <p>
 * Do <b>not</b> rename these keys after they have been publicly released.
 */

public class DateUtilsNXLMessages 
extends ListResourceBundle {


protected Object[][] getContents() {
  return contents;
}
/**
 * In SimpleDateFormat a quoted 'T' or 'Z' is literal text, while an unquoted z prints the zone
 * name. So the ISO pattern always emits Z, whatever zone the formatter uses. Keys "1", "2" and "3"
 * order fields as year-month-day, month-day-year and day-month-year.
 */
private static Object[][] contents = {

  {"invariantGmtDatePatternNXL", "yyyy/MM/dd HH:mm:ss.SS z"},
  {"invariantGmtDateTimePatternNXL", "yyyy/MM/dd HH:mm:ss.SS'Z'"},
  {"invariantGmtPatternsNXL", new String[] {"yyyy/MM/dd HH:mm:ss.SS z",
                                                "yyyy-MM-dd HH:mm:ss.SS z",
                                                "yyyy/MM/dd HH:mm:ss z",
                                                "yyyy-MM-dd HH:mm:ss z",
                                                "yyyy/MM/dd HH:mm:ss",
                                                "yyyy-MM-dd HH:mm:ss",
                                                "yyyy-MM-dd'T'HH:mm:ss'Z'"}},
  {"iso8601DatePatternNXL", "yyyy-MM-dd'T'HH:mm:ss.SS'Z'"},

  {"fallback_date_string_ymd", "yyyy-MM-dd"},
  {"1", new String[] {"year","month","day","hour","minute","sec","msec","tz"}},
  {"2", new String[] {"month","day","year","hour","minute","sec","msec","tz"}},
  {"3", new String[] {"day","month","year","hour","minute","sec","msec","tz"}},
};
}
