/*
 * Maps calendar type keys to display labels, each label tagged Java or ICU.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class CalendarDisplayNames extends ListResourceBundle {
    
  
  protected Object[][] getContents() {
      return displayNames;
    }
  
    
    /**
     * The field is declared as String[][]. Java array covariance lets getContents return it as
     * Object[][].
     */
    static protected final String[][] displayNames = 
    {{"Java", "Gregorian [Java]"}, {"Gregorian", "Gregorian [ICU]"}, {"Arabic", "Arabic [ICU]"},
        {"Hebrew", "Hebrew [ICU]"}, {"Buddhist", "Buddhist [ICU]"}, {"Chinese", "Chinese [ICU]"},
        {"Japanese", "Japanese [ICU]"}, {"Islamic", "Islamic [ICU]"}};
  
    
}
