/*
 * Checks locale-dependent parsing and formatting of dates and numbers, ICU calendar lookup and the
 * collator factory. The same date or number, written in German and in US conventions, must parse
 * to equal values. Collators are judged only by the sign that compare returns.
 */
package com.zallador.g11n.text;

import static org.junit.Assert.*;

import com.zallador.g11n.util.CalendarFactory;
import com.zallador.g11n.util.DateFormatContext;
import com.zallador.g11n.util.DateFormatUtil;
import com.zallador.g11n.util.NumberFormatContext;
import com.zallador.g11n.util.NumberFormatUtil;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import org.junit.Test;

public class FormatAndCollateTest {

    @Test
    public void datesParseAndFormatPerLocale() throws Exception {
        assertEquals("dd.MM.yyyy", DateFormatContext.getDateFormatContext(Locale.GERMANY).getDatePattern(DateFormatContext.SHORT));
        assertEquals("M/d/yyyy", DateFormatContext.getDateFormatContext(Locale.US).getDatePattern(DateFormatContext.SHORT));
        // The German day.month string and the US month/day string must give the same instant.
        Date xmas = DateUtils.getDateFromString("24.12.2020", Locale.GERMANY);
        assertEquals(xmas, DateUtils.getDateFromString("12/24/2020", Locale.US));
        Calendar c = new GregorianCalendar();
        c.setTime(xmas);
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        java.text.DateFormat df = new DateFormatUtil(Locale.GERMANY).getDateFormat(DateFormatContext.MEDIUM, DateFormatContext.NONE);
        assertEquals("24.12.2020", df.format(xmas));
        // A leap day parsed from ISO 8601 must format back to the same date; only the date part,
        // the first 10 chars, is compared.
        assertEquals("2020-02-29", DateUtils.get8601String(DateUtils.parseIso8601Date("2020-02-29")).substring(0, 10));
        assertEquals("Japanese [ICU]", CalendarFactory.getDisplayName("Japanese", Locale.ENGLISH));
        assertTrue(CalendarFactory.getICUInstance("Japanese") instanceof com.ibm.icu.util.JapaneseCalendar);
        // ID lookup is case-sensitive, so the lowercase name is not valid.
        assertFalse(CalendarFactory.isValidID("japanese"));
    }

    @Test
    public void customTimePatternsKeepTrailingLiterals() {
        DateFormatUtil u = new DateFormatUtil(Locale.JAPAN);
        // The literal that follows mm must survive when the format applies minutes to the custom
        // pattern.
        u.getDateFormatContext().setTimePattern(DateFormatContext.SHORT, "H\u6642mm\u5206");
        java.text.SimpleDateFormat df = (java.text.SimpleDateFormat) u.getDateFormat(DateFormatContext.NONE, DateFormatContext.SHORT, DateFormatUtil.WITH_MINUTES);
        assertEquals("H\u6642mm\u5206", df.toPattern());
    }

    @Test
    public void numbersParseAndFormatPerLocale() throws Exception {
        assertEquals(1234.5, NumberUtils.parse("1.234,5", Locale.GERMANY, NumberUtils.TYPE_DOUBLE, false).doubleValue(), 0);
        assertEquals(1234.5, NumberUtils.parse("1,234.5", Locale.US, NumberUtils.TYPE_DOUBLE, false).doubleValue(), 0);
        assertEquals("1.234,5", new NumberFormatUtil(Locale.GERMANY).getNumberFormat(NumberFormatContext.NUMBERSTYLE).format(1234.5));
        // The German currency format here leads with the euro sign and has two fraction digits.
        assertEquals("\u20ac1.234,50", new NumberFormatUtil(Locale.GERMANY).getNumberFormat(NumberFormatContext.CURRENCYSTYLE).format(1234.5));
        try {
            NumberUtils.parse("12x", Locale.US, NumberUtils.TYPE_INTEGER, true);
            fail();
        } catch (gParseException e) {
            // The error offset 2 is the index of the x that stops the integer parse.
            assertEquals(2, e.getErrorOffset());
        }
    }

    @Test
    public void numberParseKeepsTypeAndPrecisionAndMonthNamesAreFound() throws Exception {
        assertEquals(Integer.valueOf(12), NumberUtils.parse("12", Locale.US, NumberUtils.TYPE_INTEGER, true));
        // All 19 digits must give exactly the same double as the literal, with delta 0.
        assertEquals(0.1234567890123456789, NumberUtils.parse("0.1234567890123456789", Locale.US, NumberUtils.TYPE_DOUBLE, false).doubleValue(), 0);
        // The first element holds the month as a 1-based number.
        assertEquals(12, DateUtils.getMonthValue("24 December 2020", Locale.US)[0]);
    }

    @Test
    public void collatorsFromTheFactory() {
        assertEquals("Java Collator", CollatorFactory.getDisplayName("java", Locale.ENGLISH));
        assertEquals("Simple Binary Compare", CollatorFactory.getDisplayName("binary", Locale.ENGLISH));
        assertTrue(CollatorFactory.getInstance("java", "", "de-DE").compare("\u00c4pfel", "Birne") < 0);
        // Swedish sorts ö after z, while German sorts it before z, so the sign flips with the
        // locale.
        assertTrue(CollatorFactory.getInstance("uca", "", "sv").compare("\u00f6", "z") > 0);
        assertTrue(CollatorFactory.getInstance("uca", "", "de").compare("\u00f6", "z") < 0);
        // Binary comparison orders by char value, and 'a' (0x61) is above 'B' (0x42).
        assertTrue(CollatorFactory.getInstance("binary", "", "en").compare("a", "B") > 0);
        // The rule string with primary strength makes a difference of case compare equal.
        assertEquals(0, CollatorFactory.getInstance("uca", "uca;strength=primary", "en").compare("a", "A"));
        // An unknown collator id gives null, not an exception.
        assertNull(CollatorFactory.getInstance("nosuch", "", "en"));
    }
}
