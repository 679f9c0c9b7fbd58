/*
 * Gives the year chooser's lower and upper year limits, stored as the strings "1900" and "2100".
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 *  Resources for the YearChooser.
 *
 */

public class JYearChooserRes extends ListResourceBundle {

  protected Object[][] getContents() {
    return contents;
  }

  static Object[][] contents = {
    {"LowerLimit", "1900"},
    {"UpperLimit", "2100"},

  };


}
