/*
 * Holds English number patterns plus delimiter, am/pm position, time field and time zone settings.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * The english default NXL date/time pattern data translations.
 *
 */
public class LocaleElementsNXL_en extends ListResourceBundle {

  protected Object[][] getContents() {
    return content;
  }

  private static final Object[][] content = {
     // Format pattern definitions
  {"NumberPatterns", new String[] {
      "#,##0.###;-#,##0.###",
      "\u00A4#,##0.00;-\u00A4#,##0.00",
      "#,##0%",
    }},

    {"date_del",     "/"},
    {"am_pm_designator", new String[] {"after", " "}},
    {"time_del",        new String[] {":", "."}},
    {"time_pattern",  new String[] {"HH", "hh", "mm", "ss", "SSS"}},
    {"timezone",  new String[] {"after", " "}},
  };
}
