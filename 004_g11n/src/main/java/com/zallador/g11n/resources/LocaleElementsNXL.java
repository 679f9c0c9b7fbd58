package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * The root NXL date/time and number pattern data, the parent of every LocaleElementsNXL_xx.
 * Patterns are the JDK's for en_US.
 */
public class LocaleElementsNXL extends ListResourceBundle {

  protected Object[][] getContents() {
    return content;
  }

  private static final Object[][] content = {
     {"DateTimePatterns",
         new String[] {
             "h:mm:ss a zzzz",        // full time pattern
             "h:mm:ss a z",           // long time pattern
             "h:mm:ss a",             // medium time pattern
             "h:mm a",                // short time pattern
             "EEEE, MMMM d, yyyy",    // full date pattern
             "MMMM d, yyyy",          // long date pattern
             "MMM d, yyyy",           // medium date pattern
             "M/d/yy",                // short date pattern
             "{1} {0}"                // date time combination pattern
             }
     },
     {"NumberPatterns", new String[] {
         "#,##0.###;-#,##0.###",
         "\u00A4#,##0.00;-\u00A4#,##0.00",
         "#,##0%",
     }},

    {"date_del",      "/"},
    {"am_pm_designator", new String[] {"after", " "}},
    {"time_del",        new String[] {":", "."}},
    {"time_pattern",  new String[] {"HH", "hh", "mm", "ss", "SSS"}},
    {"timezone",  new String[] {"after", " "}},
  };
}
