package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * The arab bundle.
 */
public class LocaleElementsNXL_ar extends ListResourceBundle {

  protected Object[][] getContents() {
    return content;
  }

private static final Object[][] content = {
 // Format pattern definitions
     {"NumberPatterns", new String[] {
         "#,##0.###;#,##0.###-",
         "\u00A4 #,##0.###;\u00A4 #,##0.###-",
         "#,##0%",
     }},
     {"DateTimePatterns", new String[] {
         "z hh:mm:ss a", // full time pattern
         "z hh:mm:ss a", // long time pattern
         "hh:mm:ss a",   // medium time pattern
         "hh:mm a",      // short time pattern
         "dd MMMM, yyyy",      // full date pattern
         "dd MMMM, yyyy",      // long date pattern
         "dd/MM/yyyy",    // medium date pattern
         "dd/MM/yy",      // short date pattern
         "{1} {0}"    // date time combination pattern
         }
     },
     {"date_del",      "/"},
     {"am_pm_designator", new String[] {"after", " "}},
     {"time_del",        new String[] {":", "."}},
     {"time_pattern",  new String[] {"HH", "hh", "mm", "ss", "SSS"}},
     {"timezone",  new String[] {"before", " "}},
  };
}
