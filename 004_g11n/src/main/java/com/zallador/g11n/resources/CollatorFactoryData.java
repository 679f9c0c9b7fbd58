/*
 * Maps the collator type keys "java", "uca" and "binary" to fully qualified class names.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class CollatorFactoryData extends ListResourceBundle {

  protected Object[][] getContents() {
    return contents;
  }
  
  /**
   * The class names are plain strings that the compiler does not check, so renaming a listed class
   * needs this entry changed too.
   */
  static  Object[][] contents = {
    {"java", "com.zallador.g11n.text.JavaCollator"},
    {"uca",  "com.zallador.g11n.text.UCACollator"},
    {"binary",  "com.zallador.g11n.text.BinaryCollator"},
  };
  
}
