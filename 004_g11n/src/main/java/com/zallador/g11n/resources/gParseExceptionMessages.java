/*
 * Pairs numeric parse-error IDs with English message text in a ListResourceBundle. The int
 * constants name kinds of error. The table maps short keys such as illegal, decimal and date_value
 * to messages whose bracketed codes start with the "id" value GBL, and msg is a template that
 * wraps one of those messages with a position and the input string. No code here maps an ID to its
 * key.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * Messages for parse exceptions, together with their numeric
 * error IDs.
 */
public class gParseExceptionMessages extends ListResourceBundle  {

/**
 * error IDs
 */

    public static final int ILLEGAL_CHARACTER = 1;
    /**
     * IDs 1 through 11 equal the last part of their message's code, as 2 does for [GBL.001.002]
     * under decimal.
     */
    public static final int DECIMAL_SEPARATOR_ERROR = 2;
    public static final int GROUP_SEPARATOR_ERROR = 3;
    public static final int SIGN_ERROR = 4;
    public static final int EXPONENT_ERROR = 5;
    public static final int VALUE_OUT_OF_RANGE_ERROR = 6;
    public static final int ILLEGAL_INTEGER_ERROR = 7;
    public static final int NULL_VALUE_ERROR = 8;
    public static final int DATE_SEPARATOR_ERROR = 9;
    public static final int DATE_VALUE_ERROR = 10;
    public static final int SURROGATE_ERROR = 11;
    /**
     * 100 likewise matches [GBL.001.100] under internal.
     */
    public static final int INTERNAL_ERROR = 100;
    /**
     * -1 breaks that pattern, since unknown_error carries the code 999.
     */
    public static final int UNKNOWN_ERROR = -1;


    /**
   * Message templates, keyed by message name.
   */

    private static final Object[][] content =
    {
      { "id",  "GBL" },
      { "msg", "{0}\nError at position {1, number, integer}" +
      " in input string {2}"},
      {"illegal",
          "[GBL.001.001] Illegal Character Error: An illegal character was found during parsing."
      },
      {"decimal",
          "[GBL.001.002] Decimal Separator Error: An extra or illegal decimal separator was found"
      },
      {"group",
          "[GBL.001.003] Group Separator Error: An extra or illegal group separator was found."
      },
      {"sign",
          "[GBL.001.004] Sign Error: a sign character was found in the wrong place or the positive or negative string format was malformed (usually a missing close bracket)."
      },
      {"exponent",
          "[GBL.001.005] Exponent Error: A malformed or illegal exponent value was found."
      },
      {"range",
              "[GBL.001.006] Out of Range Error: One of the fields in the input was out of the allowed range."
      },
      {"integer",
          "[GBL.001.007] Illegal Integer Error: The value passed in was not an integer or was too large or too small to store in one of the integer types."
      },
      {"null",
                 "[GBL.001.008] Null Value Error: The value passed in was null."
      },
      {"date_separator",
          "[GBL.001.009] Date Separator Error: One of the separators in the date string could not be decoded."
      },
      {"date_value",
          "[GBL.001.010] Date Value Error: One of the fields contains an incorrect value, such as the 37th of March."
      },
      {"surrogate",
          "[GBL.001.011] Surrogate Error: An unpaired UTF-16 surrogate character or malformed surrogate pair was found during parsing"
      },
      {"internal",
       "[GBL.001.100] Internal Error"
      },
      {"unknown_error",
       "[GBL.001.999] Unknown Error."
      }
    };


    // Internals for ListResourceBundle
    protected Object[][] getContents() {
        // Returns the private static table; msg uses MessageFormat syntax, so formatting it with a
        // message, 1234 and "1,2x" in an English locale gives the message, a newline, then "Error
        // at position 1,234 in input string 1,2x".
        return content;
    }
}
