/*
 * Gives label strings for a collator panel, including a "[not set]" placeholder.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 *  Resources for the CollatorPanel
 *
 */

public class CollatorPanelRes extends ListResourceBundle {

  protected Object[][] getContents() {
    return contents;
  }

  static Object[][] contents = {{"none", "[not set]"},
      {"Locale", "Locale"}, {"Collatortype", "Collation Type:"},
      {"properties", "Collator Properties:"}};

}
