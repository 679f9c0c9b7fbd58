/*
 * Gives iContextEditPanel its English labels, help texts and settings through ListResourceBundle.
 * The none_ entries name an empty field, the help entries explain each field, and std_edit_icon is
 * a path relative to the class path. The Font is created when this class initializes, so loading
 * the bundle loads AWT.
 */
package com.zallador.g11n.resources;

import java.awt.Font;
import java.util.ListResourceBundle;

/**
 * English strings and settings for iContextEditPanel.
 */
public class iContextEditPanelRes extends ListResourceBundle {

  /**
   * Returns the shared array itself. The mnemonic and error_font values are not Strings, so
   * callers read them with getObject and a cast, because getString on those keys throws
   * ClassCastException.
   */
  protected Object[][] getContents() {
    return contents;
  }

  /**
   * pattern gets {0} the code and {1} its display name. The $ keys name the abstract contexts
   * (iContext.KEY_*). Mnemonics are Integer character codes.
   */
  static final Object[][] contents = {
      {"pattern", "{1} ({0})"},
      {"user_defined", "user defined"},
      {"$user", "Default user locale"},
      {"$default", "Default runtime locale"},
      {"$null", "No locale policy"},
      {"basic_title", "Basic"},
      {"basic_mnemonic", new Integer('B')},
      {"advanced_title", "Advanced"},
      {"advanced_mnemonic", new Integer('A')},
      {"Language", "Language:"},
      {"language_mnemonic", new Integer('L')},
      {"Region", "Region:"},
      {"region_mnemonic", new Integer('R')},
      {"Script", "Script:"},
      {"script_mnemonic", new Integer('S')},
      {"variant", "Variant:"},
      {"variant_mnemonic", new Integer('V')},
      {"Currency", "Currency:"},
      {"TimeZone", "Time zone:"},
      {"Calendar", "Calendar:"},
      {"Collation", "Collation:"},
      {"encoding", "Encoding:"},
      {"none_language", "[no language]"},
      {"none_region", "[no region]"},
      {"none_script", "[no script]"},
      {"none_currency", "[no currency]"},
      {"none_encoding", "[no encoding]"},
      {"none_calendar", "[default calendar]"},
      {"none_timezone", "[default time zone]"},
      {"none_collation", "[default collation]"},
      {"std_edit_icon", "com/zallador/g11n/resources/images/table_editrow.gif"},
      {"default_edit_label", "..."},
      {"Select_Time_Zone", "Select Time Zone"},
      {"select_collation_tip", "Select a collation"},
      {"select_collation_title", "Select Collation"},
      {"tips", "Tips"},
      {"languagehelp", "The language, as an ISO 639 code."},
      {"regionhelp", "The region, as an ISO 3166 code."},
      {"scripthelp", "The writing system, as an ISO 15924 code."},
      {"varianthelp", "A registered variant, such as 1901 for the traditional German orthography."},
      {"timezonehelp", "The time zone used to show dates and times."},
      {"calendarhelp", "The calendar used to show dates."},
      {"currencyhelp", "The currency, as an ISO 4217 code."},
      {"encodinghelp", "The character encoding used for text."},
      {"invalid_input_title", "Invalid Input"},
      {"invalid_input_msg", "The value you entered is not valid for this field."},
      {"error_font", new Font("Dialog", Font.PLAIN, 12)},
  };
}
