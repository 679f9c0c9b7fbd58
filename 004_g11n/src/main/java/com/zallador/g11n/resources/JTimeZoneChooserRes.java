/*
 * Gives labels, patterns, mnemonics, an icon path and a dialog size for a time zone chooser. The
 * chooser can group zones by ID or by GMT offset.
 */
package com.zallador.g11n.resources;

import java.awt.Dimension;
import java.util.ListResourceBundle;

/**
 * Resources for the JTimeZoneChooser.
 */
public class JTimeZoneChooserRes extends ListResourceBundle {

  protected Object[][] getContents() {
    return contents;
  }

  /**
   * "GMTOffsetPattern" with arguments "+05" and "30" gives "GMT+05:30". "TimeZonePattern" takes
   * three arguments, the first shown in brackets. Each mnemonic Integer holds a char code, e.g.
   * 'M' is 77. The Dimension is 550 wide and 275 high.
   */
  static Object[][] contents = {
      {"TimeZomePanel_Title", "Time Zone:"},
      {"DisplayNamePattern", "({0})"},
      {"TimeZonePattern", "[{0}] {1} {2}"},
      {"DialogTitle", "Select Time Zone"},
      {"ChangeButton", "..."},
      {"GMTOffsetPattern", "GMT{0}:{1}"},
      {"TimeZoneInfoTitle", "Current time zone"},
      {"TimeZoneSelectionTitle", "Select time zone:"},
      {"TimeZoneInfoPanelTitle", "Current Time Zone Info:"},
      {"TimeZoneIDLabel", "Time Zone ID"},
      {"TimeZoneNameLabel", "Short Java Name"},
      {"TimeZoneLongNameLabel", "Long Java Name"},
      {"TimeZoneOffsetLabel", "GMT Offset"},
      {"TimeZoneDayLightLabel", "Uses daylight saving time"},
      {"maxDateDimension", new Dimension(550, 275)},
      {"UpdateDateTime_CheckBox", "Modify time to match selection?"},
      {"UpdateDateTimeMnemonic", new Integer('M')},
      {"styleByID_label", "ID"},
      {"styleByIDMnemonic", new Integer('I')},
      {"ListTZBy", "Group time zones by: "},
      {"styleByOffset_label", "GMT Offset"},
      {"styleByOffsetMnemonic", new Integer('O')},
      {"tzcombo_pattern", "{0} ({1})"},
      {"Yes", "yes"},
      {"No", "no"},
      {"plus", "+"},
      {"minus", "-"},
      {"TZClearButtonLabel", "Clear Time Zone"},
      {"TZClearButtonMnemonic", new Integer('C')},
      {"TZClearButtonIcon", "com/zallador/g11n/resources/images/16.delete.gif"},
  };

}
