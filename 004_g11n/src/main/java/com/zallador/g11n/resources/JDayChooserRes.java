/*
 * Defines the colors, panel size and highlighted-days setting for a day chooser. Separate font and
 * background colors cover weekdays, weekend days, the selected day and the originally selected
 * day.
 */
package com.zallador.g11n.resources;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ListResourceBundle;

/**
 *  Resources for the DayChooser.
 *  
 */
public class JDayChooserRes extends ListResourceBundle {

  protected Object[][] getContents() {
  return contents;
}
  
  /**
   * "HighlightedDays" is stored as the String "17", not as a number. The colors are java.awt.Color
   * objects read with getObject.
   */
  static Object[][] contents = {
    {"HighlightedDays", "17"},
    {"WeekEndDayNameFontColor", Color.white},
    {"WeekDaysDayNameFontColor", Color.white},
    {"WeekEndDayNameBckgColor", Color.green},
    {"WeekDaysDayNameBckgColor", Color.blue},
    {"SelectedBckgColor", Color.blue},
    {"SelectedFontColor", Color.white},
    {"OrigSelectedBckgColor", Color.white},
    {"OrigSelectedFontColor", Color.blue},
    {"WeekDaysBckgColor", new Color(200,200,255)},
    {"WeekEndBckgColor", new Color(200,255,200)},
    {"WeekDaysFontColor", Color.black},
    {"WeekEndFontColor", Color.black},
    {"PreferredPanelSize", new Dimension(300,200)},

    {"Resource", "JDayChooserRes"}, 
  };
  
}
