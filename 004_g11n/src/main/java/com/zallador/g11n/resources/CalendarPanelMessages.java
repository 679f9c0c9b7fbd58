/*
 * Supplies resources for a calendar panel: titles, the time zone button's label, mnemonic and
 * tooltip, icon paths and maximum panel sizes. The values mix String, Integer and
 * java.awt.Dimension. Non-string entries must be read with getObject and cast to their type.
 */
package com.zallador.g11n.resources;

import java.awt.Dimension;
import java.util.ListResourceBundle;

/**
 * English Messages.
 */

public class CalendarPanelMessages extends ListResourceBundle {

  protected Object[][] getContents() {
    return contents;
  }

  /**
   * Icon values are slash-separated resource paths rooted at the package directory. The mnemonic
   * new Integer('S') stores the char code 83, the int form that Swing mnemonics take.
   * "TZName_pattern" with arguments "A" and "B" yields "A (B)". Both Dimensions are 500 wide; the
   * date-time one is 100 taller.
   */
  static Object[][] contents = {

      { "Program_Title", "Calendar Panel"},
      {"std_world_icon","com/zallador/g11n/resources/images/World.gif"},
      {"std_calendar_icon","com/zallador/g11n/resources/images/tn16.Date-Time-a.jpg"},
      {"std_edit_icon","com/zallador/g11n/resources/images/table_editrow.gif"},
      {"std_datetime_icon","com/zallador/g11n/resources/images/obj_date_time.gif"},
      {"std_plus_icon","com/zallador/g11n/resources/images/tree_plus.gif"},
      {"std_minus_icon","com/zallador/g11n/resources/images/tree_minus.gif"},
      {"std_back_icon","com/zallador/g11n/resources/images/16.back-a.gif"},
      {"std_forward_icon","com/zallador/g11n/resources/images/16.forward-a.gif"},
      {"std_timezone_group_icon","com/zallador/g11n/resources/images/ns_widl.gif"},
      {"std_todo_icon","com/zallador/g11n/resources/images/16.To do list-a.gif"},

      {"timeZoneTree.OtherKey", "Misc."},
      {"TimePanel_Title", "Select Time"},
      {"DatePanel_Title","Select Date"},
      {"TimeZone_Panel_Title", "Time Zone"},
      {"TZName_pattern", "{0} ({1})"},
      {"TZSetButton_Label", "Set..."},
      {"TZSetButton_Mnemonic",new  Integer('S')},
      {"TZSetButton_ToolTip", "Set the time zone."},
      {"TimeZone_Panel_Tip", "Set the time zone."},
      {"CurrentTZPanel_Title","Current Time Zone"},
      {"dateMaxDimension", new Dimension(500, 250)},
      {"dateTimeMaxDimension", new Dimension(500, 350)},
      {"ResourceBundleName", "CalendarPanelMessages"},
  };
}
