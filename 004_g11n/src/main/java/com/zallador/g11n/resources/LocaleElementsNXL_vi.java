/*
 * Supplies only DateTimePatterns for _vi, so the delimiter and field keys must come from a parent
 * bundle under getBundle.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_vi extends ListResourceBundle {
    protected Object[][] getContents() {
        return _contents;
    }

    /**
     * The long dates embed quoted literal words, and slot 8 is {0} {1}.
     */
    private static final Object[][] _contents = {
            { "DateTimePatterns", new String[] { "HH:mm:ss z",
                    "HH:mm:ss z", "HH:mm:ss", "HH:mm",
                    "EEEE, 'ngày' dd MMMM 'năm' yyyy",
                    "'Ngày' dd 'tháng' M 'năm' yyyy", "dd-MM-yyyy", "dd/MM/yyyy",
                    "{0} {1}" } } };
}
