package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * The german default NXL date/time pattern data translations.
 *
 */
public class LocaleElementsNXL_de extends ListResourceBundle {

  protected Object[][] getContents() {
    return content;
  }

  /**
   * ' Uhr ' is quoted, literal text inside the full time pattern. date_del is a dot, matching the
   * medium and short date patterns. Each two-element entry holds a position word followed by a
   * separator.
   */
  private static final Object[][] content = {
 // Format pattern definitions
     {"DateTimePatterns",
         new String[] {
             "H.mm' Uhr 'z",    // full time pattern
             "HH:mm:ss z",    // long time pattern
             "HH:mm:ss",       // medium time pattern
             "HH:mm",          // short time pattern
             "EEEE, d. MMMM yyyy", // full date pattern
             "d. MMMM yyyy", // long date pattern
             "dd.MM.yyyy",     // medium date pattern
             "dd.MM.yy",       // short date pattern
             "{1} {0}"      // date time combination pattern
             }
     },

    {"date_del",      "."},
    {"am_pm_designator", new String[] {"after", " "}},
    {"time_del",        new String[] {":", "."}},
    {"time_pattern",  new String[] {"HH", "hh", "mm", "ss", "SSS"}},
    {"timezone",  new String[] {"after", " "}},
  };
}
