/*
 * Gives display strings for a locale combo box: locale policy choices, root and invariant entries,
 * formatting patterns, the custom locale editor's title and its icon path.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 *  Localizable strings for LocaleCombo
 *
 */
public class LocaleComboRes extends ListResourceBundle {

  public Object[][] getContents() {
    return contents;
  }

  /**
   * "custom" puts its argument in place of {0}. "cell_renderer_pattern" reverses the argument
   * order, so "English" and "en" give "[en] English", while "pattern" gives "English (en)".
   */
  static final Object[][] contents = {
      {"neutral", "No Locale Policy"},
      {"server", "Default Runtime Locale"},
      {"userspecified", "Default User Locale"},
      {"custom", "Custom: {0}"},
      {"root", "[root locale]"},
      {"invariant", "[invariant culture]"},
      {"rootRfcName", "*"},
      {"pattern", "{0} ({1})"},
      {"cell_renderer_pattern", "[{1}] {0}"},
      {"separator", ", "},
      {"iContext_Editor", "Define Custom Locale"},
      {"std_edit_icon","com/zallador/g11n/resources/images/table_editrow.gif"},
      {"opencstdlg", "Open locale editor..."}
  };

}
