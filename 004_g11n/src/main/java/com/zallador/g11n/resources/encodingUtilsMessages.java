package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * This is class-based (static) approach to storing the resources.
 *
 */
public class encodingUtilsMessages extends ListResourceBundle {

    /* 	CONTENTS section: For the identified keys a corresponding string 
     	which will be used in displaying the error messages can be defined.
    */
    protected Object[][] getContents() {
        // bundle.locale holds the text "null", not a null reference, because ListResourceBundle
        // throws NullPointerException on null values. test.exception ends in ": ".
        return contents;
    }

    /*
     * CONTENTS begins.
     */
    static final Object[][] contents = {
        /* Error messages */
        {"fnf.exception", "[GBL.002.0000] File Not Found."},
        {"security.exception", "[GBL.002.0001] Security Exception."},
        {"nullpointer.exception", "[GBL.002.0002] NullPointerException."},
        /* Test and Debug messages */
        {"test.exception", "[GBL.002.0100] Test Exception: "},

        /* Immutable Strings: do not translate */
        {"bundle.locale", "null"},
    };
}
