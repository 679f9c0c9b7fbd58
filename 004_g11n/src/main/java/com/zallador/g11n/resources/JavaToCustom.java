package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

public class JavaToCustom extends ListResourceBundle {

    protected Object[][] getContents() {
        return content;
    }

    /**
     * Keys are Java charset names and values are the matching custom converter names. UTF-8 is the
     * only entry whose value omits the JAVA prefix and the 1.3_P suffix. Lookup is case-sensitive
     * and exact, so a key must match the charset name as the caller spells it, character for
     * character.
     */
    private static final Object[][] content = {

         {"Big5", "WM_JAVA-BIG5-1.3_P"},            // Big5
         {"EUC-KR", "WM_JAVA-EUC_KR-1.3_P"},        // EUC-KR Korean (EUC)
         {"ISO-8859-1", "WM_JAVA-ISO8859_1-1.3_P"}, // ISO-8859-1 Latin alphabet No. 1
         {"ISO-8859-2", "WM_JAVA-ISO8859_2-1.3_P"}, // ISO-8859-2 Latin alphabet No. 2
         {"ISO-8859-3", "WM_JAVA-ISO8859_3-1.3_P"}, // ISO-8859-3 Latin alphabet No. 3
         {"ISO-8859-4", "WM_JAVA-ISO8859_4-1.3_P"}, // ISO-8859-4 Latin alphabet No. 4
         {"ISO-8859-5", "WM_JAVA-ISO8859_5-1.3_P"}, // ISO-8859-5 Latin/Cyrillic alphabet
         {"ISO-8859-6", "WM_JAVA-ISO8859_6-1.3_P"}, // ISO-8859-6 Latin/Arabic alphabet
         {"ISO-8859-7", "WM_JAVA-ISO8859_7-1.3_P"}, // ISO-8859-7 Latin/Greek alphabet
         {"ISO-8859-8", "WM_JAVA-ISO8859_8-1.3_P"}, // ISO-8859-8 Latin/Hebrew alphabet
         {"ISO-8859-9", "WM_JAVA-ISO8859_9-1.3_P"},  // ISO-8859-9 Latin alphabet No. 5
         {"ISO-8859-13", "WM_JAVA-ISO8859_13-1.3_P"},// ISO-8859-13 Latin alphabet No. 7
         {"KOI8-R", "WM_JAVA-KOI8_R-1.3_P"},         // KOI8-R
         {"TIS-620", "WM_JAVA-TIS620-1.3_P"},
         {"US-ASCII", "WM_JAVA-ASCII-1.3_P"},        // US-ASCII ISO_646.irv:1991, ISO646-US.1991, IBM367,
         {"UTF-8", "WM_UTF8"},

         {"windows-1251", "WM_JAVA-CP1251-1.3_P"},
         {"windows-1252", "WM_JAVA-CP1252-1.3_P"},
         {"windows-1253", "WM_JAVA-CP1253-1.3_P"},
         {"windows-1254", "WM_JAVA-CP1254-1.3_P"},
         {"windows-1257", "WM_JAVA-CP1257-1.3_P"},

         // Taiwanese
         {"x-EUC-TW", "WM_JAVA-EUC_TW-1.3_P"},
         {"x-EUC-CN", "WM_JAVA-EUC_CN-1.3_P"},
     };
}
