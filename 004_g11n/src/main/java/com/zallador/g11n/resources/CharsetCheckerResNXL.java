/*
 * Supplies CharsetChecker with sample text per charset through ListResourceBundle. Keys are
 * lower-case charset names, and lookups in a resource bundle are case-sensitive, so callers must
 * use the same spelling. Entries are grouped by script family: Latin, Greek, Baltic, Central
 * European, Cyrillic, CJK, Turkish, Vietnamese, Arabic and Hebrew.
 */
package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * Reference text for CharsetChecker: the key is a charset name, the value characters that only
 * this charset (and the charsets that extend it) can hold, so a store that hands the text back
 * unchanged supports it. cjk_common holds characters every CJK charset has.
 */
public class CharsetCheckerResNXL extends ListResourceBundle {
    /**
     * ListResourceBundle calls this to build its key lookup. It returns the shared static array
     * itself, not a copy, so no caller may change it.
     */
    protected Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is a key and a String value written with Unicode escapes. The utf-8 row mixes
     * characters from several scripts that no single-byte charset holds together.
     */
    private static final Object[][] contents = {
        { "us-ascii", "Hello World 0123456789 !?" },
        { "utf-8", "\u0100\u20ac\u4e2d\u011f\ud55c\u0e44" },
        { "iso-8859-1", "\u00c6\u00d0\u00de\u00df\u00f0\u00fe" },
        { "windows-1252", "\u0192\u201e\u2026\u2020\u2021\u2030\u2039" },
        { "iso-8859-15", "\u20ac\u0160\u0161\u017d\u017e\u0152\u0153\u0178" },
        { "iso-8859-14", "\u1e02\u1e03\u010a\u010b\u1e0a\u1e0b\u1e1e\u1e1f\u0174\u0175\u0176\u0177" },
        { "iso-8859-7", "\u0391\u0392\u0393\u0394\u03a9\u03b1\u03b2\u03b3\u03b4\u03c9" },
        { "windows-1253", "\u0391\u03a9\u0192\u2030" },
        { "iso-8859-3", "\u0108\u0109\u011c\u011d\u0124\u0125\u0134\u0135\u015c\u015d\u016c\u016d" },
        { "iso-8859-10", "\u0100\u0128\u014a\u0138\u00f0\u00fe" },
        { "iso-8859-4", "\u0100\u0101\u0112\u0113\u012a\u012b\u0136\u0137\u013b\u013c\u0145\u0146\u016a\u016b" },
        { "iso-8859-13", "\u0100\u0112\u012a\u016a\u201c\u201d\u00a2" },
        { "windows-1257", "\u0100\u0112\u012a\u016a\u2013\u2014\u2030" },
        { "iso-8859-2", "\u0104\u010c\u010e\u0118\u0141\u0158\u0160\u017d\u0105\u010d\u010f\u0119\u0142\u0159\u0161\u017e" },
        { "windows-1250", "\u0104\u010c\u010e\u201e\u2026\u2030" },
        { "iso-8859-5", "\u0410\u0411\u0412\u0413\u0414\u0430\u0431\u0432\u0433\u0434\u0401\u0402\u0404" },
        { "windows-1251", "\u0410\u0411\u0412\u0430\u0431\u0432\u0490\u0491" },
        { "iso-8859-16", "\u0218\u0219\u021a\u021b\u0102\u0103" },
        { "cjk_common", "\u4e00\u4e8c\u4e09\u4eba\u5927" },
        { "gb2312", "\u7b80\u4f53\u4e2d\u6587\u216a" },
        { "gbk", "\u7e41\u9ad4\u2593" },
        { "big5", "\u7e41\u9ad4\u4e2d\u6587\u02ca\u203e" },
        { "big5-hkscs", "\u0250\u35ce" },
        { "euc-tw", "\u2400" },
        { "euc-jp", "\u00a6" },
        { "shift_jis", "\u65e5\u672c\u8a9e\u304b\u306a\u25ef" },
        { "windows-31j", "\u2460\u2461\u2160\u246f" },
        { "euc-kr", "\ud55c\uad6d\uc5b4\u00b2" },
        { "iso-8859-9", "\u011e\u011f\u0130\u0131\u015e\u015f\u00a1\u00bf" },
        { "windows-1254", "\u011e\u0130\u015e\u2030\u0152\u0192" },
        { "windows-1258", "\u01a0\u01a1\u01af\u01b0\u20ab" },
        { "iso-8859-6", "\u060c\u061b\u061f \u0627\u0644\u0639\u0631\u0628\u064a\u0629" },
        { "windows-1256", "\u067e\u0686\u0698\u06af" },
        { "iso-8859-8", "\u05e2\u05d1\u05e8\u05d9\u05ea" },
        { "windows-1255", "\u05e2\u05d1\u05e8\u05d9\u05ea\u20aa" },
    };
}
