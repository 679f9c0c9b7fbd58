/*
 * Holds one untranslated setting, "minimum.size", stored as the Integer 420.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LineBreakTextAreaMessagesNXL  extends ListResourceBundle {


protected  Object[][] getContents() {
    return content;
  }

  Object[][] content = {
      {"minimum.size", new Integer(420)}
  };
}
