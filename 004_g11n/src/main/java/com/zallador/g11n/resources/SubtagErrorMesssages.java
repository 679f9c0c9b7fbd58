/*
 * Holds English messages for errors found while validating language-tag subtags, keyed as
 * section.problem across the language, extlang, script, region, variant, extension and
 * grandfathered sections. Suffixes such as toolong, tooshort, illegalcharacters, notregistered and
 * duplicate name the failure, and the length limits appear only as text inside the messages.
 * ListResourceBundle gets the table through getContents and returns the message for a key,
 * searching parent bundles when the bundle is loaded via getBundle.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class SubtagErrorMesssages extends ListResourceBundle {

  /**
   * A public override that returns the shared static array itself rather than a copy, so edits to
   * its rows change what a newly built lookup sees.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Package-private, so classes in this package can read the rows directly; keys such as
   * "region.toolong" are matched exactly and case-sensitively by the bundle.
   */
  static final Object[][] contents = {
    //language
    { "lang.toolong", "The value is too long for a language tag " +
                        "(3 characters maximun}" },
    { "lang.tooshort", "The value is too short for a language tag " +
                        "(2 character minimun)" },
    { "lang.notregistered", "The value is not a valid ISO 639 code" },
    { "lang.illegalcharacters", "Language value contains some illegal "+
     	"characters. It should be exclusively composed of letters a thru z"},
    //extension language
    { "extlang.toolong", "The value is too long for an extension language tag " +
                        "(3 characters maximun}" },
    { "extlang.tooshort", "The value is too short for an extension language tag " +
                        "(3 character minimun)" }, 
    { "extlang.illegalcharacters", "Extension language tag value contains some illegal "+
     	"characters. It should be exclusively composed of letters a thru z"},
    { "extlang.notregistered", "Extension language is not a registered value" },
    //script
    { "script.toolong", "The value is too long for a script tag " +
                        "(4 characters maximun}" },
    { "script.tooshort", "The value is too short for a script tag " +
                         "(4 character minimun)" }, 
    { "script.notregistered", "The value is not a valid ISO 15924 code"},
    { "script.illegalcharacters", "The script tag value contains some illegal "+
     	"characters. It should be exclusively composed of letters a thru z"},
    //region
    { "region.toolong", "The value is too long for a region tag " +
                        "(3 characters maximun}" },
    { "region.tooshort", "The value is too short for a region tag " +
                         "(2 character minimun)" }, 
    { "region.notregistered", "The value is not a valid ISO 3166 or M49 code"},
    { "region.illegalcharacters", "The region code contains illegal characters. "+
    		"It must either be a 2-letter or 3-digit code."},
    //variant
    { "variant.notregistered", "The variant value is not IANA registered"},
    { "variant.tooshort", "The variant is too short"},
    { "variant.toolong", "The variant is too long"},
    { "variant.illegalcharacters", "The variant must be exclusively composed of letters or digites"},
    //extension
    { "extension.duplicate", "Extension already defined" },
    { "extension.toolong", "Extension value is too long (8 characters maximum)"},
    { "extension.tooshort", "Extension value is too short (2 characters minimum)"},
    { "extension.illegalcharacters", "Extension value contains some illegal characters"},
    { "extension.duplicate", "Extension tag already defined"},
    //grandfathered
    { "grandfathered.notregistered", "Not a grandfathered IANA registered tag" },
  };

}
