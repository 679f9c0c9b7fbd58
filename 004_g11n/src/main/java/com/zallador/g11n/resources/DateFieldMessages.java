/*
 * Holds DateField's one English message, the title stored under get_parse_error_title.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * English strings for DateField.
 */
public class DateFieldMessages extends ListResourceBundle {

  protected Object[][] getContents() {
    return contents;
  }

  static final Object[][] contents = {
      {"get_parse_error_title", "Select a Date"},
  };
}
