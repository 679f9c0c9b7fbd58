package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_bg extends ListResourceBundle {

  protected Object[][] getContents() {
    return content;
  }

  /**
   * DateTimePatterns must keep nine entries in order: full, long, medium and short time, then the
   * same four for date, then the combination. In the combination, {1} is the date and {0} the
   * time.
   */
  private static final Object[][] content = {
   // Format pattern definitions
    {"DateTimePatterns",
        new String[] {
            "HH:mm:ss z",    // full time pattern
            "HH:mm:ss z",    // long time pattern
            "H:mm:ss",       // medium time pattern
            "H:mm",          // short time pattern
            "EEEE, yyyy, MMMM d", // full date pattern
            "EEEE, yyyy, MMMM d", // long date pattern
            "yyyy-M-d",     // medium date pattern
            "yy-M-d",       // short date pattern
            "{1} {0}"      // date time combination pattern
            }
    },

   {"date_del",      "-"},
   {"am_pm_designator", new String[] {"after", " "}},
   {"time_del",        new String[] {":", "."}},
   {"time_pattern",  new String[] {"HH", "hh", "mm", "ss", "SSS"}},
   {"timezone",  new String[] {"after", " "}},
  };
}
