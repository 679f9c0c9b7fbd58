/*
 * Supplies error texts for locale tag parsing, style data access and locale tag UI, each prefixed
 * with a GLX.003 code. It also gives space and colon strings for joining text. Here getContents is
 * public, so other code can read the raw array.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class FormatterResourceBundle extends ListResourceBundle {

  public Object[][] getContents() {
    return contents;
  }

  /**
   * The block comments inside the initializer only group entries; they are not Javadoc.
   * "NO_ENT_ATTR_FOUND_ERR" ends with a space, so text appended to it stays separated, e.g. adding
   * "ABC" gives "...Entity Code ABC". Joining a message, COLON and a value gives "message: value".
   */
  static final Object[][] contents = {
     /** Locale Tag Parser reader error strings*/
        {"PARSER_CONFIG_ERR", "[GLX.003.0001] Parser configuration error occured."},
        {"SAX_ERR", "[GLX.003.0002] SAX Parser raised an exception."},

     /** Locale DAO error strings */
        {"DAO_NO_DEF_STYLE_DEFINED_ERR", "[GLX.003.0001] No default style is defined for entity type."},
        {"NO_DAO_FOUND_ERR", "[GLX.003.0003] No Data Access Object found."},
        {"NO_STYLE_ENT_ERR", "[GLX.003.0004] No Style Entity found.", },
        {"NO_STYLE_CODE_ERR", "[GLX.003.0005] Setup Issue: No Style Code found."},
        {"NO_DEFAULT_FILE_ERR", "[GLX.003.0006] Setup Issue: No Default File found."},
        {"NO_ENT_ATTR_FOUND_ERR", "[GLX.003.0007] No entity attribute found for the Entity Code "},
        {"NO_LOC_FOUND_ERR", "[GLX.003.0008] No location found with id."},
        {"NO_PARTY_FOUND_ERR", "[GLX.003.0009] No party found with id."},
        
     /** Locale Tag UI error messages*/
        {"REF_LANG_OR_TERR_RETRIEVE_ERR", "[GLX.003.0010] Error while getting refTerr or refLang."},
        {"NO_LOC_CTXT_ERR", "[GLX.003.0011] No Locale Context found."},
        {"NO_VAL_SELECTED_ERR", "[GLX.003.0012] No Variation selected."},
        {"INVALID_STYLE_FMT_CODE_ERR", "[GLX.003.0013] Invalid style format code."},
        {"INVALID_STYLE_CODE_ERR", "[GLX.003.0014] Invalid style code."},
        {"INVALID_STYLE_ENTITY_CODE_ERR", "[GLX.003.0015] Invalid style entity code."},
        {"ENT_TYPE_NOT_SPEC_ERR", "[GLX.003.0016] Entity Type is not specified."},
        {"NO_FIND_PATRN_CTNT_ERR", "[GLX.003.0017] Find pattern must have content."},
        {"MISS_VALUE_STYLE_CODE_ERR", "[GLX.003.0018] Missing values: styleCode"},
        {"TERR_NAME_RETR_ERR", "[GLX.003.0019]Error occured during Territory Name retrieval."},
        {"FILE_PARSE_ERR", "[GLX.003.0020]Error occurs when parsing file."},
        {"FILE_READ_ERR", "[GLX.003.0021]Error occurs when reading file."},
        {"FILE_READ_PARSE_ERR", "[GLX.003.0022]Error when reading and parsing file."},
        {"CUSTOM_FILE_READ_ERR", "[GLX.003.0023]Error reading custom file."},
        {"UNEXPECTED_ERR", "[GLX.003.0024]Unexpected error has occured."},
        
     /** Generic for attrs and whatnot*/
        {"SPACE", " "},
        {"COLON", ": "},
  };
}
