/*
 * Tests the ACE coders picked by type number, the error codes of one base-32 coder, full-width
 * digit folding in NumberUtils and the class-name coder that works part by part. Every coder must
 * produce only lowercase letters, digits and hyphens, start with its own prefix and decode back to
 * its input.
 */
package com.zallador.g11n.text;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.Locale;
import org.junit.Test;

public class AceCoderTest {

    @Test
    public void everyCoderRoundTripsAndPassesAsciiThrough() throws Exception {
        String[] prefixes = {"", "dq--", "bq--", "lq--"};
        // The types run consecutively from PUNYCODE_TYPE to LACE_TYPE, so type minus PUNYCODE_TYPE
        // indexes prefixes; Punycode output has no prefix.
        for (int type = ACECoder.PUNYCODE_TYPE; type <= ACECoder.LACE_TYPE; type++) {
            ACECoder coder = ACECoder.getInstance(type);
            for (String s : new String[] {"bücher", "日本語テキスト"}) {
                String enc = coder.encode(s);
                assertTrue(enc, enc.startsWith(prefixes[type - ACECoder.PUNYCODE_TYPE]));
                assertTrue(enc, enc.matches("[a-z0-9-]+"));
                assertEquals(s, coder.decode(enc));
            }
        }
        assertEquals("bcher-iib", ACECoder.getInstance(ACECoder.PUNYCODE_TYPE).encode("bücher"));
        // All-ASCII labels pass through unchanged and without a prefix, in both directions.
        assertEquals("abc", ACECoder.getInstance(ACECoder.RACE_TYPE).encode("abc"));
        assertEquals("abc", ACECoder.getInstance(ACECoder.LACE_TYPE).decode("abc"));
    }

    @Test
    public void singleAndSupplementaryCharactersRoundTrip() throws Exception {
        for (int type = ACECoder.PUNYCODE_TYPE; type <= ACECoder.LACE_TYPE; type++) {
            ACECoder coder = ACECoder.getInstance(type);
            assertEquals("\u00fc", coder.decode(coder.encode("\u00fc")));
        }
        ACECoder puny = ACECoder.getInstance(ACECoder.PUNYCODE_TYPE);
        // A surrogate pair must come back as the same two chars, in order, ahead of the BMP chars.
        assertEquals("\uD840\uDC41\u65e5\u672c", puny.decode(puny.encode("\uD840\uDC41\u65e5\u672c")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownCoderType() {
        // Zero lies outside the range of types.
        ACECoder.getInstance(0);
    }

    @Test
    public void base32RejectsWhatNoBytesEncodeTo() {
        ACECoder race = ACECoder.getInstance(ACECoder.RACE_TYPE);
        // Each malformed body must fail with its own message code, so the test pins which check
        // rejects it and not just that parsing fails.
        String[][] bad = {{"bq--abr", "GLX.001.0200"}, {"bq--ab", "GLX.001.0201"}, {"bq--a1", "GLX.001.0202"}};
        for (String[] b : bad) {
            try {
                race.decode(b[0]);
                fail(b[0]);
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(b[1]));
            }
        }
    }

    @Test
    public void numberParseFoldsFullWidthDigits() throws Exception {
        // Full-width digits are read as their ASCII values, and an ASCII '.' between full-width
        // digits still works as the decimal separator.
        assertEquals(123, NumberUtils.parse("１２３", Locale.US, NumberUtils.TYPE_INTEGER, true).intValue());
        assertEquals(1.5, NumberUtils.parse("１.５", Locale.US, NumberUtils.TYPE_DOUBLE, false).doubleValue(), 0);
        // the compatibility class stays beside the wide one: U+2024 ONE DOT LEADER reads as '.'
        assertEquals(1.5, NumberUtils.parse("1\u20245", Locale.US, NumberUtils.TYPE_DOUBLE, false).doubleValue(), 0);
    }

    @Test
    public void classNameCoderNormalizesAndEncodesEachPart() throws Exception {
        ClassNameCoder coder = new ClassNameCoder();
        // The half-width katakana part decodes as full-width, so the round trip yields the
        // compatibility-normalized name, not the input, while the ASCII part com stays as is.
        String enc = coder.encode("com/ｱ/Bär");
        assertTrue(enc, enc.matches("com/[A-Za-z0-9_$]+/[A-Za-z0-9_$]+"));
        assertEquals("com/ア/Bär", coder.decode(enc));
    }
}
