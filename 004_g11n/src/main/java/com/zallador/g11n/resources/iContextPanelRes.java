/*
 * Gives IContextPanel and its table classes their English labels, colors, column widths, mnemonics
 * and accelerators through ListResourceBundle. The two buttons switch between the advanced and
 * basic views, and each accelerator is Alt plus the same key as its mnemonic, A or B.
 * error_sizepattern takes {0} as the minimum and {1} as the maximum length. The Color and
 * KeyStroke values are built when the class initializes, so loading the bundle loads AWT and
 * Swing.
 */
package com.zallador.g11n.resources;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ListResourceBundle;
import javax.swing.KeyStroke;

/**
 * English strings and settings for IContextPanel and its table (IContextTableModel,
 * IContextCellRenderer, IContextCellEditor, IContextExtensionPanel).
 */
public class iContextPanelRes extends ListResourceBundle {

  /**
   * Returns the shared array itself, which callers must not change. Colors, Integers and
   * KeyStrokes must be read with getObject and cast, because getString would throw
   * ClassCastException on them.
   */
  protected Object[][] getContents() {
    return contents;
  }

  /**
   * pattern gets {0} the code and {1} its display name. Mnemonics are Integer key codes,
   * accelerators KeyStrokes; the widths are Integers in pixels.
   */
  static final Object[][] contents = {
      {"iContextPanelTitle", "Locale Settings"},
      {"iContextPanelLabel", "Locale settings:"},
      {"iContextPanelError", "Invalid Value"},
      {"color_background", Color.white},
      {"color_foreground", Color.black},
      {"color_selected_background", new Color(184, 207, 229)},
      {"color_selected_foreground", Color.black},
      {"edcol_width", new Integer(200)},
      {"labelcol_width", new Integer(100)},
      {"button_complex_label", "Advanced >>"},
      {"button_complex_tooltip", "Show all locale settings"},
      {"button_complex_mnemonic_key", new Integer(KeyEvent.VK_A)},
      {"button_complex_accelerator_key", KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK)},
      {"button_simple_label", "<< Basic"},
      {"button_simple_tooltip", "Show the basic locale settings only"},
      {"button_simple_mnemonic_key", new Integer(KeyEvent.VK_B)},
      {"button_simple_accelerator_key", KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_DOWN_MASK)},
      {"pattern", "{1} ({0})"},
      {"list_separator_str", ", "},
      {"Language", "Language"},
      {"Extlang", "Extended language"},
      {"Script", "Script"},
      {"Region", "Region"},
      {"Variant", "Variant"},
      {"Calendar", "Calendar"},
      {"Currency", "Currency"},
      {"Collation", "Collation"},
      {"Encoding", "Encoding"},
      {"TimeZone", "Time zone"},
      {"Extensions", "Extensions"},
      {"none_language", "[no language]"},
      {"none_extlang", "[no extended language]"},
      {"none_script", "[no script]"},
      {"none_region", "[no region]"},
      {"none_variant", "[no variant]"},
      {"none_calendar", "[default calendar]"},
      {"none_currency", "[no currency]"},
      {"none_encoding", "[no encoding]"},
      {"none_timezone", "[default time zone]"},
      {"none_extensions", "[no extensions]"},
      {"collation_type_none_selected", "[default collation]"},
      {"extendedLangButtonLabel", "Extended languages..."},
      {"extlangIntro", "Extended language subtags (three letters each):"},
      {"variantsIntro", "Variant subtags (five to eight letters or digits, or four starting with a digit):"},
      {"extensionsIntro", "Extensions:"},
      {"openingdlg", "Edit..."},
      {"Add", "Add"},
      {"Remove", "Remove"},
      {"error", "Error"},
      {"error_alphanumericalvalueexpected", "Only letters and digits are allowed."},
      {"error_sizepattern", "The value must be {0} to {1} characters long."},
      {"error_nonuniquevalue", "This value is already in the list."},
  };
}
