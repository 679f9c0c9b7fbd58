/*
 * Holds the separators and hour label for a time chooser; both separators are a colon.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class JTimeChooserMessages extends ListResourceBundle {

    private static Object[][] contents = {
        {"hourMinuteControlSeparator", ":"},
        {"minuteSecondsControlSeparator", ":"},
        {"hourLabel", "H:"}
    };

    @Override
    protected Object[][] getContents() {
        return contents;
    }

}
