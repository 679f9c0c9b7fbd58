package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * The Greek bundle.
 *
 */
public class LocaleElementsNXL_el extends ListResourceBundle {

  protected Object[][] getContents() {
    return content;
  }

  /**
   * All time patterns use the 12-hour clock with an am/pm marker. The short date pattern d/M/yyyy
   * has no zero padding and uses the same slash as date_del.
   */
  private static final Object[][] content = {
 // Format pattern definitions
     {"DateTimePatterns", new String[] {
         "h:mm:ss a z", // full time pattern
         "h:mm:ss a z", // long time pattern
         "h:mm:ss a", // medium time pattern
         "h:mm a",    // short time pattern
         "EEEE, d MMMM yyyy",  // full date pattern
         "d MMMM yyyy",  // long date pattern
         "d MMM yyyy", // medium date pattern
         "d/M/yyyy",   // short date pattern
         "{1} {0}"     // date time combination pattern
         }
     },

     {"date_del",     "/"},
     {"am_pm_designator", new String[] {"after", " "}},
     {"time_del",        new String[] {":", "."}},
     {"time_pattern",  new String[] {"HH", "hh", "mm", "ss", "SSS"}},
     {"timezone",  new String[] {"after", " "}},
  };
}
