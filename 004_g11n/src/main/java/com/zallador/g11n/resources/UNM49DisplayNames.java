/*
 * Maps three-digit region codes, kept as strings with leading zeros, to English display names;
 * getContents returns the public static table, which callers may also read directly.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class UNM49DisplayNames extends ListResourceBundle {

    /**
     * Keys are strings, so leading zeros matter: "002" finds Africa, while "2" finds nothing here.
     */
    public static Object[][] contents = {
    { "891", "Serbia and Montenegro" },
    { "830", "Channel Islands" },
    { "833", "Isle of Man" },

    // General Geographic Definitions

        { "002", "Africa" },
        { "014", "Eastern Africa" },
        { "017", "Middle Africa" },
        { "015", "Northern Africa" },
        { "018", "Southern Africa" },
        { "011", "Western Africa" },

        { "019", "Americas" },
        { "419", "Latin America and the Caribbean" },
        { "029", "Caribbean" },
        { "013", "Central America" },
        { "005", "South America" },
        { "021", "Northern America" },

        { "142", "Asia" },
        { "030", "Eastern Asia" },
        { "062", "South-central Asia" },
        { "035", "South-eastern Asia" },
        { "145", "Western Asia" },

        { "150", "Europe" },
        { "151", "Eastern Europe" },
        { "154", "Northern Europe" },
        { "039", "Southern Europe" },
        { "155", "Western Europe" },

        { "009", "Oceania" },
        { "053", "Australia and New Zealand" },
        { "054", "Melanesia" },
        { "057", "Micronesia" },
        { "061", "Polynesia" }
   };

   /**
    * Returns the same public array, so a change made through the field shows only in bundles whose
    * lookup is built afterwards.
    */
   protected Object[][] getContents() {
    return contents;
   }
}
