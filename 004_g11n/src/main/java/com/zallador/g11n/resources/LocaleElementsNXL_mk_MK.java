/*
 * Supplies only NumberPatterns for _mk_MK as three DecimalFormat patterns: the first wraps
 * negatives in parentheses and the last appends a percent sign.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class LocaleElementsNXL_mk_MK extends ListResourceBundle {
    protected Object[][] getContents() {
        return contents;
    }

    private static final Object[][] contents = { { "NumberPatterns",
            new String[] { "#,##0.###;(#,##0.###)",
                    "\u00a4 #,##0.##;-\u00a4 #,##0.##", "#,##0%" } }

    };

}
