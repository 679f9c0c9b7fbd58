package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * This is class-based (static) approach to storing the resources.
 *
 */
public class UCACollatorDisplayNames extends ListResourceBundle{

  protected Object[][] getContents() {
    return contents;
  }

  /**
   * displayNamePattern uses only argument 1, so argument 0 is ignored. Attribute names and their
   * values share one flat key space.
   */
  static Object[][] contents = {

    { "DisplayName", "Unicode Collation Algorithm" },

    // names for the collator attributes
    { "decomposition", "Decomposition" },
    { "canonical", "Canonical" },
    { "none", "None" },
    { "strength", "Strength" },
    { "identical", "Identical" },
    { "primary", "Primary" },
    { "secondary", "Secondary" },
    { "tertiary", "Tertiary" },
    { "quaternary", "Quaternary" },

    { "displayNamePattern", "UCA ({1})" },

    // Do not translate next line!
    { "propertySeparator", "," }
  };

}
